/*
 * Wraps a WebMenuView, built around the given WebView, in a focusable popup window. The window has
 * a fixed dp width, the content's height and a fully transparent background. A listener set on the
 * popup is stored and also handed to the menu view, and the menu item list is kept as given.
 * updateDimBackground can darken the screen behind the popup by changing its window's layout
 * parameters.
 */
package com.dorrevik.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.dorrevik.data.to.FloatMenuItemTO;
import com.dorrevik.util.PrefsUtil;

import java.util.List;

public final class FloatMenuPopup extends PopupWindow {

    /**
     * Width in dp; the constructor sizes the popup with it.
     */
    public static final int POPUP_WIDTH_DP = 185;

    private MenuListener listener;

    private WebMenuView menuView;

    private List<FloatMenuItemTO> menuItems;

    public FloatMenuPopup(Context context, WebView webView, List<FloatMenuItemTO> menuItems) {
        super(context);
        menuView = new WebMenuView(context, webView);
        this.menuItems = menuItems;
        setContentView(menuView);
        setFocusable(true);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(PrefsUtil.dpToPx(context, POPUP_WIDTH_DP));
        setBackgroundDrawable(new ColorDrawable(0));
    }

    private MenuListener getListener() {
        return listener;
    }

    /**
     * Also forwards the listener to menuView, so the popup and its content view hold the same
     * listener.
     */
    public void setListener(MenuListener listener) {
        this.listener = listener;
        this.menuView.setListener(listener);
    }

    /**
     * Expects the popup to be showing. Only then is the content's root view attached to a window
     * and carrying WindowManager.LayoutParams for the cast and for updateViewLayout to act on.
     */
    private void updateDimBackground() {
        View v = getContentView();
        View container = v.getRootView();
        // 设置FLAG_DIM_BEHIND来达到背景变暗的效果，dimAmount就是dim的百分比率
        WindowManager wm = (WindowManager) v.getContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
        p.dimAmount = 0.6f;// 0f为全透明; 1f为全黑
        p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        wm.updateViewLayout(container, p);
    }

    public interface MenuListener {

        void onAction();
    }

}
