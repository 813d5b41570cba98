/*
 * Shows a closed-test server screen for LoginFragment: the server icon, a tip with an optional
 * link, the open time, and a way to submit an activation code. Before the open time, a
 * CountDownTimer rewrites the countdown text each second while FlipHandler swaps a ViewSwitcher
 * between the status line and the countdown every four seconds; dismissing the dialog stops both.
 * The buttons act as a small state machine keyed on their current label text, moving among the
 * default view, code entry and the waiting view set by showOpenedState. Codes are posted with
 * ActivateResponseListener and ActivateErrorListener, which call back into fragment, user and
 * showOpenedState.
 */
package com.dorrevik.widget;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.volley.Request;
import com.dorrevik.data.ApiUrls;
import com.dorrevik.data.request.ApiRequest;
import com.dorrevik.data.request.RequestDispatcher;
import com.dorrevik.data.to.BaseTO;
import com.dorrevik.data.to.CloseTestTO;
import com.dorrevik.data.to.UserTO;
import com.dorrevik.dialog.BaseDialog;
import com.dorrevik.dialog.ConfirmDialog;
import com.dorrevik.fragment.LoginFragment;
import com.dorrevik.impl.Dorrevik;
import com.dorrevik.util.EventTracker;
import com.dorrevik.util.ImageUtil;
import com.dorrevik.util.PrefsUtil;
import com.dorrevik.util.R;
import com.dorrevik.util.SdkGlobals;
import com.dorrevik.widget.vollyextend.TopRoundImageView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 开服信息和激活的dialog。
 */
