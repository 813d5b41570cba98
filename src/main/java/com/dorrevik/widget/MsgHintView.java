/*
 * Shows a message hint as its own window at the top of an activity. The hint slides in, counts
 * down 15 seconds on a progress bar and slides out, or it closes early on a tap, an upward fling,
 * the close button or the end of audio playback. showMessage is the entry point: it allows one
 * hint at a time through the static current, skips messages already in a per-user history, and for
 * audio it downloads the file before building the view. Rejected messages, a refused window and
 * the final window removal report through Callback.onDismissed.
 */
package com.dorrevik.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.audio.AudioDownloader;
import com.dorrevik.audio.DownloadTask;
import com.dorrevik.data.to.UserTO;
import com.dorrevik.data.to.msgv2.MsgContentTO;
import com.dorrevik.fragment.FileDownloadDialog;
import com.dorrevik.fragment.LinkHandler;
import com.dorrevik.fragment.message.MessageStore;
import com.dorrevik.impl.ContextHelper;
import com.dorrevik.util.AudioPlayer;
import com.dorrevik.util.EventTracker;
import com.dorrevik.util.ImageUtil;
import com.dorrevik.util.LinkUtil;
import com.dorrevik.util.LogUtil2;
import com.dorrevik.util.PrefsUtil;
import com.dorrevik.util.R;
import com.dorrevik.util.image.BitmapLoader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 消息提示弹层：从屏幕顶部滑入，显示 15 秒后自动滑出。
 */
public final class MsgHintView extends FrameLayout {
    /**
     * Prefix of the preferences key that holds one user's list of shown msgKeys; the uid is
     * appended, so uid 42 reads key dj_hint_msg_history_42.
     */
    private static final String HISTORY_KEY_PREFIX = "dj_hint_msg_history_";

    /**
     * Also the progress bar maximum, so each tick sets the progress straight from the elapsed
     * milliseconds.
     */
    private final int displayDuration = 15000; //ms
    /**
     * Id of the latest message whose hint was shown; it is set after show() both in showMessage
     * and in the audio download callback.
     */
    public static long lastMessageId = 0;

    private LayoutInflater inflater;
    private View rootView;
    WindowManager windowManager;
    /**
     * Written by the slide-in and slide-out threads on every frame; each frame then posts an
     * update that passes these params to the window manager.
     */
    WindowManager.LayoutParams layoutParams = null;
    private Context pluginContext;

    private Activity activity;
    private long startTime;
    private GestureDetectorCompat gestureDetector;
    /**
     * The hint being shown. showMessage refuses new messages while this is non-null, and
     * dismissCurrent clears it as soon as the slide-out starts.
     */
    static MsgHintView current = null;
    /**
     * The same object as activity; it is used for prefs, tracking and sizing, while pluginContext
     * supplies the layout and its dimensions.
     */
    Context hostContext;
    NetworkImageView iconView;
    private TextView titleView;
    private TextView contentView;
    private Button actionButton;
    private View detailContainer;
    private View bottomContainer;
    private TextView statusText;
    private TextView fileTimeText;
    private TextView sizeText;
    private ImageView statusIcon;
    private NetworkImageView avatarView;

    /**
     * Set through setListener after construction; it is read when the window is removed and when
     * show() fails.
     */
    Callback listener;
    MsgContentTO message;

    private ProgressBar progressBar;

    /**
     * Main-looper handler that carries the delayed audio start and the progress ticks; hide() and
     * the show() failure path remove both with one call.
     */
    Handler handler = null;

    /**
     * Resting y of the window in px (20dp); both slide animations run between this value and fully
     * above the top edge.
     */
    int marginTop;

