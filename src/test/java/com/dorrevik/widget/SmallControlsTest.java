/*
 * Robolectric tests for the small widgets. They drive each widget's timers by advancing the main
 * looper's clock with idleFor, feed touches built by event, and read results through view state,
 * shadows or values captured in one-element arrays that the anonymous callbacks fill. Every test
 * gets a fresh Activity from setUp. The clear-button test sets the static
 * LoginFragment.isDarkTheme flag and puts it back to false, so tests that run after it see the
 * default.
 */
package com.dorrevik.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.dorrevik.fragment.LinkHandler;
import com.dorrevik.fragment.LoginFragment;
import com.dorrevik.util.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmallControlsTest {
    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the Activity through create, start and resume, so setContentView attaches
        // views to a live window and focus and touch work.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Moves the paused main looper's clock forward and runs every message that falls due in that
     * span, which is how the widgets' delayed posts fire without real waiting.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Down time and event time are both now and metaState is 0, which is all the widgets read from
     * a touch.
     */
    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void bannerLoopsJumpsTapsAndAdvances() {
        RecycleViewPager pager = new RecycleViewPager(activity);
        activity.setContentView(pager);
        List<Integer> taps = new ArrayList<>();
        List<Integer> settled = new ArrayList<>();
        BannerController banner = new BannerController();
        // Three real pages; each page view is a fresh TextView. The listener records settled real
        // indices and tapped real indices separately.
        banner.setup(activity, pager, p -> new TextView(activity), 3, new BannerController.PageListener() {
            public void onPageSettled(int index) {
                settled.add(index);
            }

            public void onItemSelected(int index) {
                taps.add(index);
            }
        });
        // The adapter holds the three real pages plus one copy at each end. Position 0 copies the
        // last page and position 4 copies the first.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(0, banner.getRealPosition());
        // Landing on the copy of the first page already reports real position 0. About 200 ms
        // later the pager is moved to the real first page at item 1.
        pager.setCurrentItem(4);
        assertEquals(0, banner.getRealPosition());
        idleFor(200);
        assertEquals(1, pager.getCurrentItem());
        // Item 0 is the copy of the last page, so the real position is 2, and the settle step
        // moves the pager to item 3.
        pager.setCurrentItem(0);
        assertEquals(2, banner.getRealPosition());
        idleFor(200);
        assertEquals(3, pager.getCurrentItem());

        // 10 s after setup: on to the copy of the first page, then to the first.
        idleFor(9800);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Integer.valueOf(0), settled.get(settled.size() - 1));
        // The clock reaches 19000 ms, 1 s before the next automatic step.
        idleFor(8800);
        // A down and an up at the same point count as a tap on the page showing at item 1, so the
        // tap reports real index 0.
        pager.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 5, 5));
        pager.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 5, 5));
        assertEquals(Arrays.asList(0), taps);
        // Touched 1 s before the 20 s step: it waits.
        idleFor(1200);
        // At 20200 ms the pager is still on item 1: the step due at 20 s was skipped because of
        // the recent touch.
        assertEquals(1, pager.getCurrentItem());
        // Moves the recorded touch 3 s earlier. The next 10 s of idling then end with the banner
        // one page on, at item 2.
        pager.lastTouchTime -= 3000;
        idleFor(10000);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void rotatorShowsTextsInTurnAndWraps() {
        // Each idle window below must move the rotator exactly one text on. After "c" it wraps
        // back to "a", and once stop() has run, 8 s pass with no change.
        TextSwitcher switcher = new TextSwitcher(activity);
        // Robolectric's ViewAnimator keeps its own current child, so the text last set is read.
        CharSequence[] last = {null};
        switcher.setFactory(() -> new TextView(activity) {
            public void setText(CharSequence text, BufferType type) {
                super.setText(text, type);
                last[0] = text;
            }
        });
        TextRotator rotator = new TextRotator(switcher, Arrays.asList("a", "b", "c"));
        rotator.start();
        assertEquals("a", last[0]);
        idleFor(2000);
        assertEquals("b", last[0]);
        idleFor(4000);
        assertEquals("c", last[0]);
        idleFor(4000);
        assertEquals("a", last[0]);
        rotator.stop();
        idleFor(8000);
        assertEquals("a", last[0]);
    }

    /** Touches the text's start: Robolectric's text layout gives the first offset there. */
    private boolean touch(LinkTouchMovement movement, CharSequence text, int action) {
        TextView tv = new TextView(activity);
        tv.setText(text, TextView.BufferType.SPANNABLE);
        // A measure spec of 0 is UNSPECIFIED, so the view takes its natural text size before
        // layout gives it bounds.
        tv.measure(0, 0);
        tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
        // The point sits at the left and top padding edges, one pixel down, so it falls on the
        // first line at the first character.
        MotionEvent e = event(action, tv.getTotalPaddingLeft(), tv.getTotalPaddingTop() + 1);
        return movement.onTouchEvent(tv, (Spannable) tv.getText(), e);
    }

    @Test
    public void linkTapsGoToHostBrowserOrSpan() {
        SpannableString link = new SpannableString("link");
        link.setSpan(new URLSpan("http://example.com/a"), 0, 4, 0);
        String[] opened = {null};
        LinkTouchMovement movement = new LinkTouchMovement(new LinkHandler(activity) {
            public void openUrl(String title, String url, String source) {
                opened[0] = url;
            }
        });
        // The down is consumed (true) but opens nothing; only the up acts on the link.
        assertTrue(touch(movement, link, MotionEvent.ACTION_DOWN));
        assertNull(opened[0]);
        // With a host set, the URLSpan's address goes to the host's openUrl instead of starting an
        // activity.
        assertTrue(touch(movement, link, MotionEvent.ACTION_UP));
        assertEquals("http://example.com/a", opened[0]);

        // Without a host, the same tap falls back to an ACTION_VIEW intent for the URL, started
        // from the Activity.
        movement.host = null;
        touch(movement, link, MotionEvent.ACTION_UP);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://example.com/a", intent.getDataString());

        SpannableString other = new SpannableString("more");
        int[] clicks = {0};
        other.setSpan(new ClickableSpan() {
            public void onClick(View widget) {
                clicks[0]++;
            }
        }, 0, 4, 0);
        // A span that is not a URLSpan gets its own onClick, once per up.
        assertTrue(touch(movement, other, MotionEvent.ACTION_UP));
        assertEquals(1, clicks[0]);
        // Text with no clickable span returns false, so the touch is left to the view's other
        // handling.
        assertFalse(touch(movement, "plain", MotionEvent.ACTION_UP));
    }

    private static int colour(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void clearButtonFollowsFocusAndTextAndClears() {
        LinearLayout root = new LinearLayout(activity);
        EditText field = new EditText(activity);
        EditText other = new EditText(activity);
        View clear = new View(activity);
        View underline = new View(activity);
        root.addView(field);
        root.addView(other);
        root.addView(clear);
        root.addView(underline);
        activity.setContentView(root);
        int[] clicks = {0};
        // The watcher reads focus as well as text: clear shows only while the field has focus and
        // is not empty, and the underline colour follows focus.
        field.addTextChangedListener(new ClearableTextWatcher(field, clear, underline, v -> clicks[0]++));
        // Focus goes elsewhere before text is set, so clear must stay GONE even though the field
        // now holds "abc".
        other.requestFocus();
        field.setText("abc");
        assertEquals(View.GONE, clear.getVisibility());
        field.requestFocus();
        assertEquals(View.VISIBLE, clear.getVisibility());
        assertEquals(0xfffb6600, colour(underline));

        // Clicking clear empties the field, keeps its focus, hides the button again and then calls
        // the passed click listener once.
        clear.performClick();
        assertEquals("", field.getText().toString());
        assertTrue(field.isFocused());
        assertEquals(View.GONE, clear.getVisibility());
        assertEquals(1, clicks[0]);

        other.requestFocus();
        assertEquals(0x1e000000, colour(underline));
        field.requestFocus();
        // The dark-theme flag is read at the moment focus is lost. It is set back to false before
        // the assertion, which still sees the dark unfocused colour.
        LoginFragment.isDarkTheme = true;
        other.requestFocus();
        LoginFragment.isDarkTheme = false;
        assertEquals(0x33ffffff, colour(underline));
    }

    @Test
    public void spanImageCentredOnTextLine() {
        ColorDrawable image = new ColorDrawable(Color.RED);
        image.setBounds(0, 0, 10, 30);
        Paint paint = new Paint();
        paint.setTextSize(40);
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        float[] moved = new float[2];
        Canvas canvas = new Canvas() {
            public void translate(float dx, float dy) {
                moved[0] = dx;
                moved[1] = dy;
            }
        };
        // Arguments after the text range are x = 5, top = 60, baseline y = 100 and bottom = 120;
        // the image is 30 px tall.
        new CenteredImageSpan(image).draw(canvas, "x", 0, 1, 5, 60, 100, 120, paint);
        assertEquals(5, moved[0], 0);
        // The image centre, dy + 15, must sit within 1 px of the middle of the ascent-to-descent
        // box around the baseline. Were ascent -40 and descent 10, that middle would be 85 and dy
        // 70.
        assertEquals(100 + (fm.ascent + fm.descent) / 2f, moved[1] + 15, 1);
    }

    @Test
    public void tipHighlightedBeforeNormalSuffix() {
        HighlightTipLayout tip = new HighlightTipLayout(activity, "新活动");
        // The tip text's three characters come first, and the suffix string resource is appended
        // after them.
        Spanned text = (Spanned) ((TextView) tip.findViewById(R.id.highlight_tip_text)).getText();
        assertEquals("新活动" + activity.getString(R.string.highlight_tip_suffix), text.toString());
        // The check relies on getSpans listing the highlight span first: it spans 0 to 3, and the
        // normal-colour span runs from 3 to the end.
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(activity.getColor(R.color.text_highlight), spans[0].getForegroundColor());
        assertEquals(0, text.getSpanStart(spans[0]));
        assertEquals(3, text.getSpanEnd(spans[0]));
        assertEquals(activity.getColor(R.color.text_normal), spans[1].getForegroundColor());
        assertEquals(3, text.getSpanStart(spans[1]));
        assertEquals(text.length(), text.getSpanEnd(spans[1]));
    }
}
