/*
 * Runs the app by hand and prints what it shows instead of asserting. After the local server and
 * the splash start, a poll loop alternates real sleeps with main-looper time. Each poll prints
 * what newly appeared and builds each activity started since the last poll. The counters and url
 * carry what was already printed from poll to poll, and start resets url for each new screen.
 */
package com.ai.workshop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.UpdateServer;

/**
 * The app's start here, with Robolectric as its host: starts SplashActivity as the launcher does
 * (network up, SD card in), runs the main looper in real time, starts each activity that the app asks
 * for and prints each screen, dialog, toast and loaded url. Stops when the app waits on the user, or
 * after about 10 s. UpdateService.HOST points at this machine: the stand-in stubs/UpdateServer serving
 * stubs/update, or -Dupdate.host=http://127.0.0.1:PORT/gbh.
 * Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * How many of Robolectric's shown dialogs and toasts have been printed already. Both lists
     * only grow, so each poll prints from these counts on.
     */
    private int dialogs, toasts;
    /**
     * The last page url printed for the current screen. Besides stopping repeats, a non-null value
     * means a page has loaded, which the loop counts as waiting on the user.
     */
    private String url;

    @Test
    public void launch() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress.
        HttpServer server = UpdateServer.start(Paths.get("stubs/update"), 0);
        UpdateService.HOST = System.getProperty("update.host",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/gbh");
        System.out.println("UpdateService.HOST = " + UpdateService.HOST);
        // Mounted, so the splash takes its update path rather than the toast about the SD card not
        // being ready.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity.class));
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // The real sleep lets the background update check go on over HTTP. idleFor then moves
            // the paused main looper's clock by the same 50 ms and runs what fell due.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            report(activity);
            // getNextStartedActivity removes the intent it returns, so each start is handled once.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                activity = start(next);
            } else if (next != null) {
                System.out.println("asks for " + next);
            } else if ((ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() || url != null)
                    && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()) {
                System.out.println("waits on the user");
                break;
            }
        }
        server.stop(0);
    }

    private Activity start(Intent intent) {
        System.out.println("screen: " + intent.getComponent().getShortClassName());
        url = null;
        return Robolectric.buildActivity(activityClass(intent), intent).setup().get();
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void report(Activity activity) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Only AlertDialogs are printed, but every new dialog advances the count.
        for (; dialogs < shown.size(); dialogs++) {
            Dialog dialog = shown.get(dialogs);
            if (dialog instanceof AlertDialog) {
                AlertDialog alert = (AlertDialog) dialog;
                StringBuilder line = new StringBuilder("dialog: " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage());
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                    Button button = alert.getButton(which);
                    if (button != null && button.getVisibility() == View.VISIBLE) {
                        line.append(" [").append(button.getText()).append("]");
                    }
                }
                System.out.println(line);
            }
        }
        List<Toast> shownToasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        if (toasts < shownToasts.size()) {
            toasts = shownToasts.size();
            // Several toasts shown within one poll print as a single line with only the latest
            // text.
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        WebView webView = find(activity.getWindow().getDecorView());
        if (webView != null && shadowOf(webView).getLastLoadedUrl() != null
                && !shadowOf(webView).getLastLoadedUrl().equals(url)) {
            url = shadowOf(webView).getLastLoadedUrl();
            System.out.println("page: " + url);
        }
    }

    /**
     * Searches depth-first in child order and gives the first WebView found, or null.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
