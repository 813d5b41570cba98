/*
 * Shows a popup that lists the accounts stored in the local database and lets the user pick one,
 * mark one as default, delete one with a slide-out animation, or edit its remark. A remark edit is
 * posted to the server and the response is parsed as VerifyBaseTo. Its code either ends the save
 * or opens a verification step: a captcha dialog, a GeetestHelper second check, or an action
 * verification. Each step resends the same remark with the extra data it collected, until
 * RemarkCallback gets the final result. The account list, the adapter, defaultAccountId,
 * selectedIndex, verifyDialog and the remark map (the same object as LoginFragment.remarkCache)
 * are shared by the popup and all its listener classes. selectedIndex must be set before a
 * RemarkDialog is built, because the dialog reads the account at that index while it is
 * constructed.
 */
package com.dorrevik.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorrevik.dialog.BaseDialog;
import com.dorrevik.data.ServerApi;
import com.dorrevik.data.request.ApiRequest;
import com.dorrevik.data.request.RequestDispatcher;
import com.dorrevik.data.to.AccountRemarkTO;
import com.dorrevik.data.to.GtSecondVerifyTO;
import com.dorrevik.data.to.GtVerifyTO;
import com.dorrevik.data.to.UserTO;
import com.dorrevik.data.to.VerifyBaseTo;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.fragment.LoginFragment;
import com.dorrevik.fragment.verify.ActionVerifyDialog;
import com.dorrevik.impl.Dorrevik;
import com.dorrevik.impl.PluginContextWrapper;
import com.dorrevik.util.ImageUtil;
import com.dorrevik.util.PrefsUtil;
import com.dorrevik.util.R;
import com.dorrevik.util.EventTracker;
import com.dorrevik.widget.geetest.GeetestHelper;
import com.dorrevik.widget.swipemenulistview.SwipeMenu;
import com.dorrevik.widget.swipemenulistview.SwipeMenuCreator;
import com.dorrevik.widget.swipemenulistview.SwipeMenuItem;
import com.dorrevik.widget.swipemenulistview.SwipeMenuLayout;
import com.dorrevik.widget.swipemenulistview.SwipeMenuListView;
import com.dorrevik.widget.swipemenulistview.SwipeMenuView;
import com.dorrevik.widget.verify.VerifyDialog;
import com.dorrevik.widget.verify.VerifyView;
import com.dorrevik.widget.vollyextend.CircleRoundImageView;

import java.util.HashMap;
import java.util.List;

/**
 * The window itself wraps its content, while the inner content view and list get fixed dp sizes in
 * the constructor, so the popup's size follows those children.
 */
public final class AccountListPopup extends PopupWindow {
    /** Index of the account whose remark is being edited. */
    int selectedIndex = -1;
    /** Cached LayoutInflater compatible with plugin. */
    private LayoutInflater inflater;
    /** Root content view of this popup window. */
    private View contentView;
    /** Header container view. */
    private View headerView;
    /** Accounts stored in the local database. */
    private List<UserTO> accounts;
    /** Default account ID. */
    private long defaultAccountId;
    /** Context the popup was created with. */
    Context context;
    /** Account list view. */
    SwipeMenuListView listView;
    /** Adapter for the account list view. */
    AccountAdapter adapter;
    /** Listener for this account list view. */
    AccountListener listener;
    /** Account remarks by account ID, shared with the fragment. */
    private HashMap<Long, AccountRemarkTO> remarkMap;
    /** Dialog to view and edit account remarks. */
    RemarkDialog remarkDialog;
    /** Dialog to show verification captcha. */
    VerifyDialog verifyDialog;
    /** Dialog for action verification. */
    ActionVerifyDialog actionVerifyDialog;
    /** Parent fragment of this popup window. */
    LoginFragment fragment;

    private void updateLayout(boolean switchHeader) {
        // Updating layout.
        int width = PrefsUtil.dpToPx(context, 260);
        int listViewHeight = PrefsUtil.dpToPx(context, 190);
        int height;

        if (switchHeader) {
            height = PrefsUtil.dpToPx(context, 140);
            // Handling the situation when user has less than 2
            // accounts and should not be scrolled.
            if (accounts.size() < 2) {
                height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        } else {
            height = listViewHeight;
            // Handling the situation where user has less than 3
            // accounts and should not be scrolled.
            if (accounts.size() < 3) {
                height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }

        // Layout contentView containing all subviews.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(width, height);
        } else {
            lp.width = width;
            lp.height = height;
        }
        lp.gravity = Gravity.CENTER;
        contentView.setLayoutParams(lp);
        // Layout ListView containing only account items.
        listView = (SwipeMenuListView) contentView.findViewById(R.id.account_list);
        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) listView.getLayoutParams();

        int padding = context.getResources().getDimensionPixelOffset(
                R.dimen.account_list_padding);
        if (lp1 == null) {
            lp1 = new LinearLayout.LayoutParams(width - (padding * 2),
                    height);
        } else {
            lp1.width = width - (padding * 2);
            lp1.height = height;
        }
        listView.setLayoutParams(lp1);

        // Setup ListView.
        listView.smoothCloseMenu();
        listView.setOnItemClickListener(new ItemClickListener(this));

        if (LoginFragment.altSkin) {
            listView.setDivider(fragment.getResources().getDrawable(
                    R.color.account_list_divider_alt));
        } else {
            listView.setDivider(fragment.getResources().getDrawable(
                    R.color.account_list_divider));
        }
        listView.setDividerHeight((int) fragment.getResources().getDimension(
                R.dimen.account_list_divider_height));

        adapter = new AccountAdapter();
        listView.setAdapter(adapter);

        // Swipe menu for each account item.
        MenuCreator creator = new MenuCreator(
                this);
        // set creator
        listView.setMenuCreator(creator);

        // listener item click event
        listView.setOnMenuItemClickListener(new SwipeItemListener(this));
        // listener open and close event
        listView.setOnSwipeListener(new SwipeStateListener(this));
    }

