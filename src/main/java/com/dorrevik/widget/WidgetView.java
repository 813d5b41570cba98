package com.dorrevik.widget;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;

import com.dorrevik.data.to.msgv2.MsgContentTO;
import com.dorrevik.util.PrefsUtil;
import com.dorrevik.util.image.BitmapLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The floating ball: a small window over the game's activity that draws the SDK's icon, or its
 * animation frames once all are loaded, with a red mark while a message is unread.
 */
public final class WidgetView extends View {
    private static final int FRAME_MS = 100;

    /** The real screen size, shared by all balls; relayouts place the ball within it. */
    static Point screenSize = new Point();

    final BitmapLoader loader;
    /** Loads the ball's icon; null when the ball has no icon. */
    final Preloader preloader;
    /** The icon drawn while no animation plays. */
    volatile Bitmap preloadedBitmap;
    /** The playing animation's position, 0 up to the frame count: its whole part is the frame drawn. */
    volatile float animValue;
    /** The part of the window the system bars leave visible; layoutForSize reads it again when empty. */
    final Rect visibleRect = new Rect();
    /** The confirm dialog on screen. */
    Dialog current;
    /** The strip the ball is dropped on to hide it; letting go there asks to confirm. */
    final FloatingBallWindow hideArea;
    /** The ball's messages, oldest first. */
    final List<MsgContentTO> messages = new ArrayList<>();
    /** Whether the unread mark is drawn; refreshState sets it. */
    boolean markShown;

    private final Map<String, Bitmap> frames = new LinkedHashMap<>();
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final RefreshRunnable refreshRunnable = new RefreshRunnable(this);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect drawRect = new Rect();
    private final int size;
    private volatile boolean read = true;
    private ValueAnimator animator;

    /** Loads the icon at url into bitmap; load() blocks, so it runs off the main thread. */
    final class Preloader {
        final String url;
        volatile Bitmap bitmap;

        Preloader(String url) {
            this.url = url;
        }

        void load() {
            bitmap = loader.loadBitmap(url);
        }
    }

    public WidgetView(Activity activity, String iconUrl) {
        super(activity);
        loader = new BitmapLoader(activity);
        preloader = iconUrl == null ? null : new Preloader(iconUrl);
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        hideArea = new FloatingBallWindow(activity, new ConfirmDialogListener(this));
        size = PrefsUtil.dpToPx(activity, 48);
        screenSize = PrefsUtil.getRealScreenSize(activity);
        markPaint.setColor(Color.RED);
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.format = PixelFormat.RGBA_8888;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = size;
        params.height = size;
        // Bars shown or hidden change the visible area, so the ball is placed again.
        setOnSystemUiVisibilityChangeListener(new SystemUiListener(this));
    }

    /** Adds the ball over the activity and loads its icon off the main thread. */
    public void show() {
        layoutForSize(screenSize.x, screenSize.y);
        windowManager.addView(this, params);
        new Thread(new DataRefresher(this)).start();
    }

    /** Downloads the animation frames off the main thread; once all are in, they play in a loop. */
    public void preloadFrames(List<String> urls, List<String> names) {
        synchronized (frames) {
            frames.clear();
        }
        loader.preload(urls, new BitmapPreloadCallback(this, true, urls.size(), urls, names));
    }

    /** Keeps the messages oldest first; any message shows the unread mark. */
    public void setMessages(List<MsgContentTO> list) {
        messages.clear();
        messages.addAll(list);
        Collections.sort(messages, new MsgTimeComparator(this));
        setRead(messages.isEmpty());
    }

    /** Keeps a frame under its name; the count-th frame starts the animation. Any thread. */
    void cacheBitmap(final int count, Bitmap bitmap, String name) {
        synchronized (frames) {
            frames.put(name, bitmap);
            if (frames.size() < count) {
                return;
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (animator != null) {
                    animator.cancel();
                }
                animator = ValueAnimator.ofFloat(0, count);
                animator.setDuration((long) count * FRAME_MS);
                animator.setInterpolator(new LinearInterpolator());
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.addUpdateListener(new AnimationUpdateListener(WidgetView.this));
                animator.start();
            }
        });
    }

    /** Any thread; the mark follows on the main thread. */
    void setRead(boolean read) {
        this.read = read;
        handler.post(refreshRunnable);
    }

    void refreshState() {
        markShown = !read;
        invalidate();
    }

    /** The confirmed hide: the ball goes away and its animation stops. */
    void onDismissed() {
        if (animator != null) {
            animator.cancel();
        }
        setVisibility(View.GONE);
    }

    /** Places the ball again and redraws it. Any thread. */
    void refreshLayout() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                layoutForSize(screenSize.x, screenSize.y);
                invalidate();
            }
        });
    }

    /** Places the ball at the left edge of the visible area, a third of the way down, on a w x h screen. */
    void layoutForSize(int w, int h) {
        if (visibleRect.isEmpty()) {
            getWindowVisibleDisplayFrame(visibleRect);
            // The visible area lies within the screen; when none can be read, the whole screen is.
            if (!visibleRect.intersect(0, 0, w, h)) {
                visibleRect.set(0, 0, w, h);
            }
        }
        params.x = visibleRect.left;
        params.y = visibleRect.top + (visibleRect.height() - size) / 3;
        if (getParent() != null) {
            windowManager.updateViewLayout(this, params);
        }
    }

    /** A press shows the hide area, a move drags the ball over it, letting go hides the area. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                hideArea.show();
                break;
            case MotionEvent.ACTION_MOVE:
                params.x = (int) event.getRawX() - size / 2;
                params.y = (int) event.getRawY() - size / 2;
                windowManager.updateViewLayout(this, params);
                hideArea.handleTouch(event.getRawX(), event.getRawY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                hideArea.hide();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = preloadedBitmap;
        synchronized (frames) {
            if (animator != null && !frames.isEmpty()) {
                List<Bitmap> list = new ArrayList<>(frames.values());
                bitmap = list.get(Math.min((int) animValue, list.size() - 1));
            }
        }
        drawRect.set(0, 0, getWidth(), getHeight());
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, drawRect, null);
        }
        if (markShown) {
            float r = getWidth() / 8f;
            canvas.drawCircle(getWidth() - r, r, r, markPaint);
        }
    }
}
