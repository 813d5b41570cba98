/*
 * Builds a drop-down menu for a WebView, with entries that depend on the page's current URL, and
 * acts on the chosen entry. The constructor fills popupMenus with a refresh entry and, as the URL
 * allows, an open-in-browser entry and an open-in-app entry. It then inflates the menu at
 * MENU_WIDTH and binds a MenuAdapter and a click handler. Both the adapter and the handler check
 * floatMenus: while it is empty they show and run the built-in entries by type, and otherwise they
 * show its items and a click loads the item's URL. setupList and buildMenus repeat the
 * constructor's list binding and menu building.
 */
package com.dorrevik.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dorrevik.data.to.FloatMenuItemTO;
import com.dorrevik.data.to.PopupWindowMenuTo;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.util.AppUtil;
import com.dorrevik.util.PrefsUtil;
import com.dorrevik.util.ImageUtil;
import com.dorrevik.util.R;
import com.dorrevik.util.EventTracker;

import java.util.ArrayList;
import java.util.List;

public final class WebMenuView extends FrameLayout {

    /**
     * Built-in entries; the click handler dispatches on each entry's type.
     */
    List<PopupWindowMenuTo> popupMenus = new ArrayList<>();
    /**
     * When non-empty, these items replace the built-in entries in both the adapter and the click
     * handler.
     */
    List<FloatMenuItemTO> floatMenus = new ArrayList<>();
    WebView webView;
    FloatMenuPopup.MenuListener listener;
    Context context;
    private ListView listView;
    private int[] iconResIds;
    /**
     * Static, so every instance shares the list most recently read from the database.
     */
    private static List<FloatMenuItemTO> cachedFloatItems;
    private final String ngsdkHost = "ngsdk.vendor.example";
    private final String paysHost = "paysrv.vendor.example";
    private final String domain = "vendor.example";
    /**
     * These are constant variables, which lets the click handlers use them as case labels; making
     * them non-final would break those switches.
     */
    private final int typeRefresh = 0, typeBrowser = 1, typeInApp = 2;
    private View menuView;
    /**
     * Width in dp; the constructor sizes the menu with it.
     */
    public static final int MENU_WIDTH = 180;

    public WebMenuView(Context context, WebView webView) {
        super(context, null);
        this.webView = webView;
        this.context = context;
        iconResIds = new int[]{R.drawable.web_menu_home, R.drawable.web_menu_back, R.drawable.web_menu_forward, R.drawable.web_menu_refresh, R.drawable.web_menu_browser};
        PopupWindowMenuTo refreshMenu;
        PopupWindowMenuTo browserMenu;
        PopupWindowMenuTo appMenu;

        refreshMenu = new PopupWindowMenuTo();
        refreshMenu.setType(typeRefresh);
        refreshMenu.setName("刷新");
        refreshMenu.setIconResId(R.drawable.web_menu_refresh);

        browserMenu = new PopupWindowMenuTo();
        browserMenu.setType(typeBrowser);
        browserMenu.setName("在浏览器中打开");
        browserMenu.setIconResId(R.drawable.web_menu_open_browser);

        appMenu = new PopupWindowMenuTo();
        appMenu.setType(typeInApp);
        // Only the app entry's label depends on whether the alternate app is installed; its type
        // and icon stay the same.
        if (AppUtil.isAlternateAppInstalled(context)) {
            appMenu.setName("手游谷APP中查看");
        } else {
            appMenu.setName("示例APP中查看");
        }
        appMenu.setIconResId(R.drawable.web_menu_open_app);

        popupMenus.add(refreshMenu);
        String currentUrl = this.webView.getUrl();
        // Refresh is always added. Both service hosts contain the domain string, so a page on
        // either one gets refresh and app (2 entries). Any other page on the domain gets all 3,
        // and a page elsewhere gets refresh and browser.
        if (!(currentUrl.contains(ngsdkHost) || currentUrl.contains(paysHost))) {
            popupMenus.add(browserMenu);
        }
        if (currentUrl.contains(domain)) {
            popupMenus.add(appMenu);
        }

        menuView = LayoutInflater.from(this.context).inflate(R.layout.web_menu, null, false);
        int width=PrefsUtil.dpToPx(context, MENU_WIDTH);
        // The width is fixed, and the height wraps the list.
        addView(menuView, new FrameLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT));

