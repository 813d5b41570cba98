package com.dorrevik.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.dorrevik.data.to.AccountRemarkTO;
import com.dorrevik.data.to.UserTO;
import com.dorrevik.util.PrefsUtil;
import com.dorrevik.widget.AccountListPopup;

import java.util.HashMap;

/**
 * The login screen: it shows one page at a time (the login form first), the progress and dialogs
 * of its flows, and the account list.
 */
public class LoginFragment extends Fragment {
    public static boolean isDarkTheme;
    public static boolean altSkin;
    /** Account remarks by user id, shared with the account list. */
    public static HashMap<Long, AccountRemarkTO> remarkCache = new HashMap<>();

    public Page loginPage;
    public Page currentPage;
    PopupWindow accountList;
    private FrameLayout container;
    private ProgressDialog progress;
    private final HashMap<String, Dialog> dialogs = new HashMap<>();

    /** A page of the login screen; reset() clears the text its fields hold. */
    public static class Page extends LinearLayout {
        public Page(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        public void reset() {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof EditText) {
                    ((EditText) getChildAt(i)).setText("");
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        container = new FrameLayout(getActivity());
        loginPage = new Page(getActivity());
        EditText account = new EditText(getActivity());
        EditText password = new EditText(getActivity());
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        loginPage.addView(account);
        loginPage.addView(password);
        showPage(loginPage);
        return container;
    }

    public void showPage(Page page) {
        hideProgress();
        container.removeAllViews();
        container.addView(page);
        currentPage = page;
    }

    public void showProgress(String msg, DialogInterface.OnCancelListener onCancel, boolean cancelable) {
        hideProgress();
        progress = ProgressDialog.show(getActivity(), null, msg, true, cancelable, onCancel);
    }

    public void hideProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /** Shows the dialog under its tag; another dialog still showing under that tag is closed. */
    public void showDialog(Dialog dialog, String tag, DialogInterface.OnCancelListener onCancel) {
        Dialog previous = dialogs.put(tag, dialog);
        if (previous != null && previous != dialog && previous.isShowing()) {
            previous.dismiss();
        }
        if (onCancel != null) {
            dialog.setOnCancelListener(onCancel);
        }
        dialog.show();
    }

    /** Shows the saved accounts over the login screen; dismissAccountList closes them. */
    public AccountListPopup showAccountList(boolean switchHeader, AccountListPopup.AccountListener listener) {
        dismissAccountList();
        AccountListPopup popup = new AccountListPopup(this, getActivity(), switchHeader, listener);
        popup.showAtLocation(container, Gravity.CENTER, 0, 0);
        accountList = popup;
        return popup;
    }

    public void dismissAccountList() {
        if (accountList != null) {
            accountList.dismiss();
            accountList = null;
        }
    }

    /** The user is now the current user, and the login screen closes. */
    public void onActivated(UserTO user, boolean fromLogin) {
        PrefsUtil.putObject(getActivity(), PrefsUtil.KEY_CURRENT_USER, user);
        exit();
    }

    /** The login screen leaves its activity. */
    public void exit() {
        hideProgress();
        dismissAccountList();
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
