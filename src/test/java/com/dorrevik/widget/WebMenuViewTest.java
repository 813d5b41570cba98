/*
 * Robolectric tests for the floating web menu. They check which entries it lists for a page URL
 * and what each tap does. The menu helper builds a fresh WebView that loads the URL and a
 * FloatMenuPopup over it, and keeps both in fields so a test can then inspect the WebView's
 * reloads or set the popup's listener. Whether the alternate app is installed is faked through the
 * shadow package manager.
 */
package com.dorrevik.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevik.util.AppUtil;
import com.dorrevik.util.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebMenuViewTest {
    /**
     * Intents started through this application context are recorded on its shadow, which is where
     * the tap tests read them back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private WebView web;
    private FloatMenuPopup popup;

    private ListView menu(String url) {
        web = new WebView(app);
        web.loadUrl(url);
        // The entries are derived from the URL the WebView has loaded, so each call must load its
        // URL before the popup is built.
        popup = new FloatMenuPopup(app, web, new ArrayList<>());
        return popup.getContentView().findViewById(R.id.web_menu_list);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.web_menu_item_text)).getText().toString());
        }
        return names;
    }

    @Test
    public void entriesFollowTheUrl() {
        // An ordinary site gets refresh and open-in-browser. The payment host gets refresh and an
        // in-app entry, with no browser entry.
        assertEquals(List.of("刷新", "在浏览器中打开"), names(menu("https://example.org/news")));
        assertEquals(List.of("刷新", "示例APP中查看"), names(menu("https://paysrv.vendor.example/pay")));
        // Registering the package makes the alternate app count as installed. Only then does the
        // main host get the third, in-app entry.
        shadowOf(app.getPackageManager()).addPackage(AppUtil.ALTERNATE_APP_PACKAGE);
        ListView list = menu("https://www.vendor.example/news");
        assertEquals(List.of("刷新", "在浏览器中打开", "手游谷APP中查看"), names(list));
        // The row keeps its entry's icon once laid out.
        View row = list.getAdapter().getView(0, null, list);
        // Measuring exactly at 400 by 100 and laying out the row checks that its icon survives
        // layout, not just binding.
        row.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 400, 100);
        ImageView icon = row.findViewById(R.id.web_menu_item_icon);
        // getCreatedFromResId shows that the first row's drawable was inflated from the refresh
        // icon resource.
        assertEquals(R.drawable.web_menu_refresh, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void eachTapDoesItsAction() {
        shadowOf(app.getPackageManager()).addPackage(AppUtil.ALTERNATE_APP_PACKAGE);
        String url = "https://www.vendor.example/news";
        ListView list = menu(url);
        int[] actions = {0};
        popup.setListener(() -> actions[0]++);
        // Earlier log lines are dropped so that only the three taps' tracking events are counted.
        ShadowLog.clear();

        // Each performItemClick passes a null view with the position as id. Row 0 reloads the
        // WebView exactly once.
        list.performItemClick(null, 0, 0);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        list.performItemClick(null, 1, 1);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
        // The browser intent names no package, so the system picks the handler. The in-app intent
        // is aimed at the alternate package.
        assertNull(browser.getPackage());
        list.performItemClick(null, 2, 2);
        Intent inApp = shadowOf(app).getNextStartedActivity();
        assertEquals(url, inApp.getDataString());
        assertEquals(AppUtil.ALTERNATE_APP_PACKAGE, inApp.getPackage());

        // The popup's listener runs once per tap, and each tap logs one EventTracker event whose
        // suffix follows its row order.
        assertEquals(3, actions[0]);
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventTracker")) {
            events.add(item.msg);
        }
        assertEquals(List.of("B005-1", "B005-2", "B005-3"), events);
    }
}
