/*
 * Checks UpdateService against a local server that serves version 1.1 and the copied package.
 * setUp creates the service directly and registers its binder for bindService, so the splash and
 * DownActivity reach this same instance. The tests cover a download started from the splash and
 * one started by DownActivity, each ending in a refused package. They also cover a check request
 * that gets a reply only when the served version is newer.
 */
package com.ai.workshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** UpdateService's download, install step and update check, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private Messenger service;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = Served.serve("1.1");
        UpdateService updateService = Robolectric.buildService(UpdateService.class).create().get();
        service = new Messenger(updateService.onBind(new Intent()));
        // Any bindService to UpdateService from the app now receives this Messenger's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UpdateService.class), service.getBinder());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void upgradeAtTheSplashDownloadsAndRefusesAnUnsignedPackage() throws Exception {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Served.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Choosing to upgrade starts the download through the bound service.
        Served.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertDownloadedAndRefused();
        assertTrue(splash.isFinishing());
        // Two seconds of looper time after the refusal still start no screen, so the splash does
        // not go on to login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void downActivityDownloadsOnItsOwn() throws Exception {
        // DownActivity starts the download itself, without an offer dialog.
        DownActivity down = Robolectric.setupActivity(DownActivity.class);
        assertDownloadedAndRefused();
        assertTrue(down.isFinishing());
    }

    private void assertDownloadedAndRefused() throws Exception {
        // This toast marks the end of the flow, once the package is refused.
        Served.waitFor(() -> "安装包校验失败".equals(ShadowToast.getTextOfLatestToast()));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Both max and progress equal the served file's byte size, so progress counts bytes and
        // reached the end.
        long size = Files.size(Paths.get("stubs/update/AINComing.apk"));
        assertEquals(size, progress.getMax());
        assertEquals(size, progress.getProgress());
        // The progress dialog is closed.
        assertFalse(progress.isShowing());
        // The refused package is not kept at fee/WorkShop.apk on external storage.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "fee/WorkShop.apk").exists());
    }

    @Test
    public void checkOnRequestRepliesWithANewerVersionOnly() throws Exception {
        List<String> replies = new ArrayList<>();
        // Replies are recorded on the main looper, which waitFor runs.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.what + " " + msg.obj);
            }
        });
        // A request with what 109 and UPDATE_URI as obj asks for a check. A newer version comes
        // back as what 110 with the version as obj.
        Message msg = Message.obtain(null, 109, UpdateService.UPDATE_URI);
        msg.replyTo = client;
        service.send(msg);
        Served.waitFor(() -> !replies.isEmpty());
        assertEquals("110 1.1", replies.get(0));

        server.stop(0);
        // "1.0\n" is not newer than the installed version, so the only outcome is the toast and no
        // second reply arrives.
        server = Served.serve("1.0\n");
        msg = Message.obtain(null, 109, UpdateService.UPDATE_URI);
        msg.replyTo = client;
        service.send(msg);
        Served.waitFor(() -> "当前版本已是最新".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, replies.size());
    }
}
