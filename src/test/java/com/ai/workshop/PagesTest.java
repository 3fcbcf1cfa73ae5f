/*
 * Checks the screens after the splash under Robolectric. These are the guide's hand-off to login,
 * the login page's native alert, and the tab frame built from its tab list. They also cover the
 * Cordova tab page's alert, downloads, refresh and back key, and how plugin and picker results
 * come back to the page as a javascript call. The shared JsResult records into confirmed whether a
 * JS alert was confirmed.
 */
package com.ai.workshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ai.workshop.util.Function;

import java.util.Arrays;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The guide, the login page, the tab frame and its Cordova pages. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * The url of the first tab's page, which the tab frame test expects in the "首页" tab's content
     * intent.
     */
    private static final String HOME = "file:///android_asset/www/fee/module/home/home.html";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A one-element array, because the lambda below can't assign a local. The receiver stores the
     * JsResult's outcome, which is true once it is confirmed.
     */
    private final boolean[] confirmed = new boolean[1];
    private final JsResult jsResult = new JsResult(result -> confirmed[0] = result.getResult());

    @Test
    public void guideStartsLogin() throws Exception {
        GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
        // The click starts login through the main looper, and nextStarted waits for it.
        guide.findViewById(R.id.iv_start_weibo).performClick();
        assertEquals(LoginActivity.class.getName(), Served.nextStarted());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void loginPageLoadsWithNativeAlerts() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        CordovaWebView page = (CordovaWebView) login.findViewById(100); // CordovaActivity.appView
        assertEquals("file:///android_asset/www/fee/module/login/login.html", shadowOf(page).getLastLoadedUrl());
        // A true return means the page's alert is handled natively, here by the dialog checked
        // next.
        assertTrue(page.getWebChromeClient().onJsAlert(page, "", "请输入用户名和密码", jsResult));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("注意", shadowOf(dialog).getTitle());
        assertEquals("请输入用户名和密码", shadowOf(dialog).getMessage());
        // The positive button confirms the JsResult, so confirmed[0] becomes true.
        Served.click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(confirmed[0]);
    }

    @Test
    public void tabFrameBuildsATabPerEntryOfTabsJson() {
        Robolectric.setupActivity(MainActivity.class);
        // Read from the static field after setup, where one tab exists per entry. Each tab is
        // looked up by its tag, which is the same as its label.
        TabHost tabs = MainActivity.mTabHost;
        assertNotNull(shadowOf(tabs).getSpecByTag("我的"));
        TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag("首页");
        View indicator = shadowOf(spec).getIndicatorAsView();
        assertEquals("首页", ((TextView) indicator.findViewById(R.id.text)).getText());
        // The icon must be a BitmapDrawable that holds a bitmap, not an empty image.
        assertNotNull(((BitmapDrawable) ((ImageView) indicator.findViewById(R.id.icon)).getDrawable()).getBitmap());
        // Each tab's content is an intent to CordovaViewActivity that carries the page's address
        // in the "url" extra.
        Intent content = shadowOf(spec).getContentAsIntent();
        assertEquals(CordovaViewActivity.class.getName(), content.getComponent().getClassName());
        assertEquals(HOME, content.getStringExtra("url"));
    }

    @Test
    public void tabPageAlertsDownloadsGoesBackAndExits() {
        CordovaViewActivity page = tabPage();
        WebView view = webView(page);
        assertEquals(HOME, shadowOf(view).getLastLoadedUrl());

        view.getWebChromeClient().onJsAlert(view, HOME, "hi", jsResult);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("注意", shadowOf(dialog).getTitle());
        // Back on the alert dialog still confirms the JsResult.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(confirmed[0]);

        // The download listener turns the url into a VIEW intent on that url.
        shadowOf(view).getDownloadListener().onDownloadStart("http://127.0.0.1/a.apk", "", "", "", 1);
        Intent download = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/a.apk"), download.getData());

        // refresh reloads the WebView exactly once.
        page.refresh();
        assertEquals(1, shadowOf(view).getReloadInvocations());

        KeyEvent backUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK); // as the page's key listener gets it
        // With history, back goes back a page and keeps the activity. Without history, the same
        // key finishes it.
        shadowOf(view).setCanGoBack(true);
        page.onKey(view, KeyEvent.KEYCODE_BACK, backUp);
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(page.isFinishing());
        shadowOf(view).setCanGoBack(false);
        page.onKey(view, KeyEvent.KEYCODE_BACK, backUp);
        assertTrue(page.isFinishing());
    }

    @Test
    public void pluginResultsReachThePage() {
        CordovaViewActivity page = tabPage();
        WebView view = webView(page);
        Intent scan = new Intent("scan");
        // The request code passed with the plugin is the one the activity is started with.
        page.startActivityForResult(new CordovaPlugin(), scan, 1);
        assertEquals(1, shadowOf(page).getNextStartedActivityForResult().requestCode);
        // The result is delivered as if the started activity had returned. The page gets
        // getResultFromPlug with the extra as result and the intent's action "scan" as method, and
        // JSON escapes the quote.
        shadowOf(page).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "a\"b"));
        assertEquals("javascript:getResultFromPlug({\"result\":\"a\\\"b\",\"method\":\"scan\"})",
                shadowOf(view).getLastLoadedUrl());

        // With this request code the idCard extra is parsed and passed as a JSON object, not a
        // string.
        page.onActivityResult(Function.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("result", true).putExtra("idCard", "{\"name\":\"x\"}"));
        assertEquals("javascript:getResultFromPlug({\"result\":{\"name\":\"x\"},\"method\":\"openRealPlug\"})",
                shadowOf(view).getLastLoadedUrl());
        // Null data gives a toast, and no call to the page.
        page.onActivityResult(Function.REQUEST_CODE, Activity.RESULT_OK, null);
        assertEquals("插件未返回数据！", ShadowToast.getTextOfLatestToast());

        // A file: uri is passed as its path, and org.json writes each slash as \/.
        page.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.jpg")));
        assertEquals("javascript:getResultFromPlug({\"result\":\"\\/sdcard\\/a.jpg\",\"method\":\"filePick\"})",
                shadowOf(view).getLastLoadedUrl());

        // A content: uri is resolved through the content resolver's DATA column. The test also
        // checks that the cursor is closed afterwards.
        RoboCursor picked = new RoboCursor();
        picked.setColumnNames(Arrays.asList(MediaStore.MediaColumns.DATA));
        picked.setResults(new Object[][] {{"/sdcard/b.jpg"}});
        shadowOf(app.getContentResolver()).setCursor(Uri.parse("content://picker/1"), picked);
        page.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picker/1")));
        assertEquals("javascript:getResultFromPlug({\"result\":\"\\/sdcard\\/b.jpg\",\"method\":\"filePick\"})",
                shadowOf(view).getLastLoadedUrl());
        assertTrue(picked.getCloseWasCalled());
    }

    private CordovaViewActivity tabPage() {
        // Built with the same url extra that the tab frame puts in each tab's content intent.
        return Robolectric.buildActivity(CordovaViewActivity.class,
                new Intent(app, CordovaViewActivity.class).putExtra("url", HOME)).setup().get();
    }

    private static WebView webView(Activity page) {
        return (WebView) page.findViewById(R.id.tutorialView);
    }
}
