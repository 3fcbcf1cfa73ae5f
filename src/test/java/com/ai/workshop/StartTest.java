/*
 * Checks what the splash does on start, with the SD card mounted before each test. Tests that need
 * the update check start a local server, which tearDown stops. The tests cover routing to login or
 * the guide, the no-network dialog on splash and login, the offer of a newer version, and going on
 * with a toast when the card is unmounted.
 */
package com.ai.workshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The splash, its routing, the network check and the update offer. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void opensLoginWhenUpToDateAndTheGuideOnFirstRun() throws Exception {
        // A served version that is not newer than the installed one gives no update dialog, so the
        // splash goes straight on to login.
        server = Served.serve("1.0\n");
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals(LoginActivity.class.getName(), Served.nextStarted());
        assertTrue(splash.isFinishing());

        // With isFirstIn set to true in first_pref, the splash routes to the guide, whereas the
        // earlier run without the flag went to login.
        app.getSharedPreferences("first_pref", 0).edit().putBoolean("isFirstIn", true).commit();
        Robolectric.setupActivity(SplashActivity.class);
        assertEquals(GuideActivity.class.getName(), Served.nextStarted());
    }

    @Test
    public void warnsWithoutANetwork() {
        // A null active network is how the test makes the device look offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("注意", shadowOf(dialog).getTitle());
        assertEquals("网络不给力，请检查网络设置！！！", shadowOf(dialog).getMessage());
        assertEquals("检查网络", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // "检查网络" opens the Wi-Fi settings and finishes the splash.
        Served.click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(splash.isFinishing());

        // Login shows the same no-network dialog, and its "退出" button finishes the login screen.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("退出", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        Served.click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(login.isFinishing());
    }

    @Test
    public void offersANewerVersionAndGoesOnWhenPutOff() throws Exception {
        // Installed "1.9" against served "1.10": the second segments differ in length, 2 against
        // 1, so the served version is newer and the dialog appears.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
        server = Served.serve("1.10");
        Robolectric.setupActivity(SplashActivity.class);
        // The check runs over HTTP in the background, so the test waits while the looper runs.
        Served.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("版本更新", shadowOf(dialog).getTitle());
        assertEquals("检测到新版本:1.10，是否现在升级？", shadowOf(dialog).getMessage());
        assertEquals("暂时不", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // Putting off the update still leads on to login.
        Served.click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(LoginActivity.class.getName(), Served.nextStarted());
    }

    @Test
    public void goesOnWithAToastWhenTheSdCardIsNotReady() throws Exception {
        // The update is skipped with a toast, but routing to login goes on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Robolectric.setupActivity(SplashActivity.class);
        assertEquals(LoginActivity.class.getName(), Served.nextStarted());
        assertEquals("存储卡未就绪，更新功能无法使用！", ShadowToast.getTextOfLatestToast());
    }
}