    /**
     * Builds the whole popup eagerly. It inflates the layout, shows or hides the header, reads the
     * default id and the stored accounts, sizes the content and the list from the account count,
     * and then wires the adapter and the swipe listeners. The accounts must be loaded before the
     * adapter is created, because getCount reads the list.
     */
    public AccountListPopup(LoginFragment f, Context context, boolean switchHeader,
                            AccountListener listener) {
        this.fragment = f;
        this.context = context;
        this.listener = listener;
        this.inflater = PluginContextWrapper.getLayoutInflater(context);
        // Assigned before the adapter exists, because getView looks up each row's remark in this
        // map.
        this.remarkMap = LoginFragment.remarkCache;

        // Inflate root content view.
        contentView = inflater.inflate(R.layout.account_list_popup, null, false);
        setContentView(contentView);

        // Both dimensions wrap the content; the real size is set below through the content view's
        // layout params.
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Header container.
        headerView = contentView.findViewById(R.id.account_list_header);
        if (switchHeader) {
            headerView.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.GONE);
        }

        // -1 is the same "no default" value that toggleDefaultAccount writes when the default is
        // cleared.
        defaultAccountId = PrefsUtil.getLong("dj__default_account",
                context, -1);
        // Loading accounts from the database.
        DatabaseUtil dbUtil = DatabaseUtil.getInstance(context);
        accounts = dbUtil.getUsers();

        // Size the popup and the list by the number of accounts.
        int width = PrefsUtil.dpToPx(context, 260);
        int listViewHeight = PrefsUtil.dpToPx(context, 190);
        int height;

        // With the header shown the list gets 140dp, otherwise 190dp. When there are too few rows
        // to need scrolling (under 2 with the header, under 3 without), the height becomes
        // WRAP_CONTENT. For example, 4 accounts without the header give 190dp, and 1 account with
        // the header wraps.
        if (switchHeader) {
            int headerHeight = PrefsUtil.dpToPx(context, 140);
            height = headerHeight;
            // Handling the situation when user has less than 2
            // accounts and should not be scrolled.
            if (accounts.size() < 2) {
                height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        } else {
            height = listViewHeight;
            // Handling the situation where user has less than 3
            // accounts and should not be scrolled.
            if (accounts.size() < 3) {
                height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }

        // Layout contentView containing all subviews.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(width, height);
        } else {
            lp.width = width;
            lp.height = height;
        }
        lp.gravity = Gravity.CENTER;
        contentView.setLayoutParams(lp);

        // Layout ListView containing only account items.
        listView = (SwipeMenuListView) contentView.findViewById(R.id.account_list);
        LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) listView.getLayoutParams();

        // The list is narrower than the content by the padding on both sides. At density 2, 260dp
        // is 520px, so with 16px padding the list is 488px wide and as tall as the content.
        int padding = context.getResources().getDimensionPixelOffset(
                R.dimen.account_list_padding);
        if (lp1 == null) {
            lp1 = new LinearLayout.LayoutParams(width - (padding * 2),
                    height);
        } else {
            lp1.width = width - (padding * 2);
            lp1.height = height;
        }
        listView.setLayoutParams(lp1);

        // Setup ListView.
        listView.smoothCloseMenu();
        listView.setOnItemClickListener(new ItemClickListener(this));

        // LoginFragment.altSkin picks the divider drawable here and the checkbox drawable in
        // getView, so both follow the same skin.
        if (LoginFragment.altSkin) {
            listView.setDivider(this.fragment.getResources().getDrawable(
                    R.color.account_list_divider_alt));
        } else {
            listView.setDivider(this.fragment.getResources().getDrawable(
                    R.color.account_list_divider));
        }
        listView.setDividerHeight((int) this.fragment.getResources()
                .getDimension(R.dimen.account_list_divider_height));

        adapter = new AccountAdapter();
        listView.setAdapter(adapter);

        // Swipe menu for each account item.
        MenuCreator creator = new MenuCreator(
                this);
        // set creator
        listView.setMenuCreator(creator);

