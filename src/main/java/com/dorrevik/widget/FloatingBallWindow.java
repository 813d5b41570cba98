/*
 * Shows a hide area anchored to the bottom of the screen as an application panel window, and
 * reports whether a drag ended inside it. show builds fresh layout params, inflates the area from
 * the plugin context, computes the rectangle that counts as pressed, and adds the view.
 * handleTouch then switches the pressed look as points enter or leave that rectangle. hide removes
 * the view and calls the listener only if the area was pressed at that moment. The window
 * parameters sit in a static field, so every instance shares and replaces the same object.
 */
package com.dorrevik.widget;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevik.impl.ContextHelper;
import com.dorrevik.impl.PluginContextWrapper;
import com.dorrevik.util.PrefsUtil;
import com.dorrevik.util.R;

/**
 * 底部隐藏区域窗口，触摸点落入区域时显示按下状态
 *
 */
public final class FloatingBallWindow {

  /**
   * Static, so it holds whatever the instance that last ran show or createWindow built.
   */
  private static WindowManager.LayoutParams layoutParams = null;
  
  private WindowManager windowManager;
  private Activity activity;
  private Context appContext;
  private View rootView;
  private ImageView iconView;
  private TextView labelView;

  private OnHideListener hideListener;
  public boolean shown = false;

  private RectF touchArea;
  private boolean pressed = false;
  /**
   * Public 2dp value; the window code uses its own local 50dp margin, not this field.
   */
  public int margin;
  public FloatingBallWindow(Activity activity, OnHideListener listener) {
    this.activity = activity;
    this.appContext = activity;
    
    
    hideListener = listener;
    margin= PrefsUtil.dpToPx(this.appContext, 2);
    // The plugin context supplies the inflater and the colours, appContext supplies sizes and
    // orientation, and the activity supplies the window service.
    pluginContext = ContextHelper.getPluginContext(appContext);
    
  }

  private void createWindow() {
    layoutParams = new WindowManager.LayoutParams();
    windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

    layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
    // Not focusable and not touch-modal, so key input stays with the activity and touches outside
    // the panel reach the windows behind it.
    layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    layoutParams.format = PixelFormat.RGBA_8888;
    int popWidth;
    int orientation = appContext.getResources().getConfiguration().orientation;

    // Landscape gets a wider target, 320dp against 200dp in portrait.
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      popWidth=320;
    } else {
      popWidth=200;
    }
    int width = PrefsUtil.dpToPx(appContext, popWidth);
    int height = PrefsUtil.dpToPx(appContext, 130);
    int margin = PrefsUtil.dpToPx(appContext, 50);

    // ====== START: fix the layout for notch screen =========
    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
    layoutParams.height=PrefsUtil.dpToPx(appContext, 180);

    if (hasNotch(appContext)) {
      layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
    // ======= END ======
    layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

    rootView = PluginContextWrapper.getLayoutInflater(pluginContext).inflate(R.layout.float_hide_area, null);
    iconView = (ImageView) rootView.findViewById(R.id.hide_area_icon);
    labelView = (TextView) rootView.findViewById(R.id.hide_area_label);

    float w;
    float h;
    if (touchBounds != null) {
      w = touchBounds.width();
      h = touchBounds.height();
    } else {
      w = PrefsUtil.getScreenWidth(appContext);
      h = PrefsUtil.getScreenHeight(appContext);
    }
    touchArea = new RectF(w / 2 - width / 2f, h - height - margin, w / 2 + width / 2f, h);
    pressed = false;
    iconView.setImageResource(R.drawable.hide_area_normal);
    labelView.setTextColor(pluginContext.getResources().getColor(R.color.text_normal));
  }

  private Context pluginContext;
  private Rect touchBounds = null;

