/*
 * Tests ServerOpenDialog, which is built from a user whose closeTest block carries an open time, a
 * tip and two links. setUp adds a LoginFragment to a plain activity and initialises Dorrevik
 * against TestServer. open parses the user from JSON, shows the dialog and drains the main looper.
 * The tests read texts by view id, click the left and right buttons, and advance the looper to
 * drive the countdown and the switcher flips. They wait with TestServer.idleUntil for the
 * activation answer, whose expected outcome depends on the code submitted.
 */
package com.dorrevik.widget;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dorrevik.TestServer;
import com.dorrevik.data.to.UserTO;
import com.dorrevik.dialog.ConfirmDialog;
import com.dorrevik.fragment.LoginFragment;
import com.dorrevik.impl.Dorrevik;
import com.dorrevik.util.PrefsUtil;
import com.dorrevik.util.R;
import com.dorrevik.util.SdkGlobals;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerOpenDialogTest {
    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 86400000L;
    private Activity activity;
    private LoginFragment fragment;
    private ServerOpenDialog dialog;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        fragment = new LoginFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        Dorrevik.init(activity, "1");
    }

    @After
    public void tearDown() {
        // The listener is static, so it is cleared to keep one test's callbacks out of the next.
        SdkGlobals.callbackListener = null;
    }

    /**
     * openTime is in epoch milliseconds; 0, or any time in the past, means the server is already
     * open.
     */
    private void open(String token, long openTime, int mode) {
        UserTO user = new Gson().fromJson("{token:'" + token + "',closeTest:{openTime:" + openTime
                + ",tip:'tip',linkUrl:'https://a.example/get',iconLinkUrl:'https://a.example/icon'}}", UserTO.class);
        dialog = new ServerOpenDialog(fragment, R.style.dialog_theme, user, true, mode);
        dialog.show();
        shadowOf(getMainLooper()).idle();
    }

    private TextView view(int id) {
        return dialog.findViewById(id);
    }

    private String text(int id) {
        return view(id).getText().toString();
    }

    /** Opens the code input and submits the code; the answer is still to come. */
    private void submit(String code) {
        // While the code input is hidden, the right button reads 输入激活码 and only reveals the input.
        // After that, the same button submits the code.
        if (text(R.id.close_test_right_btn).equals("输入激活码")) {
            view(R.id.close_test_right_btn).performClick();
        }
        view(R.id.close_test_code_input).setText(code);
        view(R.id.close_test_right_btn).performClick();
    }

    @Test
    public void beforeOpenTimeCountsDownAndFlips() {
        // The open time lies 2 days, 5 h, 30 min and 30.5 s ahead. The extra seconds absorb the
        // setup delay, so the countdown prefix stays at 30分 and only the seconds part varies.
        long openTime = System.currentTimeMillis() + 2 * DAY + (5 * 60 + 30) * 60000L + 30500;
        open("tok-preopen", openTime, ServerOpenDialog.MODE_NONE);
        assertEquals("游戏尚未正式开服", text(R.id.close_test_status));
        assertEquals("退出游戏", text(R.id.close_test_right_btn));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(openTime)) + " 开服",
                text(R.id.close_test_open_time));
        String prefix = "距离开服 2天5小时30分";
        assertTrue(text(R.id.close_test_countdown).startsWith(prefix));
        // The seconds are parsed rather than fixed because the time taken by setup varies.
        int sec = Integer.parseInt(text(R.id.close_test_countdown).substring(prefix.length()).replace("秒", ""));
        ViewSwitcher switcher = dialog.findViewById(R.id.close_test_switcher);
        assertEquals(0, switcher.getDisplayedChild());
        // The switcher is expected to flip every 4 s, to child 1 and then back to 0. After 8 s the
        // countdown must be 8 s lower, e.g. 30 becomes 22.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, switcher.getDisplayedChild());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, switcher.getDisplayedChild());
        assertEquals(prefix + (sec - 8) + "秒", text(R.id.close_test_countdown));

        // The tip's 领取 link and the icon open their URLs.
        Spanned tip = (Spanned) view(R.id.close_test_link).getText();
        assertEquals("tip领取 i", tip.toString());
        ClickableSpan link = tip.getSpans(0, tip.length(), ClickableSpan.class)[0];
        assertEquals("领取 ", tip.subSequence(tip.getSpanStart(link), tip.getSpanEnd(link)).toString());
        assertEquals(1, tip.getSpans(0, tip.length(), ImageSpan.class).length);
        link.onClick(view(R.id.close_test_link));
        assertEquals("https://a.example/get", shadowOf(activity).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.close_test_icon).performClick();
        assertEquals("https://a.example/icon", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void activationAnswered2000HandsTheUserOn() throws Exception {
        // One second past the open time: the text says the server is open, the countdown is
        // hidden, and the right button offers code input.
        open("tok-open", System.currentTimeMillis() - 1000, ServerOpenDialog.MODE_NONE);
        assertEquals("当前已开服", text(R.id.close_test_open_time));
        assertEquals(View.GONE, view(R.id.close_test_countdown).getVisibility());
        assertEquals("输入激活码", text(R.id.close_test_right_btn));
        submit("OPEN-2024-A");
        // A ProgressDialog must be showing while the request is pending.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        TestServer.idleUntil(() -> !dialog.isShowing());
        shadowOf(getMainLooper()).idle();
        // Once the answer arrives, the token is stored as the current user, the login fragment is
        // removed, and the progress dialog is closed.
        assertEquals("tok-open", PrefsUtil.getCurrentUser(activity).getToken());
        assertFalse(fragment.isAdded());
        assertFalse(progress.isShowing());
    }

    @Test
    public void inputStaysAcrossFlipsAndAnswer3052ShowsTheCodeSubmitted() throws Exception {
        // In MODE_INPUT_CODE the input, once opened, must stay visible across two 4 s flips.
        open("tok-preopen", System.currentTimeMillis() + DAY, ServerOpenDialog.MODE_INPUT_CODE);
        view(R.id.close_test_right_btn).performClick();
        for (int flip = 0; flip < 2; flip++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertTrue(view(R.id.close_test_code_input).isShown());
        }
        submit("WAIT-2100-A");
        // After this answer the right button turns back into exit. The link shows the submitted
        // notice, the left button offers switching accounts, and the dialog stays open.
        TestServer.idleUntil(() -> text(R.id.close_test_right_btn).equals("退出游戏"));
        assertEquals("您已提交激活码，请等待游戏服务器正式开启，记得来玩哦~", text(R.id.close_test_link));
        assertTrue(view(R.id.close_test_link).isShown());
        assertEquals(View.GONE, view(R.id.close_test_code_input).getVisibility());
        assertEquals("切换账号", text(R.id.close_test_left_btn));
        assertTrue(dialog.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void switchAccountShowsTheClearedLoginPage() {
        open("tok-open", 0, ServerOpenDialog.MODE_NONE);
        EditText account = (EditText) fragment.loginPage.getChildAt(0);
        account.setText("someone");
        // Moves the fragment to another page so that switching accounts can be seen returning to
        // loginPage with the account field cleared.
        fragment.showPage(new LoginFragment.Page(activity));
        view(R.id.close_test_left_btn).performClick();
        assertEquals("", account.getText().toString());
        assertSame(fragment.loginPage, fragment.currentPage);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void exitWithoutInputLeavesAtOnce() {
        open("tok-preopen", System.currentTimeMillis() + DAY, ServerOpenDialog.MODE_NONE);
        // With no input open, exit needs no confirmation. The activity finishes at once and no
        // further dialog is created.
        view(R.id.close_test_right_btn).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(fragment.isAdded());
        assertTrue(activity.isFinishing());
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backKeyReports2002AndExitAsksWhileTheInputShows() {
        List<Integer> codes = new ArrayList<>();
        SdkGlobals.callbackListener = (code, data) -> codes.add(code);
        open("tok-open", 0, ServerOpenDialog.MODE_NONE);
        // Opens the code input, so both back and exit must ask for confirmation.
        view(R.id.close_test_right_btn).performClick();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back is consumed, callback code 2002 is reported, and a ConfirmDialog opens. Its
        // negative button keeps the dialog and the activity.
        assertTrue(dialog.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(List.of(2002), codes);
        ConfirmDialog confirm = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定要退出游戏吗？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());

        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(fragment.isAdded());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blankRefusedAndFailedSubmissions() throws Exception {
        open("tok-open", 0, ServerOpenDialog.MODE_NONE);
        // A whitespace-only code counts as blank. Only a toast appears, and no progress dialog is
        // opened.
        submit("   ");
        assertEquals("请输入激活码", ShadowToast.getTextOfLatestToast());
        assertSame(dialog, ShadowDialog.getLatestDialog());

        submit("NOPE");
        TestServer.idleUntil(() -> "激活码无效".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        String server = System.getProperty("dorrevik.server");
        // Points the server property at an unknown path so the request fails. The finally block
        // restores it so later tests reach the test server.
        System.setProperty("dorrevik.server", server + "nowhere/");
        try {
            submit("OPEN-2024-A");
            TestServer.idleUntil(() -> "激活失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("dorrevik.server", server);
        }
        // After a failure, the progress dialog closes while the main dialog stays open for another
        // try.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialog.isShowing());
    }
}