public final class ServerOpenDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Start modes are read once by the constructor. A server already past its open time still ends
     * up with the code-entry label on the right button, whatever the mode.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_INPUT_CODE = 1;// 显示输入激活码的状态
    public static final int MODE_ACTIVATED = 2;// 当前已经激活了的状态

    /**
     * The constructor stores one of these in status by comparing the open time with the clock. The
     * back action restores the status line from status, while showOpenedState always shows the
     * pre-open text.
     */
    private static final String PRE_OPEN_STATUS = "游戏尚未正式开服";
    private static final String OPEN_STATUS = "服务器已开放";

    private LayoutInflater mInflater;
    private View contentView;
    private TopRoundImageView mIconView;
    private ViewSwitcher mSwitcher;
    private EditText mCodeInput;
    private TextView mStatusTxt;
    private TextView mLinkTxt;
    private TextView mOpenTimeTxt;
    private TextView mCountdownTxt;
    private Button mLeftBtn;
    private Button mRightBtn;

    private CloseTestTO closeTestInfo;
    /**
     * Package-private so ActivateResponseListener and ActivateErrorListener can reach the fragment
     * and replace user after a successful activation.
     */
    LoginFragment fragment;
    UserTO user;
    private boolean fromLogin;

    /**
     * Created at most once, only when the open time is still ahead; it is cancelled on dismiss.
     */
    private CountDownTimer mCDTimer;

    private String status;// 当前的状态
    private static final int MSG_FLIP_TO_STATUS = 1;
    private static final int MSG_FLIP_TO_COUNTDOWN = 2;
    private FlipHandler flipHandler = new FlipHandler(this);

    /**
     * Alternates the switcher between child 0 (status) and child 1 (countdown) every 4000 ms. Each
     * message schedules the next one, so the loop runs until both message types are removed.
     */
    private static final class FlipHandler extends Handler {
        /**
         * Held weakly so that delayed messages queued on the looper do not, on their own, keep the
         * dialog reachable.
         */
        private WeakReference<ServerOpenDialog> serverOpenDialogRef;

        private FlipHandler(ServerOpenDialog sod) {
            serverOpenDialogRef = new WeakReference<ServerOpenDialog>(sod);
        }

        @Override
        public void handleMessage(Message msg) {
            ServerOpenDialog openDialog = serverOpenDialogRef.get();
            super.handleMessage(msg);
            if (msg.what == MSG_FLIP_TO_STATUS) {
                openDialog.mSwitcher.setDisplayedChild(0);
                openDialog.flipHandler.sendEmptyMessageDelayed(
                        MSG_FLIP_TO_COUNTDOWN, 4000);
            } else if (msg.what == MSG_FLIP_TO_COUNTDOWN) {
                openDialog.mSwitcher.setDisplayedChild(1);
                openDialog.flipHandler.sendEmptyMessageDelayed(
                        MSG_FLIP_TO_STATUS, 4000);
            }
        }
    }

    /**
     * Builds the whole UI up front, and the fragment's activity becomes the dialog's context. user
     * must carry close-test info: its tip, link, icon and open time are read here, and its tip and
     * icon link are read again later.
     */
    public ServerOpenDialog(final LoginFragment fragment, int themeResId, UserTO user, boolean fromLogin,
                             final int mode) {
        super(fragment.getActivity(), themeResId);
        this.fragment = fragment;
        this.closeTestInfo = user.getCloseTest();
        this.user = user;
        this.fromLogin = fromLogin;
        this.mInflater = LayoutInflater.from(mContext);
        this.contentView = mInflater.inflate(R.layout.close_test_dialog,
                null);
        setContentView(contentView);
        // Outside taps cannot close the dialog; the back key goes to exitGame through onKeyDown
        // instead.
        setCanceledOnTouchOutside(false);

        mIconView = (TopRoundImageView) contentView.findViewById(R.id.close_test_icon);
        mSwitcher = (ViewSwitcher) contentView.findViewById(R.id.close_test_switcher);
        mCodeInput = (EditText) contentView.findViewById(R.id.close_test_code_input);
        mStatusTxt = (TextView) contentView.findViewById(R.id.close_test_status);
        mLinkTxt = (TextView) contentView.findViewById(R.id.close_test_link);
        mOpenTimeTxt = (TextView) contentView.findViewById(R.id.close_test_open_time);
        mCountdownTxt = (TextView) contentView.findViewById(R.id.close_test_countdown);
        mLeftBtn = (Button) contentView.findViewById(R.id.close_test_left_btn);
        mRightBtn = (Button) contentView.findViewById(R.id.close_test_right_btn);

        // 激活链接
        final String linkUrl = closeTestInfo.getLinkUrl();
        String activeTip = closeTestInfo.getTip();
        // Without a link URL the tip is shown as plain text and nothing in it is clickable.
        if (TextUtils.isEmpty(linkUrl)) {
            mLinkTxt.setText(activeTip);
        } else {
            // The text is the tip, then "领取 ", then a one-character placeholder covered by the
            // ImageSpan. For a 3-character tip, s=3 and e=6, so the clickable orange range is
            // [3,6) and the icon sits on [6,7).
            int s = activeTip.length();
            int e = activeTip.length() + "领取 ".length();
            String sourceStr = activeTip + "领取 i";
            SpannableStringBuilder style = new SpannableStringBuilder(sourceStr);
            style.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    PrefsUtil.openUrl(mContext, linkUrl, "");
                }
            }, s, e, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.close_test_link_icon);
            // An ImageSpan sizes itself from its drawable's bounds, so the bounds must be set to
            // the intrinsic size before the span is used.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());

            style.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), e, sourceStr.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            // Recolours the clickable range orange and turns its underline off.
            style.setSpan(new UnderlineSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(Color.parseColor("#f77a1c"));
                    ds.setUnderlineText(false);
                }
            }, s, e, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            style.setSpan(new BackgroundColorSpan(Color.WHITE), s, sourceStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            // LinkMovementMethod is what passes taps on the TextView to the ClickableSpan; without
            // it the link would not respond.
            mLinkTxt.setMovementMethod(LinkMovementMethod.getInstance());
            mLinkTxt.setText(style);
        }
        // The icon is loaded only when a URL is given, with close_test_icon_default passed to
        // ImageUtil as the default drawable.
        if (!TextUtils.isEmpty(closeTestInfo.getIconUrl())) {
            ImageUtil.loadImage(mContext, mIconView, closeTestInfo.getIconUrl(), R.drawable.close_test_icon_default, false);
        }

        // MODE_ACTIVATED goes straight to the waiting view; the open-time check below may still
        // relabel the right button.
        if (mode == MODE_INPUT_CODE) {
            mRightBtn.setText("输入激活码");
        } else if (mode == MODE_ACTIVATED) {
            showOpenedState(1);
        } else {
            mRightBtn.setText("退出游戏");
        }

        // 开始计时
        long openTime = closeTestInfo.getOpenTime();
        // Once the open time has passed, no countdown or flipping is set up. The right button is
        // relabelled to code entry, overriding the label chosen from mode.
        if (System.currentTimeMillis() >= openTime) {
            mOpenTimeTxt.setVisibility(View.VISIBLE);
            mOpenTimeTxt.setText("当前已开服");
            status = OPEN_STATUS;
            mRightBtn.setText("输入激活码");
            mCountdownTxt.setVisibility(View.GONE);
        } else {
            status = PRE_OPEN_STATUS;
            // Before layout the switcher usually reports a height of 0, so it is measured with
            // unspecified specs (0) to get a slide distance. The new child then slides up from
            // below, and the old child slides up and out, by that height.
            int height = mSwitcher.getHeight();
            if (height <= 0) {
                mSwitcher.measure(0, 0);
                height = mSwitcher.getMeasuredHeight();
            }
            Animation in = new TranslateAnimation(Animation.ABSOLUTE, 0.0f,
                    Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, height,
                    Animation.ABSOLUTE, 0.0f);
            in.setDuration(200L);
            Animation out = new TranslateAnimation(Animation.ABSOLUTE, 0.0f,
                    Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                    Animation.ABSOLUTE, -height);
            out.setDuration(200L);
            mSwitcher.setInAnimation(in); // 将要进入屏幕动画
            mSwitcher.setOutAnimation(out); // 将要离开屏幕动画

            // Flipping only happens before the open time. The first flip shows the countdown
            // after 4 s.
            flipHandler.sendEmptyMessageDelayed(MSG_FLIP_TO_COUNTDOWN, 4000);

            // The open time is formatted in the device's default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date(openTime);
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            mOpenTimeTxt.setText(format.format(calendar.getTime()) + " 开服");
            //倒计时
            long countTime = openTime - System.currentTimeMillis();
            // The clock is read again, so the gap can be zero or below if the open time passed
            // since the check above. In that case no timer starts and only the already scheduled
            // flipping runs.
            if (countTime > 0 && mCDTimer == null) {
                mCDTimer = new CountDownTimer(countTime, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Runs every 1000 ms. For example, 90061000 ms left shows 距离开服 1天1小时1分1秒.
                        mCountdownTxt.setText("距离开服 "
                                + formatCountdown(millisUntilFinished));
                    }

                    @Override
                    public void onFinish() {
                        // At the open time only the flipping stops. Whichever child is showing
                        // stays, and status, button labels and the countdown text are left as they
                        // were.
                        flipHandler.removeMessages(MSG_FLIP_TO_STATUS);
                        flipHandler.removeMessages(MSG_FLIP_TO_COUNTDOWN);
                    }
                };
                mCDTimer.start();
            }
        }

        // All three clickable views share onClick, which tells them apart by identity.
        mIconView.setOnClickListener(this);
        mLeftBtn.setOnClickListener(this);
        mRightBtn.setOnClickListener(this);
        mStatusTxt.setText(status);

        addOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Removing both message types breaks the self-rescheduling loop in FlipHandler; the
                // countdown stops too.
                flipHandler.removeMessages(MSG_FLIP_TO_STATUS);
                flipHandler.removeMessages(MSG_FLIP_TO_COUNTDOWN);
                if (mCDTimer != null)
                    mCDTimer.cancel();
            }
        });
    }

    /**
     * Button actions are chosen by comparing the current label with literal strings. Any
     * relabelling must keep these exact strings, or the transitions between views break.
     */
    @Override
    public void onClick(View v) {
        if (v == mLeftBtn) {
            // Switch account: resets and shows the fragment's login page, then closes this dialog.
            if ("切换账号".equals(mLeftBtn.getText().toString())) {
                EventTracker.onEvent(mContext, "M004");
                fragment.loginPage.reset();
                fragment.showPage(fragment.loginPage);
                dismiss();
            } else if ("返回".equals(mLeftBtn.getText().toString())) {
                // Back from code entry: restores the link, the saved status text and the default
                // labels.
                mLinkTxt.setVisibility(View.VISIBLE);
                mStatusTxt.setText(status);
                mCodeInput.setVisibility(View.GONE);
                mLeftBtn.setText("切换账号");
                mRightBtn.setText("输入激活码");
            }
        } else if (v == mRightBtn) {
            if ("退出游戏".equals(mRightBtn.getText().toString())) {
                exitGame();
            } else if ("输入激活码".equals(mRightBtn.getText().toString())) {
                // Enters code entry: hides the link, shows the input, and relabels both buttons so
                // the next clicks submit the code or go back.
                mLinkTxt.setVisibility(View.GONE);
                mStatusTxt.setText("请填写激活码");
                mCodeInput.setVisibility(View.VISIBLE);
                mRightBtn.setText("提交激活码");
                mLeftBtn.setText("返回");
            } else if ("提交激活码".equals(mRightBtn.getText().toString())) {
                EventTracker.onEvent(mContext, "M002");
                // The trimmed code must be non-empty; a blank entry only shows a toast and sends
                // nothing.
                final String code = mCodeInput.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    Toast toast = Toast.makeText(mContext, R.string.activation_code_empty,
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                submitActivationCode(user, code, fromLogin);
            }
        } else if (v == mIconView) {
            PrefsUtil.openUrl(mContext, closeTestInfo.getIconLinkUrl(), "");
        }
    }

    /**
     * Asks for confirmation only while the code input is visible; otherwise it exits at once. Both
     * paths dismiss this dialog, call fragment.exit, and then finish the game activity if
     * Dorrevik.getInstance() returns an instance.
     */
    private void exitGame() {
        EventTracker.onEvent(mContext, "M003");
        if (mCodeInput.getVisibility() == View.VISIBLE) {
            ConfirmDialog alertDialog = new ConfirmDialog(fragment.getActivity());
            alertDialog.setMessage(mContext.getString(R.string.exit_game_confirm));
            alertDialog.setPositiveButton(mContext.getString(R.string.exit_confirm_ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            dismiss();
                            fragment.exit();
                            Dorrevik dorrevik = Dorrevik.getInstance();
                            if (dorrevik != null) {
                                dorrevik.finishGameActivity();
                            }
                        }
                    });
            alertDialog.setNegativeButton(mContext.getString(R.string.exit_confirm_cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.setCanceledOnTouchOutside(false);
            // The confirm dialog is shown through the fragment, keyed by its class name.
            fragment.showDialog(alertDialog,
                    ConfirmDialog.class.getName(), null);
        } else {
            dismiss();
            fragment.exit();
            Dorrevik dorrevik = Dorrevik.getInstance();
            if (dorrevik != null) {
                dorrevik.finishGameActivity();
            }
        }
    }

    /**
     * @param type 1:查看激活状态 2：激活成功
     */
    void showOpenedState(int type) {
        // Waiting view: the right button exits and the left button switches account. A type of 1
        // (from the constructor in MODE_ACTIVATED) shows the tip; any other value, such as 2 from
        // ActivateResponseListener on code 3052, shows the submitted message. The status line
        // always gets the pre-open text here.
        mRightBtn.setText("退出游戏");
        mLeftBtn.setVisibility(View.VISIBLE);
        mLeftBtn.setText("切换账号");
        mStatusTxt.setText(PRE_OPEN_STATUS);
        mLinkTxt.setVisibility(View.VISIBLE);
        mCodeInput.setVisibility(View.GONE);
        if (type == 1) {
            mLinkTxt.setText(closeTestInfo.getTip());
        } else {
            mLinkTxt.setText("您已提交激活码，请等待游戏服务器正式开启，记得来玩哦~");
        }
    }

    /**
     * The token and code travel in the URL, with an empty POST parameter map. Progress is shown
     * first, and ActivateResponseListener or ActivateErrorListener hides it when the request ends.
     */
    private void submitActivationCode(final UserTO user, final String code, final boolean fromLogin) {
        String url = ApiUrls.activateUrl(user.getToken(), code);
        Map<String, String> params = new HashMap<String, String>();
        String progressMsg = mContext.getString(R.string.activation_submitting);
        fragment.showProgress(progressMsg, null, false);
        ApiRequest<BaseTO> request = new ApiRequest<BaseTO>(Request.Method.POST, url, new ActivateResponseListener(ServerOpenDialog.this, user, fromLogin),
                new ActivateErrorListener(ServerOpenDialog.this), params, BaseTO.class);
        RequestDispatcher.add(mContext, request);
    }

    /**
     * Formats epoch milliseconds as yyyy-MM-dd HH:mm:ss in the default time zone, the same way the
     * constructor does inline.
     */
    private static String formatOpenTime(long time) {
        Date date = new Date(time);
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar
                .getTime());
    }

    /**
     * Splits milliseconds into days, hours, minutes and seconds, dropping any leftover under a
     * second. For example, 90061000 gives 1天1小时1分1秒, and 59999 gives 0天0时0分59秒, because a zero
     * hour is written 0时 rather than 0小时.
     */
    private static String formatCountdown(long time) {
        long d = 24L * 60 * 60 * 1000;
        int h = 60 * 60 * 1000;
        int m = 60 * 1000;
        int s = 1000;
        int day = (int) (time / d);
        int hour = (int) ((time - d * day) / h);
        int min = (int) ((time - d * day - h * hour) / m);
        int sec = (int) ((time - d * day - h * hour - m * min) / s);
        StringBuffer counttime = new StringBuffer();
        if (day > 0) {
            counttime.append(day);
            counttime.append("天");
        } else {
            counttime.append("0天");
        }
        if (hour > 0) {
            counttime.append(hour);
            counttime.append("小时");
        } else {
            counttime.append("0时");
        }
        if (min > 0) {
            counttime.append(min);
            counttime.append("分");
        } else {
            counttime.append("0分");
        }
        if (sec > 0) {
            counttime.append(sec);
            counttime.append("秒");
        } else {
            counttime.append("0秒");
        }
        return counttime.toString();
    }

    /**
     * Back key: if SdkGlobals.callbackListener is set, it is told code 2002 first. The exit flow
     * then runs, and returning true consumes the key so the default back handling does not also
     * run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (SdkGlobals.callbackListener != null) {
                SdkGlobals.callbackListener.callback(2002, null);
            }
            exitGame();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }
}