  /**
   * 判断是否刘海屏
   */
  private boolean hasNotch(Context context) {
    // Only Android P or later can return true. With an activity it checks whether the activity's
    // window already uses short-edge cutout mode. Without one it reads the host application's
    // android.notch_support meta-data, and it returns false when that entry is absent or the
    // lookup throws.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      if (activity != null) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // 刘海屏全屏显示FLAG
        return lp.layoutInDisplayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      } else {
        // 读取宿主应用的刘海屏配置
        Context c = ContextHelper.getHostContext(context);
        try {
          ApplicationInfo ai = c.getPackageManager().getApplicationInfo(c.getPackageName(),
                  PackageManager.GET_META_DATA);
          if (ai.metaData != null) {
            return ai.metaData.getBoolean("android.notch_support", false);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return false;
  }
  
  /**
   * 隐藏窗口，若处于按下状态则回调
   */
  public void hide() {
    // A second call does nothing while not shown. touchBounds is cleared here, so setTouchBounds
    // must be called again before the next show if it is needed.
    if (shown) {
      shown = false;
      windowManager.removeView(rootView);
      // Only a pressed area fires the callback, so a drag that ended outside the area just removes
      // the window.
      if (pressed && hideListener != null) {
        hideListener.onHidden();
      }
      touchBounds = null;
    }
  }

  public void show() {
    if (!shown) {
        shown = true;
        // Everything is rebuilt on each show, so the size follows the current orientation and a
        // new view replaces the one hide removed.
        layoutParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
      layoutParams.format = PixelFormat.RGBA_8888;
      int popWidth;
      int orientation = appContext.getResources().getConfiguration().orientation;

      if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        popWidth = 320;
      } else {
        popWidth = 200;
      }
      int width = PrefsUtil.dpToPx(appContext, popWidth);
      int height = PrefsUtil.dpToPx(appContext, 130);
      int margin = PrefsUtil.dpToPx(appContext, 50);

      // ====== START: fix the layout for notch screen =========
      layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
      layoutParams.height = PrefsUtil.dpToPx(appContext, 180);
      // The panel uses short-edge cutout mode only when hasNotch reports it, so it can extend into
      // the cutout along with the host.
      if (hasNotch(appContext)) {
        layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      }
      // ======= END ======

      layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

        rootView = PluginContextWrapper.getLayoutInflater(pluginContext).inflate(R.layout.float_hide_area, null);
        iconView = (ImageView) rootView.findViewById(R.id.hide_area_icon);
        labelView = (TextView) rootView.findViewById(R.id.hide_area_label);

        float w;
        float h;
        // Only the width and height of touchBounds are used; without bounds the screen size is
        // taken.
        if (touchBounds != null) {
            w = touchBounds.width();
            h = touchBounds.height();
        } else {
            w = PrefsUtil.getScreenWidth(appContext);
            h = PrefsUtil.getScreenHeight(appContext);
        }
        // The rectangle is centred horizontally and runs from height plus margin above the bottom
        // edge down to that edge. With w 1080, h 1920, width 400, height 260 and margin 100
        // pixels, it spans left 340, top 1560, right 740, bottom 1920.
        touchArea = new RectF(w / 2 - width / 2f, h - height - margin, w / 2 + width / 2f, h);
        // Each show starts unpressed, so a pressed state left over from an earlier drag never
        // carries into a new one.
        pressed = false;
        iconView.setImageResource(R.drawable.hide_area_normal);
        labelView.setTextColor(pluginContext.getResources().getColor(R.color.text_normal));

        windowManager.addView(rootView, layoutParams);
    }
  }

  /**
   * Read at the next show; null falls back to the screen size.
   */
  public void setTouchBounds(Rect bounds) {
    touchBounds = bounds;
  }
  
  
  /**
   * 触摸事件处理
   */
  public void handleTouch(float x, float y) {
    // Points are ignored while hidden, and touchArea is only built by show.
    if (shown) {
        if (touchArea.contains(x, y)) {
            setPressed(true);
      } else {
            setPressed(false);
      }
    }
  }

  /**
   * @param visible whether to be visible
   */
  private void setRootVisible(boolean visible) {
    // GONE also drops the area from layout, unlike INVISIBLE.
    if (visible) {
      rootView.setVisibility(View.VISIBLE);
    } else {
      rootView.setVisibility(View.GONE);
    }
  }

  /**
   * design用作点击状态
   * @param targetPressed whether to be pressed
   */
  private void setPressed(boolean targetPressed) {
    // avoid switching UI
    if (pressed == targetPressed) {
      return;
    }
    // The icon and the label colour always switch together, and hide reads this flag to decide on
    // the callback.
    pressed = targetPressed;
    if (targetPressed) {
      iconView.setImageResource(R.drawable.hide_area_pressed);
      labelView.setTextColor(pluginContext.getResources().getColor(R.color.text_pressed));
    } else {
      iconView.setImageResource(R.drawable.hide_area_normal);
      labelView.setTextColor(pluginContext.getResources().getColor(R.color.text_normal));
    }
  }

  
  /**
   * 隐藏后的回调接口
   */
  public static interface OnHideListener {
    public void onHidden();
  }
}
