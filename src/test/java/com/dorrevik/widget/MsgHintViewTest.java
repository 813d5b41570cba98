/*
 * Tests MsgHintView.showMessage, which keeps at most one hint in the static MsgHintView.current
 * and reports each message it handles to a callback, collected here in done. setUp clears current
 * and initialises Dorrevik against the local TestServer. login stores a user, because without one
 * hints are refused. Shown keys are read back from the per-user history list, and read keys from
 * dj_msg_read. Audio hints appear only after their file downloads; taps, close and the end of
 * playback are driven by dispatching events and advancing the main looper.
 */
package com.dorrevik.widget;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevik.TestServer;
import com.dorrevik.audio.AudioDownloader;
import com.dorrevik.data.ApiUrls;
import com.dorrevik.data.to.UserTO;
import com.dorrevik.data.to.msgv2.MsgContentTO;
import com.dorrevik.impl.Dorrevik;
import com.dorrevik.util.PrefsUtil;
import com.dorrevik.util.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MsgHintViewTest {
    /**
     * Messages passed to the callback, in arrival order; a refused null message is stored as null.
     */
    private final List<MsgContentTO> done = new ArrayList<>();
    private Activity activity;
    private String server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start().url();
        // The static slot would otherwise keep a view from an earlier test and block every
        // showMessage.
        MsgHintView.current = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dorrevik.init(activity, "1");
    }

    /**
     * The uid u1 also names the history key dj_hint_msg_history_u1 read by the tests.
     */
    private void login() {
        UserTO user = new UserTO();
        user.setUid("u1");
        PrefsUtil.putObject(activity, PrefsUtil.KEY_CURRENT_USER, user);
    }

    /**
     * Returns current after the call. It is null when the message is refused or still downloading,
     * and it is the earlier view when another hint is still showing.
     */
    private MsgHintView show(String json) {
        MsgHintView.showMessage(activity, new Gson().fromJson(json, MsgContentTO.class), done::add);
        return MsgHintView.current;
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    private List<String> list(String key) {
        return (List<String>) PrefsUtil.getObject(activity, key, new TypeToken<List<String>>() {
        }.getType());
    }

    /**
     * Sends a down and an up 10 ms apart at (5, 5) on the root child, then runs 500 ms of
     * main-looper time so the click and its posted work complete.
     */
    private static void tap(MsgHintView view) {
        View root = view.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void textHintShowsOnceAndReportsItsClose() throws Exception {
        login();
        MsgHintView view = show("{msgKey:'t1',category:112,title:'<b>Hi</b>',content:'Body'}");
        assertNotNull(view.getParent());
        // The title's HTML bold tags must be rendered away, leaving the plain text Hi.
        assertEquals("Hi", ((TextView) view.findViewById(R.id.msg_hint_title)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.msg_hint_detail).getVisibility());
        view.findViewById(R.id.msg_hint_close).performClick();
        assertNull(MsgHintView.current);
        // The close callback arrives asynchronously, so the test waits before checking that the
        // view has left its parent.
        TestServer.idleUntil(() -> done.size() == 1);
        shadowOf(getMainLooper()).idle();
        assertNull(view.getParent());
        assertEquals(List.of("t1"), list("dj_hint_msg_history_u1"));
        // t1 is already in the history, so a second show is refused and returns null but is still
        // reported, which brings done to 2.
        assertNull(show("{msgKey:'t1'}"));
        assertEquals(2, done.size());
    }

    @Test
    public void audioHintIsDownloadedShownAndPlayed() throws Exception {
        login();
        String path = AudioDownloader.getAudioPath("a1");
        // Registers a 500 ms duration for the download path so the shadow MediaPlayer can prepare
        // and finish the clip.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(500, 0));
        // Audio hints return null at first; the view appears only once the download completes.
        assertNull(show("{msgKey:'a1',mediaType:1,mediaUrl:'" + server + "files/msg_audio.wav'}"));
        TestServer.idleUntil(() -> MsgHintView.current != null);
        MsgHintView view = MsgHintView.current;
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/files/msg_audio.wav")), Files.readAllBytes(Paths.get(path)));
        // One second in, the status icon's animation must be running. After a further 500 ms
        // playback has ended, the hint has closed itself, and a1 is marked read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        ImageView icon = view.findViewById(R.id.msg_hint_status_icon);
        assertTrue(((AnimationDrawable) icon.getDrawable()).isRunning());
        assertSame(view, MsgHintView.current);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(MsgHintView.current);
        TestServer.idleUntil(() -> done.size() == 1);
        assertEquals(List.of("a1"), list("dj_msg_read"));
    }

    @Test
    public void audioHintClosedBeforeItsStartLeavesTheNextHintAlone() throws Exception {
        login();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AudioDownloader.getAudioPath("c1")), new ShadowMediaPlayer.MediaInfo(500, 0));
        show("{msgKey:'c1',mediaType:1,mediaUrl:'" + server + "files/msg_audio.wav'}");
        TestServer.idleUntil(() -> MsgHintView.current != null);
        // Closed before playback starts, so no later callback from this hint may dismiss c2 during
        // the 2000 ms that follow, and nothing is marked read.
        MsgHintView.current.findViewById(R.id.msg_hint_close).performClick();
        MsgHintView text = show("{msgKey:'c2'}");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertSame(text, MsgHintView.current);
        assertNull(list("dj_msg_read"));
        // Clears the static slot so the next test starts empty.
        MsgHintView.dismissCurrent();
    }

    @Test
    public void refusesNullMessageNoUserAndWhileAnotherShows() throws Exception {
        // A null message is refused and reported as null.
        MsgHintView.showMessage(activity, null, done::add);
        // No user is stored yet, so b1 is refused and reported.
        assertNull(show("{msgKey:'b1'}"));
        login();
        MsgHintView first = show("{msgKey:'b2'}");
        assertNotNull(first);
        // While b2 shows, b3 is refused, the existing view is returned, and only b2 enters the
        // history.
        assertSame(first, show("{msgKey:'b3'}"));
        assertNull(done.get(0));
        assertEquals("b1", done.get(1).getMsgKey());
        assertEquals("b3", done.get(2).getMsgKey());
        assertEquals(List.of("b2"), list("dj_hint_msg_history_u1"));
        MsgHintView.dismissCurrent();
        // Dismissing b2 delivers the fourth callback.
        TestServer.idleUntil(() -> done.size() == 4);
    }

    @Test
    public void tapsOpenFileHomeOrLinkAndMarkReadButCategory8888() throws Exception {
        login();
        // A tap on a file hint (mediaType 2) opens a dialog titled with the message title.
        tap(show("{msgKey:'f1',category:1,mediaType:2,mediaUrl:'" + server + "files/d.pdf',title:'Doc',size:2048}"));
        assertEquals("Doc", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Category 8888 opens the home URL. The final read list shows that it is not marked read,
        // unlike f1 and l1.
        tap(show("{msgKey:'h1',category:8888}"));
        assertEquals(ApiUrls.homeUrl(), shadowOf(activity).getNextStartedActivity().getDataString());
        tap(show("{msgKey:'l1',category:112,link:'http://x.example/p'}"));
        assertEquals("http://x.example/p", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(List.of("f1", "l1"), list("dj_msg_read"));
        TestServer.idleUntil(() -> done.size() == 3);
    }

    @Test
    public void audioDownloadErrorReachesCallback() throws Exception {
        login();
        // The file is missing on the server, so the download fails. The failure reaches the
        // callback, no view is shown, and no file is left at the audio path.
        show("{msgKey:'e1',mediaType:1,mediaUrl:'" + server + "files/none.wav'}");
        TestServer.idleUntil(() -> done.size() == 1);
        assertNull(MsgHintView.current);
        assertFalse(new File(AudioDownloader.getAudioPath("e1")).exists());
    }

    /** A game activity whose windows the device refuses, as it does once the activity is finishing. */
    public static class RefusingActivity extends Activity {
        /**
         * Wraps only the window service in a dynamic proxy. Its addView throws BadTokenException,
         * and every other call is forwarded to the real manager.
         */
        @Override
        public Object getSystemService(String name) {
            Object service = super.getSystemService(name);
            return !WINDOW_SERVICE.equals(name) ? service : Proxy.newProxyInstance(getClassLoader(),
                    new Class<?>[]{WindowManager.class}, (proxy, method, args) -> {
                        if (method.getName().equals("addView")) {
                            throw new WindowManager.BadTokenException("activity is finishing");
                        }
                        return method.invoke(service, args);
                    });
        }
    }

    @Test
    public void aRefusedWindowFreesTheSlotAndReportsTheHint() throws Exception {
        login();
        Activity refusing = Robolectric.buildActivity(RefusingActivity.class).setup().get();
        // The refusal must be handled inside showMessage: current stays null, r1 is reported, and
        // the slot is free again for r2.
        MsgHintView.showMessage(refusing, new Gson().fromJson("{msgKey:'r1'}", MsgContentTO.class), done::add);
        assertNull(MsgHintView.current);
        assertEquals("r1", done.get(0).getMsgKey());
        assertNotNull(show("{msgKey:'r2'}"));
        MsgHintView.dismissCurrent();
    }
}