        // listener item click event
        listView.setOnMenuItemClickListener(new SwipeItemListener(this));
        // listener open and close event
        listView.setOnSwipeListener(new SwipeStateListener(this));
    }

    /**
     * Walks up from the tapped menu view to the enclosing row layout. If one is found, the row
     * slides out first and the account is removed when the animation ends; otherwise it is removed
     * at once. The position is captured now, so it must still point at this account when the
     * removal runs.
     */
    private void removeWithAnimation(final UserTO account, final int position,
                                     SwipeMenuView view) {
        // Find Container view.
        ViewParent parent = view.getParent();
        while (parent != null
                && !(parent instanceof SwipeMenuLayout)) {
            parent = parent.getParent();
        }
        final SwipeMenuLayout swipeView;
        if (parent instanceof SwipeMenuLayout) {
            swipeView = (SwipeMenuLayout) parent;
        } else {
            swipeView = null;
        }

        if (swipeView != null) {
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.item_slide_out);
            anim.setAnimationListener(new SlideOutAnimationListener(this,
                    account, position, swipeView));
            swipeView.startAnimation(anim);
            return;
        }

        removeAccount(account, position);
    }

    /**
     * Removes the account from memory and from the database by user id; position must index this
     * same account in accounts. When the last account goes, the fragment closes the popup and the
     * listener gets onListEmpty, and only after that is the adapter refreshed.
     */
    private void removeAccount(UserTO account, int position) {
        accounts.remove(position);
        DatabaseUtil.getInstance(context).deleteUser(account.getUserId());
        if (accounts.size() == 0) {
            fragment.dismissAccountList();
            if (listener != null) {
                listener.onListEmpty();
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Tapping the checkbox of the current default clears it to -1; tapping any other account makes
     * that one the default. For example, with default 42, tapping 42 gives -1 and tapping 7 gives
     * 7. The adapter then refreshes so the checked state follows the new value.
     */
    private void toggleDefaultAccount(UserTO account) {
        if (defaultAccountId != account.getUserId()) {
            PrefsUtil.putLong("dj__default_account",
                    account.getUserId(), context);
            defaultAccountId = account.getUserId();
            adapter.notifyDataSetChanged();
        } else {
            PrefsUtil.putLong("dj__default_account",
                    -1, context);
            defaultAccountId = -1;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the popup's account list directly, without a copy, so removals show up after
     * notifyDataSetChanged.
     */
    public final class AccountAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return accounts.size();
        }

        /**
         * Returns null for positions outside 0 to size-1, which lets the click and menu listeners
         * ignore such taps.
         */
        private UserTO getAccount(int position) {
            if (position >= 0 && position < accounts.size()) {
                return accounts.get(position);
            }
            return null;
        }

        @Override
        public Object getItem(int position) {
            return getAccount(position);
        }

        /**
         * Every row reports id 0, so the listeners here identify accounts by position or by the
         * UserTO object, never by the row id.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Uses the holder pattern: a row view is inflated once and its child views are cached in a
         * ViewHolder tag, and recycled rows only rebind text, avatar and checkbox.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final UserTO account = getAccount(position);
            AccountRemarkTO remark = remarkMap.get(account.getUserId());
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.account_list_item, parent, false);
                // Each row is forced to full width and 100dp high, whatever size the item layout's
                // root declares.
                convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        dpToPx(context, 100)));
                holder.nameView = (TextView) convertView
                        .findViewById(R.id.account_name);
                holder.idView = (TextView) convertView.findViewById(R.id.account_id);
                holder.accountTypeView = (TextView) convertView
                        .findViewById(R.id.account_type);
                holder.extraView = (TextView) convertView.findViewById(R.id.account_extra);
                holder.checkBox = (CheckBox) convertView
                        .findViewById(R.id.account_default_check);
                holder.remarkView = (TextView) convertView.findViewById(R.id.account_remark);
                holder.lastLoginView = (TextView) convertView
                        .findViewById(R.id.account_last_login);
                holder.avatarView = (CircleRoundImageView) convertView
                        .findViewById(R.id.account_avatar);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.user = account;
            holder.remark = remark;
            holder.position = position;

            // Set contents.
            final String name = account.getNickName();
            // A long nickname is cut to fit 130dp with a trailing ellipsis before the " - "
            // separator is appended; an empty name skips the cut.
            String ellipsizedName = name;
            if (!TextUtils.isEmpty(name)) {
                ellipsizedName = String.valueOf(TextUtils.ellipsize(name,
                        holder.nameView.getPaint(),
                        PrefsUtil.dpToPx(context, 130),
                        TextUtils.TruncateAt.END));
            }
            holder.nameView.setText(ellipsizedName + " - ");

            holder.idView.setText(String.valueOf(account.getUserId()));

            // Falls back to a placeholder string when there is no remark entry or its text is
            // empty.
            String remarkText = (remark == null) ? null : remark.getRemark();
            if (TextUtils.isEmpty(remarkText)) {
                remarkText = context
                        .getString(R.string.no_remark);
            }
            holder.remarkView.setText(remarkText);

            // A non-empty time is shown after a fixed label; a missing entry or empty time shows
            // the no-record string instead.
            String lastLogin = (remark == null) ? null : remark.getLastLoginTime();
            if (TextUtils.isEmpty(lastLogin)) {
                lastLogin = context
                        .getString(R.string.no_login_record);
            } else {
                lastLogin = String.format("最近登录: %s", lastLogin);
            }
            holder.lastLoginView.setText(lastLogin);

            ImageUtil.loadImage(context, holder.avatarView,
                    account.getAvatarUrl(), R.drawable.default_avatar, false);

            if (LoginFragment.altSkin) {
                holder.checkBox.setButtonDrawable(fragment.getResources()
                        .getDrawable(R.drawable.default_check_alt));
            } else {
                holder.checkBox.setButtonDrawable(fragment.getResources()
                        .getDrawable(R.drawable.default_check));
            }
            // A row is checked when its user id equals defaultAccountId, so after a toggle and
            // refresh the checks follow the single stored value.
            boolean isDefault = (account.getUserId() == defaultAccountId);
            holder.checkBox.setChecked(isDefault);
            // The click listener is replaced on every bind, so a recycled checkbox toggles the
            // account it is bound to now, not the one it was first created for.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDefaultAccount(account);
                }
            });

            return convertView;
        }
    }

    /**
     * Converts dp to pixels with the display density; the int cast truncates, so 50dp at density
     * 2.75 gives 137.5 and becomes 137.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    private static String trimAfterColon(String input) {
        if (input == null) {
            return null;
        }

        int index = input.lastIndexOf(":");
        if (index != -1) {
            return input.substring(0, index);
        }
        return input;
    }

    /**
     * Callbacks to the popup's owner. onAccountSelected arrives after a row tap has already
     * dismissed the list, and onListEmpty arrives after the last account has been deleted.
     */
    public interface AccountListener {
        void onAccountSelected(UserTO account);

        void onListEmpty();
    }

    /**
     * Reports the end of a remark save. It gets true only on the code handled as saved, and false
     * on a failed or missing response or a request error.
     */
    public interface RemarkCallback {
        void onResult(boolean success);
    }

    /**
     * Any dialog still showing is dismissed first, so only one remark editor is open at a time.
     * The new dialog reads selectedIndex while it is constructed, and its dismiss listener clears
     * remarkDialog when it closes.
     */
    private void showRemarkDialog() {
        if (remarkDialog != null && remarkDialog.isShowing()) {
            remarkDialog.dismiss();
        }

        remarkDialog = new RemarkDialog(fragment
                .getActivity());
        remarkDialog
                .addOnDismissListener(new DialogDismissListener(this));
        fragment.showDialog(remarkDialog, "remarkDialog", null);
    }

    /**
     * Used for the first submission and for the captcha and second-check retries. It passes an
     * empty action id and empty verify params, which only PayResultListener fills in.
     */
    private void submitRemark(long accountId, AccountRemarkTO remark,
                              String remarkText, String captcha, RemarkCallback callback,
                              GtSecondVerifyTO gtSecond) {
        submitRemarkRequest(accountId, remark, remarkText, captcha,
                callback, gtSecond, "", "");
    }

    /**
     * Posts the remark edit with all verification data gathered so far. RemarkResponseListener
     * gets the same arguments, so any verification step can rebuild this request.
     */
    final void submitRemarkRequest(final long accountId,
                                   final AccountRemarkTO remark, final String remarkText,
                                   final String captcha, final RemarkCallback callback,
                                   GtSecondVerifyTO gtSecond, String id, String v) {
        Uri url = ServerApi.getRemarkEditUri();
        HashMap<String, String> params = ServerApi.buildRemarkEditParams(accountId,
                remarkText, captcha, gtSecond);
        // Both keys are sent on every request through this method; they stay empty unless an
        // action verification returned 200.
        params.put("action_id", id);
        params.put("v_params", v);

        ApiRequest<VerifyBaseTo> request = new ApiRequest<VerifyBaseTo>(
                Request.Method.POST,
                url.toString(),
                new RemarkResponseListener(this,
                        accountId, remark, remarkText, captcha, callback,
                        gtSecond), new Response.ErrorListener() {
            // On a request error it shows a toast, reports false and drops the verifyDialog
            // reference, so the next challenge builds a fresh dialog.
            @Override
            public void onErrorResponse(VolleyError error) {
                final String msg = context
                        .getString(R.string.remark_save_failed);
                PrefsUtil.showToast(context, msg);
                callback.onResult(false);
                if (verifyDialog != null) {
                    verifyDialog = null;
                }
            }
        }, params, VerifyBaseTo.class);

        RequestDispatcher.add(context, request);
    }

    /**
     * Builds the action verification from the URL, title, tip and mode in the response and starts
     * it. PayResultListener keeps the original request arguments so the same remark can be resent.
     */
    private void showActionVerifyDialog(VerifyBaseTo rsp, long accountId,
                                        AccountRemarkTO remark, String remarkText, String captcha,
                                        RemarkCallback callback, GtSecondVerifyTO gtSecond) {
        ActionVerifyDialog.Params verifyParams = new ActionVerifyDialog.Params();
        verifyParams.setUrl(rsp.getVerifyUrl());
        verifyParams.setTitle(rsp.getVerifyTitle());
        verifyParams.setTip(rsp.getVerifyTip());
        verifyParams.setMode(rsp.getVerifyMode());
        actionVerifyDialog = new ActionVerifyDialog(fragment.getActivity(),
                verifyParams, new PayResultListener(this, accountId, remark,
                        remarkText, captcha, callback, gtSecond));
        actionVerifyDialog.start();
    }

    /**
     * Full-screen dialog bound at construction to the account at selectedIndex. It registers a
     * display listener and unregisters it in dismiss.
     */
    final class RemarkDialog extends BaseDialog {
        private Activity activity;
        View rootView;
        private TextView titleView;
        private EditText remarkInput;
        private Button confirmButton;
        private DisplayManager.DisplayListener displayListener;
        private DisplayManager displayManager;

        public RemarkDialog(final Activity activity) {
            super(activity, R.style.dialog_theme);
            this.activity = activity;

            rootView = inflater.inflate(R.layout.account_remark_dialog, null);
            setContentView(rootView);
            setCanceledOnTouchOutside(false);

            titleView = (TextView) rootView.findViewById(R.id.remark_title);
            remarkInput = (EditText) rootView.findViewById(R.id.remark_input);
            confirmButton = (Button) rootView.findViewById(R.id.remark_confirm);

            final UserTO account = accounts.get(selectedIndex);
            // The fixed prefix before the id is five characters long, so the accent span runs from
            // 5 to 5 plus the id's digit count. For id 123456 it covers characters 5 to 11.
            SpannableStringBuilder ssb = new SpannableStringBuilder(
                    "请输入账户" + account.getUserId() + "的备注信息，点确定保存");
            int len = String.valueOf(account.getUserId()).length();
            ssb.setSpan(
                    new ForegroundColorSpan(context.getResources()
                            .getColor(R.color.accent)), 5, len + 5,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            titleView.setText(ssb);

            final UserTO user = accounts.get(selectedIndex);
            final long accountId = user.getUserId();
            // When no remark entry exists yet, one is created with the app id and user id and put
            // into the shared map. That gives the save path an object to update, and later row
            // bindings see it.
            AccountRemarkTO r = remarkMap.get(accountId);
            if (r == null) {
                r = new AccountRemarkTO();
                r.setAppId(Long.parseLong(Dorrevik.getAppId()));
                r.setUserId(user.getUserId());
                remarkMap.put(accountId, r);
            }
            remarkInput.setText(r.getRemark());

            remarkInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int end,
                                              int before) {
                }

                // Only shows a warning, once per text change, while the length is 24 or more; it
                // does not shorten the text itself.
                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        int length = remarkInput.getText().length();
                        if (length >= 24) {
                            Toast.makeText(context, "最多输入24个字符", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Text input actions.
            remarkInput
                    .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        // Returning true for DONE consumes that editor action, so saving happens
                        // only through the confirm button.
                        @Override
                        public boolean onEditorAction(TextView v, int actionId,
                                                      KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                return true;
                            }
                            return false;
                        }
                    });

            // Handling soft input automatically popup.
            remarkInput.postDelayed(new Runnable() {
                public void run() {
                    remarkInput.setFocusable(true);
                    remarkInput.setFocusableInTouchMode(true);
                    remarkInput.requestFocus();
                    InputMethodManager inputManager = (InputMethodManager) remarkInput
                            .getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(remarkInput, 0);
                }
            }, 500);

            // Captured so the click saves into the map entry that was found or created above.
            final AccountRemarkTO remarkForSave = r;
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The trimmed text is sent as is; an empty result is submitted too.
                    final String remarkText = remarkInput.getText().toString()
                            .trim();
                    // The progress indicator stays until RemarkCallback runs. Only on success does
                    // the dialog close and the list refresh, so after a failure the typed text
                    // remains for another try.
                    fragment.showProgress("", null, false);
                    submitRemark(accounts.get(selectedIndex).getUserId(),
                            remarkForSave, remarkText, "",
                            new RemarkCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    fragment.hideProgress();
                                    if (success) {
                                        RemarkDialog.this.dismiss();
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }, null);
                }
            });

            // Margins are applied once now, and again from DisplayChangeListener whenever the
            // display changes, for example on rotation.
            adjustForCutout();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                displayListener = new DisplayChangeListener(this);
                displayManager = (DisplayManager) context
                        .getSystemService(Context.DISPLAY_SERVICE);
                displayManager.registerDisplayListener(displayListener, null);
            }
        }

        private void setupFullScreenWindow() {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.dimAmount = 0.5f;
            getWindow().setAttributes(params);
        }

        /**
         * Makes the window full screen with a half dim, and from API 28 lets it draw into
         * short-edge cutouts. It then insets the root view horizontally so the content clears the
         * cutout.
         */
        public void adjustForCutout() {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.dimAmount = 0.5f;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            getWindow().setAttributes(params);

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rootView
                    .getLayoutParams();
            if (lp == null) {
                lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
            } else {
                lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
                lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final DisplayCutout cutout = activity.getWindow()
                        .getDecorView().getRootWindowInsets()
                        .getDisplayCutout();
                int leftMargin = 0, rightMargin = 0;
                if (cutout != null) {
                    Display display = activity.getWindow().getDecorView().getDisplay();
                    int rotation = display.getRotation();
                    int realWidth = PrefsUtil.getRealScreenSize(context).x;
                    int width = PrefsUtil.getScreenWidth(context);
                    int safeInsetLeft = cutout.getSafeInsetLeft();
                    int safeInsetRight = cutout.getSafeInsetRight();
                    int safeInset = Math.max(safeInsetLeft, safeInsetRight);

                    // If the app width is short of the real width by exactly the inset, only the
                    // cutout side is excluded, so the margin goes on that side: right for rotation
                    // 270, left for rotation 90. Otherwise both sides get the inset in landscape.
                    // For example, real width 2340, app width 2250 and inset 90 in rotation 90
                    // give left 90 and right 0.
                    if (realWidth - width == safeInset) {
                        if (rotation == Surface.ROTATION_270) {
                            rightMargin = safeInset;
                        } else if (rotation == Surface.ROTATION_90) {
                            leftMargin = safeInset;
                        }
                    } else {
                        if (rotation == Surface.ROTATION_270
                                || rotation == Surface.ROTATION_90) {
                            leftMargin = safeInset;
                            rightMargin = safeInset;
                        }
                    }
                }
                // In portrait, or with no cutout, both margins are 0, which undoes an inset left
                // from an earlier landscape pass.
                lp.leftMargin = leftMargin;
                lp.rightMargin = rightMargin;
            }
            rootView.setLayoutParams(lp);
        }

        private void registerDisplayListener() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                displayListener = new DisplayChangeListener(this);
                displayManager = (DisplayManager) context
                        .getSystemService(Context.DISPLAY_SERVICE);
                displayManager.registerDisplayListener(displayListener, null);
            }
        }

        private void unregisterDisplayListener() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (displayManager != null && displayListener != null) {
                    displayManager.unregisterDisplayListener(displayListener);
                }
            }
        }

        /**
         * Unregistering after the dismissal stops later display changes from adjusting the views
         * of a closed dialog.
         */
        @Override
        public void dismiss() {
            super.dismiss();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (displayManager != null && displayListener != null) {
                    displayManager.unregisterDisplayListener(displayListener);
                }
            }
        }

        /** Re-applies the cutout margins when the display changes. */
        final class DisplayChangeListener implements
                DisplayManager.DisplayListener {
            final RemarkDialog dialog;

            DisplayChangeListener(RemarkDialog d) {
                dialog = d;
            }

            @Override
            public void onDisplayAdded(int displayId) {
            }

            @Override
            public void onDisplayChanged(int displayId) {
                // Only posts to the root view, so adjustForCutout runs from the view's queue
                // rather than inside the display callback.
                dialog.rootView.post(new DisplayChangeRunnable(this));
            }

            @Override
            public void onDisplayRemoved(int displayId) {
            }

            final class DisplayChangeRunnable implements Runnable {
                final DisplayChangeListener listener;

                DisplayChangeRunnable(DisplayChangeListener l) {
                    listener = l;
                }

                @Override
                public void run() {
                    listener.dialog.adjustForCutout();
                }
            }
        }
    }

    /**
     * One per row view. The child views are set once at inflation, while user, remark and position
     * are rewritten on every bind.
     */
    private final class ViewHolder {
        UserTO user;
        AccountRemarkTO remark;
        TextView nameView;
        TextView idView;
        TextView accountTypeView;
        TextView extraView;
        CheckBox checkBox;
        private CircleRoundImageView avatarView;
        TextView remarkView;
        TextView lastLoginView;

        int position;
    }

    /**
     * Callback when item in account list view in AccountListPopup is clicked.
     */
    static final class ItemClickListener implements AdapterView.OnItemClickListener {
        final AccountListPopup popup;

        ItemClickListener(AccountListPopup p) {
            popup = p;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // getItemAtPosition goes through AccountAdapter.getItem, which gives null out of
            // range, so such taps do nothing.
            UserTO account = (UserTO) parent.getItemAtPosition(position);

            if (account == null) {
                return;
            }

            // The list is dismissed before the listener runs, so onAccountSelected sees the popup
            // already closed.
            popup.fragment.dismissAccountList();
            if (popup.listener != null) {
                popup.listener.onAccountSelected(account);
            }
        }
    }

    static final class MenuCreator implements SwipeMenuCreator {
        final AccountListPopup popup;

        MenuCreator(AccountListPopup p) {
            popup = p;
        }

        /**
         * The order of the items fixes the indexes used in SwipeItemListener: index 0 edits the
         * remark and index 1 deletes. Both items are 50dp wide, as wide as the delete icon, which
         * the menu draws from the item's left edge and centred in its height.
         */
        @Override
        public void create(SwipeMenu menu, int viewType) {
            SwipeMenuItem editItem = new SwipeMenuItem(
                    popup.context);
            editItem.setBackground(R.color.accent);
            editItem.setWidth(dpToPx(popup.context, 50));
            // The line break splits the label onto two lines within the 50dp item.
            editItem.setTitle("编辑\n备注");
            editItem.setTitleSize(12);
            editItem.setWhiteTitle();
            menu.addMenuItem(editItem);
            SwipeMenuItem deleteItem = new SwipeMenuItem(
                    popup.context);
            deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                    0x3F, 0x25)));
            deleteItem.setWidth(dpToPx(popup.context, 50));
            deleteItem.setIcon(R.drawable.ic_delete);
            menu.addMenuItem(deleteItem);
        }
    }

    /**
     * Maps the swipe menu index to an action, using the order in which MenuCreator adds its items.
     */
    static final class SwipeItemListener implements SwipeMenuListView.OnMenuItemClickListener {
        final AccountListPopup popup;

        SwipeItemListener(AccountListPopup p) {
            popup = p;
        }

        @Override
        public boolean onMenuItemClick(SwipeMenuView parent, int position,
                         int index) {
            UserTO item = (UserTO) popup.listView.getItemAtPosition(position);
            if (item == null) {
                return true;
            }

            switch (index) {
                case 0: {
                    EventTracker.onEvent(popup.context, "C015");
                    // Set before showRemarkDialog because RemarkDialog's constructor reads the
                    // account at this index.
                    popup.selectedIndex = position;
                    popup.showRemarkDialog();
                    break;
                }
                case 1: {
                    EventTracker.onEvent(popup.context, "C014");
                    // Passes the tapped menu view so removeWithAnimation can find the row to
                    // animate.
                    popup.removeWithAnimation(item, position, parent);
                    return false;
                }
            }
            return true;
        }
    }

    static final class SwipeStateListener implements SwipeMenuListView.OnSwipeListener {
        final AccountListPopup popup;

        SwipeStateListener(AccountListPopup p) {
            popup = p;
        }

        @Override
        public void onSwipeStart() {
        }

        @Override
        public void onSwipeEnd() {
        }
    }

    /**
     * Holds the account, position and row captured at tap time, so the removal runs only after the
     * slide-out finishes.
     */
    static final class SlideOutAnimationListener implements
            Animation.AnimationListener {
        final AccountListPopup popup;
        final UserTO account;
        final int position;
        final SwipeMenuLayout swipeView;

        SlideOutAnimationListener(AccountListPopup p, UserTO acc,
                                  int pos, SwipeMenuLayout view) {
            popup = p;
            account = acc;
            position = pos;
            swipeView = view;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The account is removed first, then the row's menu is closed so the view, when reused
            // for another account, does not show an open menu.
            popup.removeAccount(account, position);
            swipeView.closeMenu();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    static final class DialogDismissListener implements DialogInterface.OnDismissListener {
        final AccountListPopup popup;

        DialogDismissListener(AccountListPopup p) {
            popup = p;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Clearing the reference tells showRemarkDialog that no remark dialog is open.
            popup.remarkDialog = null;
        }
    }

    /**
     * Handles the response of the remark edit request, which is parsed into a
     * VerifyBaseTo object so the result code can be checked directly.
     */
    static final class RemarkResponseListener implements Response.Listener<VerifyBaseTo> {
        /**
         * These fields copy the request arguments and are reused when a verification step resends
         * the remark.
         */
        final long accountId;
        final AccountRemarkTO remark;
        final String remarkText;
        final String captcha;
        final RemarkCallback callback;
        final GtSecondVerifyTO gtSecond;
        final AccountListPopup popup;

        RemarkResponseListener(AccountListPopup p, long accId,
                               AccountRemarkTO rem, String remarkText, String captcha, RemarkCallback cb,
                               GtSecondVerifyTO gt) {
            popup = p;
            accountId = accId;
            remark = rem;
            this.remarkText = remarkText;
            this.captcha = captcha;
            callback = cb;
            gtSecond = gt;
        }

        @Override
        public void onResponse(VerifyBaseTo rsp) {
            // Chooses a branch by code. 2056 starts action verification; 2001 opens a captcha
            // dialog, or GeetestHelper when the verify type is 2; 2000 is handled as saved; any
            // other code, or a null response, is handled as failed. The verification branches do
            // not call the callback, which is called later from the response to the resent
            // request.
            if (rsp != null && rsp.getCode() == 2056L) {
                popup.showActionVerifyDialog(rsp, accountId, remark, remarkText,
                        captcha, callback, gtSecond);
            } else if (rsp != null
                    && rsp.getCode() == 2001L) {
                if (rsp.getVerifyType() == 2) // 二次验证
                {
                    final GtVerifyTO gt = rsp.getGtVerify();
                    new GeetestHelper(popup.fragment);
                    GeetestHelper.startVerify(popup.fragment.getActivity(),
                            gt.getGt(), gt.getChallenge(),
                            (gt.getNewCaptcha() == 1),
                            new GtVerifyCallback(this));
                    return;
                }
                // An existing dialog is updated with the new challenge instead of showing a second
                // one. Its listener is set again each time so it carries this response's
                // arguments.
                if (popup.verifyDialog != null) {
                    popup.verifyDialog.update(rsp);
                } else {
                    popup.verifyDialog = new VerifyDialog(popup.fragment
                            .getActivity(), R.style.dialog_theme,
                            rsp);
                }

                popup.verifyDialog.setOnVerifyListener(new CaptchaCallback(
                        this));
                popup.fragment.showDialog(popup.verifyDialog,
                        VerifyDialog.class.getName(),
                        null);
            } else if (rsp != null
                    && rsp.getCode() == 2000L) {
                // Remark is successfully saved on remote server.
                final String msg = popup.context
                        .getString(R.string.remark_save_success);
                callback.onResult(true);
                PrefsUtil.showToast(popup.context, msg);
                // Writes the new text into the shared map entry, so the refresh below shows the
                // new remark.
                remark.setRemark(remarkText);
                if (popup.adapter != null) {
                    popup.adapter.notifyDataSetChanged();
                }
                if (popup.verifyDialog != null) {
                    if (popup.verifyDialog.isShowing()) {
                        popup.verifyDialog.dismiss();
                    }
                    popup.verifyDialog = null;
                }
            } else {
                // Saving failed or the response is missing.
                String msg = popup.context.getString(R.string.remark_save_failed);
                // With no response at all, the toast gets null text instead of the failure
                // message.
                if (rsp == null) {
                    msg = null;
                }
                callback.onResult(false);
                PrefsUtil.showToast(popup.fragment.getActivity(), msg);
                if (popup.verifyDialog != null) {
                    if (popup.verifyDialog.isShowing()) {
                        popup.verifyDialog.dismiss();
                    }
                    popup.verifyDialog = null;
                }
            }
        }

        private void handleVerifyResponse(VerifyBaseTo rsp) {
            if (rsp != null && rsp.getCode() == 2056L) {
                popup.showActionVerifyDialog(rsp, accountId, remark, remarkText,
                        captcha, callback, gtSecond);
            } else if (rsp != null
                    && rsp.getCode() == 2001L) {
                if (rsp.getVerifyType() == 2) // 二次验证
                {
                    final GtVerifyTO gt = rsp.getGtVerify();
                    new GeetestHelper(popup.fragment);
                    GeetestHelper.startVerify(popup.fragment.getActivity(),
                            gt.getGt(), gt.getChallenge(),
                            (gt.getNewCaptcha() == 1),
                            new GtVerifyCallback(this));
                    return;
                }
                if (popup.verifyDialog != null) {
                    popup.verifyDialog.update(rsp);
                } else {
                    popup.verifyDialog = new VerifyDialog(popup.fragment
                            .getActivity(), R.style.dialog_theme,
                            rsp);
                }
                popup.verifyDialog.setOnVerifyListener(new CaptchaCallback(
                        this));
                popup.fragment.showDialog(popup.verifyDialog,
                        VerifyDialog.class.getName(),
                        null);
            } else if (rsp != null
                    && rsp.getCode() == 2000L) {
                // Remark is successfully saved on remote server.
                final String msg = popup.context
                        .getString(R.string.remark_save_success);
                callback.onResult(true);
                PrefsUtil.showToast(popup.context, msg);
                remark.setRemark(remarkText);
                if (popup.adapter != null) {
                    popup.adapter.notifyDataSetChanged();
                }
                if (popup.verifyDialog != null) {
                    if (popup.verifyDialog.isShowing()) {
                        popup.verifyDialog.dismiss();
                    }
                    popup.verifyDialog = null;
                }
            } else {
                // Saving failed or the response is missing.
                String msg = popup.context.getString(R.string.remark_save_failed);
                if (rsp == null) {
                    msg = null;
                }
                callback.onResult(false);
                PrefsUtil.showToast(popup.fragment.getActivity(), msg);
                if (popup.verifyDialog != null) {
                    if (popup.verifyDialog.isShowing()) {
                        popup.verifyDialog.dismiss();
                    }
                    popup.verifyDialog = null;
                }
            }
        }

        static final class CaptchaCallback implements
                VerifyView.OnVerifyListener {
            final RemarkResponseListener listener;

            CaptchaCallback(RemarkResponseListener l) {
                listener = l;
            }

            /**
             * Resends with the entered captcha and null second-check data, after closing the
             * captcha dialog if it is showing.
             */
            @Override
            public void onVerified(String captcha) {
                if (listener.popup.verifyDialog != null
                        && listener.popup.verifyDialog.isShowing()) {
                    listener.popup.verifyDialog.dismiss();
                }
                listener.popup.submitRemark(listener.accountId,
                        listener.remark, listener.remarkText, captcha,
                        listener.callback, null);
            }
        }

        static final class GtVerifyCallback implements
                GeetestHelper.Callback {
            final RemarkResponseListener listener;

            GtVerifyCallback(RemarkResponseListener l) {
                listener = l;
            }

            @Override
            public void onError(int code) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onSuccess(String challenge, String validate,
                                  String seccode) {
                // Packs the three results and runs the resend on the activity's UI thread; the
                // captcha is null on this path.
                final GtSecondVerifyTO second = new GtSecondVerifyTO();
                second.setChallenge(challenge);
                second.setValidate(validate);
                second.setSeccode(seccode);
                listener.popup.fragment.getActivity().runOnUiThread(
                        new GtVerifyRunnable(this, second));
            }

            static final class GtVerifyRunnable implements Runnable {
                final GtVerifyCallback callback;
                final GtSecondVerifyTO gtSecond;

                GtVerifyRunnable(GtVerifyCallback cb,
                                 GtSecondVerifyTO second) {
                    callback = cb;
                    gtSecond = second;
                }

                @Override
                public void run() {
                    callback.listener.popup.submitRemark(
                            callback.listener.accountId,
                            callback.listener.remark,
                            callback.listener.remarkText, null,
                            callback.listener.callback, gtSecond);
                }
            }
        }
    }

    /**
     * Receives the action verification result, together with the original request arguments needed
     * to resend the remark.
     */
    static final class PayResultListener implements ActionVerifyDialog.Callback {
        final AccountListPopup popup;
        final long accountId;
        final AccountRemarkTO remark;
        final String remarkText;
        final String captcha;
        final RemarkCallback callback;
        final GtSecondVerifyTO gtSecond;

        PayResultListener(AccountListPopup p, long accId,
                          AccountRemarkTO rem, String t, String captcha, RemarkCallback cb,
                          GtSecondVerifyTO gt) {
            popup = p;
            accountId = accId;
            remark = rem;
            remarkText = t;
            this.captcha = captcha;
            callback = cb;
            gtSecond = gt;
        }

        @Override
        public void onResult(int resultCode, ActionVerifyDialog.Result bean) {
            String actionId = "";
            String params = "";
            // Only result 200 resends the remark, now with the returned action id and params; any
            // other result shows the fragment's current page again.
            if (resultCode == 200) {
                actionId = bean.getActionId();
                params = bean.getParams();

                popup.submitRemarkRequest(accountId, remark,
                        remarkText, captcha, callback, gtSecond, actionId,
                        params);
                return;
            }

            popup.fragment
                    .showPage(popup.fragment.currentPage);
        }
    }
}