    /**
     * Builds the view and its window params but does not add the window; show() must follow. The
     * message enters the shown history here, through bindViews.
     */
    MsgHintView(Activity activity, final MsgContentTO message) {
        super(activity);

        this.hostContext = this.activity = activity;
        this.pluginContext = ContextHelper.getPluginContext(activity);
        this.message = message;

        this.handler = new Handler(getContext().getMainLooper());

        this.inflater = LayoutInflater.from(this.pluginContext);
        // Inflated through the plugin context's inflater, so the layout and its resources come
        // from the plugin.
        View inflated = inflater.inflate(R.layout.msg_hint_view, null);
        this.addView(inflated);

        this.rootView = inflated;

        bindViews(rootView);

        // Audio messages start playing after a short delay and close the view when playback ends
        if (isAudio(message)) {
            // Posted on handler, so hide() cancels a start that has not run yet. The path is keyed
            // by msgKey, the same path prefetchAudio saved the download to.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AudioDownloader.getInstance();
                    String audioPath = AudioDownloader.getAudioPath(message.getMsgKey());
                    ((AnimationDrawable) statusIcon.getDrawable()).start();
                    // statusIcon got msg_audio_playing in bindViews, which the cast above needs to
                    // be an AnimationDrawable. When playback finishes, the message is marked read
                    // and the hint is dismissed.
                    AudioPlayer.play(audioPath, new AudioPlayer.OnFinishListener() {
                        @Override
                        public void onFinish() {
                            markShown();
                            dismissCurrent();
                        }
                    });
                }
            }, 1000L);
        }

        EventTracker.onEvent(this.pluginContext, "A012");

    }

    /**
     * Marks the message read in MessageStore unless its category is 8888. It runs after a handled
     * tap and after audio playback, but not on timeout, fling or the close button.
     */
    private void markShown() {
        if (message.getCategory() != 8888)
            MessageStore.markRead(hostContext, message);
    }

    /**
     * Besides binding views, this sets up the window params, fills in the text and media details,
     * records the message in the history and installs the gesture handling.
     */
    private void bindViews(View inflated) {
        this.windowManager = (WindowManager) getContext().getSystemService(Activity.WINDOW_SERVICE);
        this.layoutParams = new WindowManager.LayoutParams();
        // FLAG_NOT_FOCUSABLE leaves key input with the activity, and FLAG_NOT_TOUCH_MODAL lets
        // touches outside the hint reach the windows behind it.
        this.layoutParams.type = WindowManager.LayoutParams.LAST_APPLICATION_WINDOW;
        this.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        this.layoutParams.format = PixelFormat.RGBA_8888;
        this.layoutParams.width = (int) this.pluginContext.getResources().getDimension(R.dimen.msg_hint_width);
        this.layoutParams.height = PrefsUtil.dpToPx(hostContext, 70.0F);
        this.layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // Centers the window under LEFT|TOP gravity: a 1080 px screen and a 900 px width give x =
        // 540 - 450 = 90.
        this.layoutParams.x = PrefsUtil.getScreenWidth(hostContext) / 2 - this.layoutParams.width / 2;
        this.marginTop = PrefsUtil.dpToPx(hostContext, 20.0F);
        this.layoutParams.y = marginTop;
        this.iconView = (NetworkImageView) inflated.findViewById(R.id.msg_hint_icon);
        this.titleView = (TextView) inflated.findViewById(R.id.msg_hint_title);
        this.contentView = (TextView) inflated.findViewById(R.id.msg_hint_content);
        this.actionButton = (Button) inflated.findViewById(R.id.msg_hint_close);
        this.detailContainer = inflated.findViewById(R.id.msg_hint_detail);
        this.bottomContainer = inflated.findViewById(R.id.msg_hint_bottom);
        this.statusText = (TextView) inflated.findViewById(R.id.msg_hint_status);
        this.fileTimeText = (TextView) inflated.findViewById(R.id.msg_hint_detail_text);
        this.sizeText = (TextView) inflated.findViewById(R.id.msg_hint_size);
        this.statusIcon = (ImageView) inflated.findViewById(R.id.msg_hint_status_icon);
        this.avatarView = (NetworkImageView) inflated.findViewById(R.id.msg_hint_avatar);

        // The icon URL for the message's category also drives the avatar; an empty URL keeps the
        // default avatar.
        String iconUrl = MessageStore.getIconUrl(message.getCategory());
        if (TextUtils.isEmpty(iconUrl)) {
            avatarView.setImageResource(R.drawable.msg_hint_default_avatar);
        } else
            ImageUtil.loadImage(hostContext, avatarView, iconUrl, R.drawable.msg_hint_default_avatar, false);

        if (message.getCategory() == 112) {
            iconView.setImageResource(R.drawable.msg_icon_category_112);
        } else if (message.getCategory() == 113) {
            iconView.setImageResource(R.drawable.msg_icon_category_113);
        } else {
            if (TextUtils.isEmpty(iconUrl))
                iconView.setImageResource(R.drawable.msg_icon_default);
            else {
                BitmapLoader bitmapLoader = new BitmapLoader(getContext());
                bitmapLoader.load(iconUrl, true, new BitmapLoadCallback(this, bitmapLoader, iconUrl));
            }
        }
        iconView.setVisibility(GONE);

        this.titleView.setText(PrefsUtil.formatText(message.getTitle()));
        this.contentView.setText(PrefsUtil.formatText(message.getContent()));
        this.actionButton.setOnClickListener(new CloseClickListener(this));

        // The media type picks the detail row. Audio shows the animated status icon and the time
        // and hides the bottom row. A file shows the file icon, time and formatted size. Anything
        // else hides the detail row.
        if (isAudio(message)) {
            detailContainer.setVisibility(VISIBLE);
            bottomContainer.setVisibility(GONE);
            statusIcon.setImageResource(R.drawable.msg_audio_playing);
            statusText.setText(PrefsUtil.formatTime(message.getTime()));
        } else if (isFile(message)) {
            detailContainer.setVisibility(VISIBLE);
            statusText.setVisibility(GONE);
            statusIcon.setImageResource(R.drawable.msg_file_icon);
            fileTimeText.setText(PrefsUtil.formatTime(message.getTime()));
            sizeText.setText(Formatter.formatShortFileSize(activity, message.getSize()));
        } else {
            detailContainer.setVisibility(GONE);
        }

        // Recorded when the view is built, so canShow rejects this msgKey from now on, even if
        // show() fails later.
        markHistory(getContext(), message);

        progressBar = (ProgressBar) this.rootView.findViewById(R.id.msg_hint_progress);
        progressBar.setMax(displayDuration);

        // rootView's touch listener hands every event to this detector, whose listener handles
        // taps and flings.
        this.gestureDetector = new GestureDetectorCompat(this.getContext(), gestureListener);
        this.rootView.setOnTouchListener(touchListener);
    }

    /**
     * Acts on a confirmed single tap. Audio hints ignore it and stay up. Files open the download
     * dialog. Other messages open their link, or the home screen when there is no link. After that
     * the message is marked read and the hint dismissed.
     */
    private void onTapped() {
        EventTracker.onEvent(hostContext, "AMW", String.valueOf(message.getCategory()));
        if (isAudio(message)) {
            return;
        } else if (isFile(message)) {
            FileDownloadDialog.show(activity, message.getMediaUrl(), message.getTitle(), message.getSize());
        } else {
            if (TextUtils.isEmpty(message.getLink())) {
                LinkHandler.openHome(hostContext);
            } else if (!LinkUtil.handleLink(getContext(), message.getLink())) {
                // Reached only when LinkUtil.handleLink returns false for the link.
                LinkHandler.openUrl(getContext(), message.getLink(), null);
            }
        }
        markShown();
        dismissCurrent();
    }

    /**
     * Adds the window once, since getParent() is null only before the add. It then starts the
     * background slide-in and the 15 s countdown; it is called right after construction and
     * setListener.
     */
    final void show() {
        try {
            if (getParent() == null) {
                // The window starts at -marginTop; the first frame of the thread moves it.
                this.layoutParams.y = -marginTop;
                windowManager.addView(this, layoutParams);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int i = 0;
                        // Fourteen frames 15 ms apart, with i taking the values 15, 30 … 210, so
                        // the slide takes about 210 ms.
                        while (i < 200) {
                            try {
                                Thread.sleep(15);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            i += 15;
                            // Moves the top edge from -height toward marginTop as i grows; the
                            // multiply runs before the divide. With marginTop 40 and height 140,
                            // i=15 gives 180*15/200 - 140 = -127.
                            layoutParams.y = ((marginTop + layoutParams.height) * i) / 200 - layoutParams.height;
                            final int yOffset;
                            // A position above the top edge becomes y 0 plus a content scroll of
                            // the same size, so the card still seems to slide in: -127 becomes y 0
                            // with scroll 127.
                            if (layoutParams.y < 0) {
                                yOffset = -layoutParams.y;
                                layoutParams.y = 0;
                            } else
                                yOffset = 0;
                            // Window updates are posted to the view's thread, while layoutParams
                            // itself is written from this thread.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        setScrollY(yOffset);
                                        windowManager.updateViewLayout(MsgHintView.this, layoutParams);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        // The loop's last step lands near marginTop; this final update places the
                        // window at exactly marginTop.
                        layoutParams.y = marginTop;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    windowManager.updateViewLayout(MsgHintView.this, layoutParams);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }).start();
                // Removes any queued tick before resetting the start time, so only one countdown
                // runs; the first tick comes 50 ms later.
                stopTimer();
                startTime = System.currentTimeMillis();
                handler.postDelayed(progressUpdater, 50);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The window was refused: drop the pending audio start, free the slot and report the
            // hint as done, as the paths that show nothing do.
            handler.removeCallbacksAndMessages(null);
            if (current == this)
                current = null;
            notifyListener(listener, message);
        }
    }

    private void restartTimer() {
        stopTimer();
        startTime = System.currentTimeMillis();
        handler.postDelayed(progressUpdater, 50);
    }

    /**
     * Ticks every 50 ms on handler and shows the elapsed ms on the progress bar; a tick at 15020
     * ms dismisses the hint, while one at 14980 ms schedules the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            long interval = System.currentTimeMillis() - startTime;
            if ((int) interval >= displayDuration) {
                dismissCurrent();
                return;
            } else {
                progressBar.setProgress((int) interval);
                handler.postDelayed(this, 50);
            }
        }
    };

    private void stopTimer() {
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * Cancels the countdown and a pending audio start, and slides out from marginTop. Window
     * removal and the listener call come at the end of the slide.
     */
    private void hide() {
        try {
            handler.removeCallbacksAndMessages(null);
            layoutParams.y = marginTop;
            new Thread(new SlideOutRunnable(this)).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the detector's answer, so the view consumes each gesture the detector claims.
     */
    private OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (gestureDetector != null) {
                return gestureDetector.onTouchEvent(event);
            }
            return false;
        }
    };

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        private static final float FLING_THRESHOLD = 400.f;

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            onTapped();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event keeps the rest of the gesture flowing to the detector, which
            // tap and fling detection need.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only an upward fling counts: negative velocityY faster than 400 px/s. A value of
            // -650 dismisses; -300 or any downward fling falls through.
            if (velocityY < 0) {
                float v = Math.abs(velocityY);
                if (v > FLING_THRESHOLD) {
                    dismissCurrent();
                    return true;
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

    };

    /**
     * Stops audio, starts the slide-out and clears current at once, so showMessage can accept a
     * new message while the old window is still sliding out. The old listener is called once its
     * window is removed.
     */
    public static void dismissCurrent() {
        if (current != null) {
            AudioPlayer.stop();
            current.hide();
            current = null;
        }
    }

    /**
     * Checks run in this order: another hint is current, the message is null, canShow fails. Each
     * rejection calls onDismissed at once, possibly with a null message. Audio is downloaded first
     * and shown from AudioDownloadCallback; other messages are built and shown here.
     */
    public static void showMessage(final Activity activity, final MsgContentTO message, final Callback callback) {
        if (current != null) {
            LogUtil2.debug("NewMsgHintView previous view is still showing " + current.message.getMsgKey());
            notifyListener(callback, message);
            return;
        }

        if (message == null) {
            notifyListener(callback, message);
            return;
        }

        if (!canShow(activity, message)) {
            LogUtil2.debug("NewMsgHintView cannot show this msg " + message.getMsgKey());
            notifyListener(callback, message);
            return;
        }
        if (isAudio(message)) {
            prefetchAudio(activity, message, callback);
        } else {
            current = new MsgHintView(activity, message);
            current.setListener(callback);
            current.show();
            lastMessageId = message.getId();
        }
    }

    /**
     * Saves the audio to the msgKey path that the constructor later plays from;
     * AudioDownloadCallback shows the hint on success or reports dismissal on error.
     */
    private static void prefetchAudio(Activity activity, MsgContentTO message, Callback callback) {
        AudioDownloader downloader = AudioDownloader.getInstance();
        DownloadTask audioDownloadTask = new DownloadTask();
        audioDownloadTask.url = message.getMediaUrl();
        audioDownloadTask.size = message.getSize();
        audioDownloadTask.savePath = AudioDownloader.getAudioPath(message.getMsgKey());
        downloader.download(audioDownloadTask, new AudioDownloadCallback(activity, message, callback));
    }

    /**
     * Media type 1 is audio and 2 is a file; any other value takes the link path in onTapped.
     */
    private static boolean isAudio(MsgContentTO message) {
        return message.getMediaType() == 1;
    }

    private static boolean isFile(MsgContentTO message) {
        return message.getMediaType() == 2;
    }

    /**
     * Needs a current user. Returns false when the msgKey is already in that user's stored
     * history, and true otherwise, including when no history is stored yet.
     */
    private static boolean canShow(Context hostContext, MsgContentTO message) {
        if (message == null)
            return false;

        UserTO user = PrefsUtil.getCurrentUser(hostContext);
        if (user == null) {
            return false;
        }

        final String msgId = message.getMsgKey();
        Type type = new ShownIdListToken().getType();

        // Check per-user history
        String key = HISTORY_KEY_PREFIX + user.getUid();
        List<String> histories = (List<String>) PrefsUtil.getObject(hostContext, key, type);
        if (histories != null && histories.contains(msgId)) {
            Log.d("sdkplugin", "canShowMessage false already show " + message.getMsgKey() + ", for user " + user.getUid());
            return false;
        }

        return true;
    }

    private static boolean hasShown(Context hostContext, UserTO user, String msgId) {
        Type type = new ShownIdListToken().getType();
        String key = HISTORY_KEY_PREFIX + user.getUid();
        List<String> histories = (List<String>) PrefsUtil.getObject(hostContext, key, type);
        if (histories == null)
            return false;

        return histories.contains(msgId);
    }

    /**
     * Adds the msgKey to the current user's history, creating the list if none is stored, and
     * writes it back; with no current user nothing is recorded.
     */
    private static void markHistory(Context hostContext, MsgContentTO message) {
        UserTO user = PrefsUtil.getCurrentUser(hostContext);
        if (user == null)
            return;

        // Add to history
        Type listType = new ShownIdListTypeToken().getType();
        final String key = HISTORY_KEY_PREFIX + user.getUid();
        List<String> histories = (List<String>) PrefsUtil.getObject(hostContext, key, listType);
        if (histories == null)
            histories = new ArrayList<String>();
        final String msgId = message.getMsgKey();
        // Each msgKey appears once, so building the same message again adds no duplicate.
        if (!histories.contains(msgId))
            histories.add(msgId);

        PrefsUtil.putObject(hostContext, key, histories);
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    public interface Callback {
        /**
         * Called when the msg view is dismissed, or when the msg cannot be shown.
         */
        void onDismissed(MsgContentTO messageTO);
    }

    /**
     * Calls onDismissed unless the listener is null. Callers are the rejections in showMessage,
     * download errors, a failed show() and window removal.
     */
    static void notifyListener(Callback listener, MsgContentTO message) {
        if (listener == null)
            return;
        listener.onDismissed(message);
    }

}
