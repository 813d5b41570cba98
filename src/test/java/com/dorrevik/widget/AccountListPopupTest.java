/*
 * Robolectric tests of the account list popup that LoginFragment.showAccountList opens. Rows come
 * from users inserted into the SDK database; the tests cover choosing an account, the
 * default-account checkbox, the swipe-to-delete menu, and saving a remark through each verify step
 * the server asks for. setUp starts the server, empties LoginFragment's remark cache and attaches
 * a new fragment to a new activity, so each test begins with only the users it inserts. The
 * helpers act like a user: they tap a row's menu item, type into the remark dialog and press
 * confirm, then idle the main looper so posted work and animations finish. The test ids are picked
 * to draw different answers: 20002 a captcha, 20003 an accept or cancel prompt, 20004 a web check,
 * 10003 a failure.
 */
package com.dorrevik.widget;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrevik.TestServer;
import com.dorrevik.data.to.AccountRemarkTO;
import com.dorrevik.data.to.UserTO;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.fragment.LoginFragment;
import com.dorrevik.fragment.verify.ActionVerifyDialog;
import com.dorrevik.impl.Dorrevik;
import com.dorrevik.util.PrefsUtil;
import com.dorrevik.util.R;
import com.dorrevik.widget.verify.VerifyDialog;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class AccountListPopupTest {
    private Activity activity;
    private LoginFragment fragment;
    private AccountListPopup popup;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        LoginFragment.remarkCache.clear();
        activity = Robolectric.setupActivity(Activity.class);
        Dorrevik.init(activity, "1001");
        fragment = new LoginFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    /**
     * Inserts the users first, and the tests expect rows in the order inserted; the nickname is a
     * fixed prefix plus the id, so row text is known in advance.
     */
    private void show(boolean header, long... ids) {
        for (long id : ids) {
            DatabaseUtil.getInstance(activity).getWritableDatabase().execSQL(
                    "INSERT INTO users (user_id, nick_name) VALUES (?, ?)", new Object[]{id, "玩家" + id});
        }
        // events records each listener call as a string, so one list comparison checks both what
        // was called and in what order.
        popup = fragment.showAccountList(header, new AccountListPopup.AccountListener() {
            public void onAccountSelected(UserTO account) {
                events.add("selected " + account.getUserId());
            }

            public void onListEmpty() {
                events.add("empty");
            }
        });
        idle();
    }

    private static void idle() {
        // 600 ms of looper time is longer than the rows' 200 ms settle animation.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private View row(int i) {
        // Child index, which equals the position while the first row is at the top.
        return popup.listView.getChildAt(i);
    }

    private String text(int row, int id) {
        return ((TextView) row(row).findViewById(id)).getText().toString();
    }

    /** The row's swipe menu is its first child. */
    private void tapMenu(int row, int index) {
        ((ViewGroup) ((ViewGroup) row(row)).getChildAt(0)).getChildAt(index).performClick();
        // Idling lets the tap's effects, such as a dialog or a closing animation, finish before
        // the caller checks them.
        idle();
    }

    private AccountListPopup.RemarkDialog edit(String remark) {
        // Menu item 0 opens the remark dialog, which the popup keeps in remarkDialog.
        tapMenu(0, 0);
        return confirm(popup.remarkDialog, remark);
    }

    private static AccountListPopup.RemarkDialog confirm(AccountListPopup.RemarkDialog d, String remark) {
        ((EditText) d.findViewById(R.id.remark_input)).setText(remark);
        // Confirming sends the save; callers get the dialog back to check whether it stays open.
        d.findViewById(R.id.remark_confirm).performClick();
        return d;
    }

    private static String remark(long id) {
        // Reads the remark from LoginFragment's cache rather than from the row.
        return LoginFragment.remarkCache.get(id).getRemark();
    }

    private void assertSaved(long id, String remark, AccountListPopup.RemarkDialog d) throws Exception {
        // Waits for the cache to hold the new remark, then checks the success toast, that the
        // remark and verify dialogs are gone, and that row 0 shows the remark.
        TestServer.idleUntil(() -> remark.equals(remark(id)));
        idle();
        assertEquals("备注保存成功", ShadowToast.getTextOfLatestToast());
        assertFalse(d.isShowing());
        assertNull(popup.verifyDialog);
        assertEquals(remark, text(0, R.id.account_remark));
    }

    @Test
    public void listsAccountsAndChoosesOne() {
        // Seeding the cache gives 10001 a remark and a last-login time while 10005 has neither, so
        // both kinds of row text are checked.
        LoginFragment.remarkCache.put(10001L, new Gson().fromJson(
                "{remark: '主号', lastLoginTime: '2024-05-01 10:00'}", AccountRemarkTO.class));
        show(true, 10001, 10005);
        assertEquals(2, popup.listView.getCount());
        // Two rows give a list 140 dp tall.
        assertEquals(PrefsUtil.dpToPx(activity, 140), popup.listView.getLayoutParams().height);
        assertEquals("玩家10001 - ", text(0, R.id.account_name));
        assertEquals("10001", text(0, R.id.account_id));
        assertEquals("主号", text(0, R.id.account_remark));
        assertEquals("最近登录: 2024-05-01 10:00", text(0, R.id.account_last_login));
        assertEquals("暂无备注", text(1, R.id.account_remark));
        assertEquals("暂无登录记录", text(1, R.id.account_last_login));

        // Clicking a row reports its account and closes the popup.
        popup.listView.performItemClick(row(1), 1, 0);
        assertFalse(popup.isShowing());
        assertEquals(List.of("selected 10005"), events);
    }

    @Test
    public void checkboxTogglesDefaultAccount() {
        // The dj__default_account preference holds the default id, and -1 when unset.
        show(false, 10001, 10002);
        row(0).findViewById(R.id.account_default_check).performClick();
        idle();
        assertEquals(10001, PrefsUtil.getLong("dj__default_account", activity, -1));
        // Checking row 1 moves the default to 10002 and unchecks row 0; checking row 1 again
        // clears the default.
        row(1).findViewById(R.id.account_default_check).performClick();
        idle();
        assertEquals(10002, PrefsUtil.getLong("dj__default_account", activity, -1));
        assertFalse(((CheckBox) row(0).findViewById(R.id.account_default_check)).isChecked());
        row(1).findViewById(R.id.account_default_check).performClick();
        idle();
        assertEquals(-1, PrefsUtil.getLong("dj__default_account", activity, -1));
    }

    @Test
    public void swipeAndDeleteLastAccount() {
        show(false, 10001);
        // Child 1 is the adapter's content view, since SwipeMenuLayout adds the menu first.
        View content = ((ViewGroup) row(0)).getChildAt(1);
        float y = row(0).getHeight() / 2f;
        // Starting 10 px from the right edge leaves room to drag 400 px to the left.
        float x = popup.listView.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        popup.listView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The first move, 50 px across and none down, passes the touch slop and starts the drag,
        // and its X becomes the drag's start.
        popup.listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - 50, y, 0));
        // A further 350 px to the left goes past the menu, so setOffset stops at the menu's width.
        popup.listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x - 400, y, 0));
        // Releasing with more than half the menu showing settles the row open.
        popup.listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - 400, y, 0));
        idle();
        // The content ends shifted left by the whole menu, which the test expects to be 100 dp
        // wide; 0.5 allows for rounding.
        assertEquals(-PrefsUtil.dpToPx(activity, 100), content.getTranslationX(), 0.5f);

        // Menu item 1 deletes the account; with none left the listener hears onListEmpty and the
        // popup closes.
        tapMenu(0, 1);
        assertTrue(DatabaseUtil.getInstance(activity).getUsers().isEmpty());
        assertEquals(List.of("empty"), events);
        assertFalse(popup.isShowing());
    }

    @Test
    public void remarkSaved() throws Exception {
        show(false, 10001);
        // The spaces around the typed remark are trimmed before it is saved.
        assertSaved(10001, "大号", edit("  大号 "));
    }

    @Test
    public void captchaWrongThenRight() throws Exception {
        show(false, 20002);
        AccountListPopup.RemarkDialog d = edit("小号");
        // For this id the save is first answered with a captcha dialog, which the popup keeps in
        // verifyDialog.
        TestServer.idleUntil(() -> popup.verifyDialog != null && popup.verifyDialog.isShowing());
        VerifyDialog v = popup.verifyDialog;
        assertEquals("请输入图中的数字", ((TextView) v.findViewById(R.id.verify_tip)).getText().toString());
        ((EditText) v.findViewById(R.id.verify_input)).setText("0000");
        v.findViewById(R.id.verify_confirm).performClick();
        // A wrong code changes the tip of the same dialog, through VerifyDialog.update, instead of
        // opening a new one.
        TestServer.idleUntil(() -> "验证码错误，请重新输入".equals(
                ((TextView) v.findViewById(R.id.verify_tip)).getText().toString()) && v.isShowing());
        assertSame(v, popup.verifyDialog);
        ((EditText) v.findViewById(R.id.verify_input)).setText("4827");
        // The right code lets the pending save finish.
        v.findViewById(R.id.verify_confirm).performClick();
        assertSaved(20002, "小号", d);
    }

    @Test
    public void geetestCancelledThenPassed() throws Exception {
        show(false, 20003);
        AccountListPopup.RemarkDialog d = edit("三号");
        // Taken right after confirming, this is the progress dialog shown during the save.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waits until the latest alert is no longer the progress dialog, which means the verify
        // prompt is up.
        TestServer.idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // Cancelling hides the progress and leaves the remark dialog open to try again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(progress.isShowing());
        assertTrue(d.isShowing());

        confirm(d, "三号");
        TestServer.idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // Accepting the prompt lets the save go through.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertSaved(20003, "三号", d);
    }

    /** Calls the dialog's JavaScript object as the page's button number `button` does. */
    private void pressPageButton(int button) throws Exception {
        TestServer.idleUntil(() -> popup.actionVerifyDialog != null && popup.actionVerifyDialog.isShowing());
        WebView web = (WebView) popup.actionVerifyDialog.findViewById(R.id.action_verify_web);
        // Reads the page the web view last loaded, so the arguments come from the page itself.
        String page = new String(new URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(),
                StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("onResult\\((\\d+), '([^']*)', '([^']*)'\\)").matcher(page);
        // find runs button + 1 times, so button 0 uses the first onResult call on the page.
        for (int i = 0; i <= button; i++) {
            m.find();
        }
        ((ActionVerifyDialog.JsBridge) shadowOf(web).getJavascriptInterface(ActionVerifyDialog.JS_NAME))
                .onResult(Integer.parseInt(m.group(1)), m.group(2), m.group(3));
        idle();
    }

    @Test
    public void actionVerifyNot200ThenPassed() throws Exception {
        show(false, 20004);
        AccountListPopup.RemarkDialog d = edit("四号");
        Dialog progress = ShadowDialog.getLatestDialog();
        // Button 1 gives the failing result: the progress and web dialogs close, the fragment is
        // back on its login page, and nothing is saved.
        pressPageButton(1);
        assertFalse(progress.isShowing());
        assertFalse(popup.actionVerifyDialog.isShowing());
        assertSame(fragment.loginPage, fragment.currentPage);
        assertTrue(d.isShowing());
        assertNull(remark(20004));

        confirm(d, "四号");
        // Button 0 passes the check, and the save completes.
        pressPageButton(0);
        assertSaved(20004, "四号", d);
    }

    @Test
    public void failureAnswer() throws Exception {
        show(false, 10003);
        tapMenu(0, 0);
        // The field stops at 24 characters; unfiltered, a longer one reaches the server.
        ((EditText) popup.remarkDialog.findViewById(R.id.remark_input)).setFilters(new InputFilter[0]);
        // Without the filter this text reaches the server in full; the failure toast leaves the
        // dialog open and nothing cached.
        AccountListPopup.RemarkDialog d = confirm(popup.remarkDialog, "这是一条超过二十四个字符的备注这是一条超过二十四个字");
        TestServer.idleUntil(() -> "备注保存失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(d.isShowing());
        assertNull(remark(10003));
    }

    @Test
    public void networkErrorLeavesNoProgressAndAllowsRetry() throws Exception {
        show(false, 10003);
        // Nothing listens on port 1, so the save fails at once.
        System.setProperty("dorrevik.server", "http://127.0.0.1:1/");
        AccountListPopup.RemarkDialog d;
        Dialog progress;
        try {
            d = edit("短");
            progress = ShadowDialog.getLatestDialog();
            TestServer.idleUntil(() -> "备注保存失败".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restarting points the property back at the test server even if the wait fails, so
            // later tests are not left on port 1.
            TestServer.start();
        }
        idle();
        assertFalse(progress.isShowing());
        assertTrue(d.isShowing());
        assertNull(remark(10003));
        // A retry through the same dialog then saves.
        assertSaved(10003, "短", confirm(d, "短"));
    }
}