        cachedFloatItems = DatabaseUtil.getInstance(this.context).getFloatMenuItems(1);
        listView = menuView.findViewById(R.id.web_menu_list);
        listView.setAdapter(new MenuAdapter());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // This must match MenuAdapter's choice of list, since position indexes whichever
                // list is shown.
                if (floatMenus.size() == 0) {
                    if (listener != null) {
                        // For every built-in entry the listener is told before the action runs.
                        listener.onAction();
                    }
                    switch (popupMenus.get(position).getType()) {
                        case typeRefresh:
                            WebMenuView.this.webView.reload();
                            EventTracker.onEvent(WebMenuView.this.context, "B005-1");
                            break;
                        case typeBrowser:
                            //在浏览器打开
                            Uri uri = Uri.parse(WebMenuView.this.webView.getUrl());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // NEW_TASK lets the view start an activity even when its context is
                            // not an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            WebMenuView.this.context.startActivity(intent);
                            EventTracker.onEvent(WebMenuView.this.context, "B005-2");
                            break;
                        case typeInApp:
                            //在APP中打开
                            String currentUrl = WebMenuView.this.webView.getUrl();
                            // Takes the URL at click time, which can differ from the URL that
                            // decided the entries.
                            AppUtil.openUrlInApp(getContext(), currentUrl);
                            EventTracker.onEvent(WebMenuView.this.context, "B005-3");
                            break;
                        default:
                            break;
                    }
                } else {
                    WebMenuView.this.webView.loadUrl(floatMenus.get(position).getUrl());
                }
            }
        });


    }

    private void resetIcons() {
        // Rebuilds the same five icons in the same order; IconAdapter counts on index 4 being the
        // browser icon.
        iconResIds = new int[]{R.drawable.web_menu_home, R.drawable.web_menu_back, R.drawable.web_menu_forward, R.drawable.web_menu_refresh, R.drawable.web_menu_browser};
    }

    private void setupList() {
        // Same binding as the constructor: a new adapter and click handler replace the old ones.
        cachedFloatItems = DatabaseUtil.getInstance(context).getFloatMenuItems(1);
        listView = menuView.findViewById(R.id.web_menu_list);
        listView.setAdapter(new MenuAdapter());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                if (floatMenus.size() == 0) {
                    if (listener != null) {
                        listener.onAction();
                    }
                    switch (popupMenus.get(position).getType()) {
                        case typeRefresh:
                            WebMenuView.this.webView.reload();
                            EventTracker.onEvent(WebMenuView.this.context, "B005-1");
                            break;
                        case typeBrowser:
                            //在浏览器打开
                            Uri uri = Uri.parse(WebMenuView.this.webView.getUrl());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            WebMenuView.this.context.startActivity(intent);
                            EventTracker.onEvent(WebMenuView.this.context, "B005-2");
                            break;
                        case typeInApp:
                            //在APP中打开
                            String currentUrl = WebMenuView.this.webView.getUrl();
                            AppUtil.openUrlInApp(getContext(), currentUrl);
                            EventTracker.onEvent(WebMenuView.this.context, "B005-3");
                            break;
                        default:
                            break;
                    }
                } else {
                    WebMenuView.this.webView.loadUrl(floatMenus.get(position).getUrl());
                }
            }
        });

    }


    /**
     * Appends the three possible entries under the same URL rules as the constructor. Existing
     * entries are kept, so running it on a filled list repeats them.
     */
    private void buildMenus() {


        PopupWindowMenuTo refreshMenu;
        PopupWindowMenuTo browserMenu;
        PopupWindowMenuTo appMenu;

        refreshMenu = new PopupWindowMenuTo();
        refreshMenu.setType(typeRefresh);
        refreshMenu.setName("刷新");
        refreshMenu.setIconResId(R.drawable.web_menu_refresh);

        browserMenu = new PopupWindowMenuTo();
        browserMenu.setType(typeBrowser);
        browserMenu.setName("在浏览器中打开");
        browserMenu.setIconResId(R.drawable.web_menu_open_browser);

        appMenu = new PopupWindowMenuTo();
        appMenu.setType(typeInApp);
        if (AppUtil.isAlternateAppInstalled(context)) {
            appMenu.setName("手游谷APP中查看");
        } else {
            appMenu.setName("示例APP中查看");
        }
        appMenu.setIconResId(R.drawable.web_menu_open_app);

        popupMenus.add(refreshMenu);
        String currentUrl = webView.getUrl();
        if (!(currentUrl.contains(ngsdkHost) || currentUrl.contains(paysHost))) {
            popupMenus.add(browserMenu);
        }
        if (currentUrl.contains(domain)) {
            popupMenus.add(appMenu);
        }
    }

    public final void setListener(FloatMenuPopup.MenuListener l) {
        listener = l;
    }


    final class IconAdapter extends BaseAdapter {

        private IconAdapter() {
        }

        @Override
        public int getCount() {
            return iconResIds.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Reuses a recycled row when one is passed in, so only the icon and the visibility are
            // set here.
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(
                        R.layout.web_menu_icon_item, null);
            } else {
                view = convertView;
            }
            ImageView iv = view.findViewById(R.id.web_menu_icon);
            iv.setImageResource(iconResIds[position]);
            String currentUrl = webView.getUrl();
            // On either service host the fifth icon, the browser icon, is hidden.
            if (currentUrl.contains(ngsdkHost) || currentUrl.contains(paysHost)) {
                if (position == 4) {
                    view.setVisibility(View.GONE);
                }
            }
            return view;
        }
    }

    final class MenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count follows the same choice as getView and the click handler: built-in entries
            // while floatMenus is empty.
            if (floatMenus.size() == 0) {
                return popupMenus.size();
            } else {
                return floatMenus.size();
            }

        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            View view = LayoutInflater.from(context).inflate(
                    R.layout.web_menu_list_item, null);
            NetworkImageView iv = view.findViewById(R.id.web_menu_item_icon);
            TextView tv = view.findViewById(R.id.web_menu_item_text);
            if (floatMenus.size() == 0) {
                PopupWindowMenuTo menuItem = popupMenus.get(position);
                // Built-in entries show their local icon as the network image view's default
                // image.
                iv.setDefaultImageResId(menuItem.getIconResId());
                tv.setText(menuItem.getName());
            } else {
                // A position past the end of floatMenus keeps the blank inflated row.
                if (position < floatMenus.size()) {
                    ImageUtil.loadImage(context, iv, floatMenus.get(position).getIconUrl(), R.drawable.menu_item_default, true);
                    tv.setText(floatMenus.get(position).getName());
                }
            }

            return view;
        }
    }

}
