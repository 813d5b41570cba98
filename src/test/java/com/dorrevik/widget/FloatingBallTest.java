/*
 * Exercises the floating-ball widgets under Robolectric: the hide-area window, the dismiss-option
 * popup, and WidgetView's layout, icon and frame loading, dragging and message list. A hide-area
 * window is found by scanning the shadow window manager for views that contain the hide_area_label
 * id. Its pressed state is read from the label colour and the icon's resource id. Screen width and
 * height from PrefsUtil serve as touch coordinates. Tests that depend on background work poll with
 * TestServer.idleUntil while advancing the main looper.
 */
package com.dorrevik.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevik.TestServer;
import com.dorrevik.data.to.msgv2.MsgContentTO;
import com.dorrevik.util.PrefsUtil;
import com.dorrevik.util.R;
import com.dorrevik.util.image.BitmapLoader;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatingBallTest {
    private Activity activity;
    /**
     * Screen size in pixels, read once per test; the touch at (w / 2, h - 1), the bottom-centre
     * pixel row, is expected to fall inside the default hide area.
     */
    private int w;
    private int h;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        w = PrefsUtil.getScreenWidth(activity);
        h = PrefsUtil.getScreenHeight(activity);
    }

    /**
     * Returns every attached window that holds the hide-area label. An empty list means no hide
     * area is on screen, and exactly one after two show calls means show does not add a second
     * window.
     */
    private List<View> hideAreas() {
        List<View> found = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (v.findViewById(R.id.hide_area_label) != null) {
                found.add(v);
            }
        }
        return found;
    }

    /**
     * Checks both signals of the pressed state: the label's text colour, and the resource the icon
     * drawable was created from. It throws IndexOutOfBoundsException if no hide area is attached.
     */
    private void assertPressed(boolean pressed) {
        View area = hideAreas().get(0);
        int colour = pressed ? R.color.text_pressed : R.color.text_normal;
        assertEquals(activity.getColor(colour), ((TextView) area.findViewById(R.id.hide_area_label)).getCurrentTextColor());
        int icon = pressed ? R.drawable.hide_area_pressed : R.drawable.hide_area_normal;
        assertEquals(icon, shadowOf(((ImageView) area.findViewById(R.id.hide_area_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void hideAreaPressedInsideAndReportsOnlyAHideInside() {
        // A one-element array lets the lambda count hide callbacks.
        int[] hidden = {0};
        FloatingBallWindow area = new FloatingBallWindow(activity, () -> hidden[0]++);
        area.show();
        area.show();
        assertEquals(1, hideAreas().size());
        assertPressed(false);
        area.handleTouch(w / 2f, h - 1);
        assertPressed(true);
        // The top-left corner lies outside the area, so the pressed state must clear again.
        area.handleTouch(0, 0);
        assertPressed(false);
        // The last touch ended outside, so hiding must not report a hide.
        area.hide();
        assertEquals(0, hidden[0]);
        assertTrue(hideAreas().isEmpty());

        area.show();
        area.handleTouch(w / 2f, h - 1);
        // This time the last touch was inside, so hide reports exactly one hide.
        area.hide();
        assertEquals(1, hidden[0]);
        // With touch bounds of 4w by 4h, the old bottom-centre point is no longer inside. The
        // bottom centre of the new bounds, (2w, 4h - 1), is, so the hit zone is expected to follow
        // the bounds.
        area.setTouchBounds(new Rect(0, 0, 4 * w, 4 * h));
        area.show();
        area.handleTouch(w / 2f, h - 1);
        assertPressed(false);
        area.handleTouch(2 * w, 4 * h - 1);
        assertPressed(true);
    }

    /**
     * Inflates a fresh row each call, so the result reflects the adapter's current selection
     * rather than a reused view.
     */
    private int markOf(ListAdapter adapter, ListView list, int row) {
        return adapter.getView(row, null, list).findViewById(R.id.dismiss_option_mark).getVisibility();
    }

    @Test
    public void optionTapMovesMarkAndTellsListener() {
        int[] selected = {0};
        DismissOptionPopup popup = new DismissOptionPopup(() -> activity, activity, () -> selected[0]++, 0);
        ListView list = popup.getContentView().findViewById(R.id.dismiss_option_list);
        ListAdapter adapter = list.getAdapter();
        assertEquals(4, adapter.getCount());
        View last = adapter.getView(3, null, list);
        assertEquals(DismissOptionPopup.optionDescriptions[3], ((TextView) last.findViewById(R.id.dismiss_option_desc)).getText());
        // Opaque ARGB colour expected for the last option's description text.
        assertEquals(0xFFFF7800, ((TextView) last.findViewById(R.id.dismiss_option_desc)).getCurrentTextColor());
        assertEquals(View.VISIBLE, markOf(adapter, list, 0));

        // A click on row 2 must call the listener once and move the mark so that only row 2 shows
        // it.
        adapter.getView(2, null, list).performClick();
        assertEquals(1, selected[0]);
        for (int i = 0; i < 4; i++) {
            assertEquals(i == 2 ? View.VISIBLE : View.GONE, markOf(adapter, list, i));
        }
    }

    @Test
    public void systemUiChangeLaysBallOutAgain() {
        WidgetView ball = new WidgetView(activity, null);
        ball.show();
        int before = ((WindowManager.LayoutParams) ball.getLayoutParams()).y;
        // Shrinks the static screen size to 100 by 200 so the relayout must fit that area. The
        // expected y is one third of the free height: with a rect top of 0, a height of 200 and a
        // ball height of 60, y = 0 + (200 - 60) / 3 = 46.
        WidgetView.screenSize = new Point(100, 200);
        ball.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
        Rect r = ball.visibleRect;
        assertTrue(r.toString(), !r.isEmpty() && r.right <= 100 && r.bottom <= 200);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) ball.getLayoutParams();
        assertEquals(r.left, lp.x);
        assertEquals(r.top + (r.height() - lp.height) / 3, lp.y);
        assertTrue(lp.y < before);
    }

    /**
     * Seeds BitmapLoader's disk cache with a bundled PNG so loads from localhost succeed without a
     * server. Files.copy throws FileAlreadyExistsException if the file already exists.
     */
    private static void cache(String url) throws Exception {
        File file = new File(BitmapLoader.getCachePath(url));
        file.getParentFile().mkdirs();
        Files.copy(Paths.get("src/main/res/drawable/hide_area_normal.png"), file.toPath());
    }

    @Test
    public void iconLoadSetsDrawnBitmap() throws Exception {
        WidgetView ball = new WidgetView(activity, "http://localhost/ball.png");
        // Cached before show, so the load that show starts finds the file on disk.
        cache("http://localhost/ball.png");
        ball.show();
        TestServer.idleUntil(() -> ball.preloadedBitmap != null);
        assertEquals(ball.preloader.bitmap, ball.preloadedBitmap);
    }

    @Test
    public void preloadedFramesPlay() throws Exception {
        WidgetView ball = new WidgetView(activity, null);
        List<String> urls = Arrays.asList("http://localhost/f0.png", "http://localhost/f1.png");
        for (String url : urls) {
            cache(url);
        }
        ball.preloadFrames(urls, Arrays.asList("f0", "f1"));
        TestServer.idleUntil(() -> {
            // Each poll advances the main looper by 50 ms so the frame timer can run; an animValue
            // above 0 means at least one frame step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return ball.animValue > 0;
        });
        // With two frames loaded, animValue is expected to stay at 2 or below.
        assertTrue(ball.animValue <= 2);
    }

    /**
     * Down time, event time and meta state are all 0; x and y go to the ball as given.
     */
    private static void touch(WidgetView ball, int action, float x, float y) {
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void ballDraggedOntoHideAreaAsksToHide() {
        WidgetView ball = new WidgetView(activity, null);
        ball.show();
        touch(ball, MotionEvent.ACTION_DOWN, 0, 0);
        // The ball centres under the finger; for example, w = 480 and lp.width = 100 give x = 240
        // - 50 = 190.
        touch(ball, MotionEvent.ACTION_MOVE, w / 2f, h / 2f);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) ball.getLayoutParams();
        assertEquals(w / 2 - lp.width / 2, lp.x);
        assertEquals(h / 2 - lp.height / 2, lp.y);
        assertPressed(false);
        // Released away from the hide area: the area closes and no dialog is opened.
        touch(ball, MotionEvent.ACTION_UP, w / 2f, h / 2f);
        assertTrue(hideAreas().isEmpty());
        assertNull(ball.current);

        // Drops the ball on the hide area twice, tapping cancel the first time and OK the second.
        // Each drop must open the dialog kept in ball.current.
        for (int id : new int[] {R.id.float_hide_cancel, R.id.float_hide_ok}) {
            touch(ball, MotionEvent.ACTION_DOWN, 0, 0);
            touch(ball, MotionEvent.ACTION_MOVE, w / 2f, h - 1);
            assertPressed(true);
            touch(ball, MotionEvent.ACTION_UP, w / 2f, h - 1);
            Dialog dialog = ball.current;
            assertTrue(dialog.isShowing());
            dialog.findViewById(id).performClick();
            // Lets the dismissal posted to the main looper finish before checking.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
            // 取消 keeps the ball with its unread mark; 隐藏 hides it.
            assertTrue(ball.markShown);
            assertEquals(id == R.id.float_hide_cancel ? View.VISIBLE : View.GONE, ball.getVisibility());
        }
    }

    @Test
    public void messagesOrderedByTime() {
        WidgetView ball = new WidgetView(activity, null);
        List<MsgContentTO> msgs = new ArrayList<>();
        // The times arrive out of order, so the assertions prove that setMessages sorts ascending.
        for (long t : new long[] {9, 5, 7}) {
            msgs.add(new Gson().fromJson("{\"time\":" + t + "}", MsgContentTO.class));
        }
        ball.setMessages(msgs);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, ball.messages.get(0).getTime());
        assertEquals(7, ball.messages.get(1).getTime());
        assertEquals(9, ball.messages.get(2).getTime());
        // A non-empty list is expected to show the unread mark.
        assertTrue(ball.markShown);
    }
}
