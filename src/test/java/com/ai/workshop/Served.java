/*
 * Test helpers shared by the start, page and update tests. serve gives each test its own folder
 * and version on a fresh local server and points UpdateService.HOST at it. waitFor runs the paused
 * main looper while background work proceeds in real time. click and nextStarted build on it to
 * act like the user and read the next started screen.
 */
package com.ai.workshop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubs.UpdateServer;

/** Test helper: the update stand-in on this machine, and a wait that runs the main looper. */
final class Served {

    /** Serves the given version and the stand-in package, with UpdateService.HOST pointed at it. */
    static HttpServer serve(String version) throws IOException {
        // A new temp folder per call, so each test can serve its own version. The server answers
        // only from files in this folder, so the package must be copied in as well.
        Path folder = Files.createTempDirectory("update");
        // Written exactly as given, so a value like "1.0\n" keeps its trailing newline.
        Files.write(folder.resolve("version.txt"), version.getBytes("utf-8"));
        Files.copy(Paths.get("stubs/update/AINComing.apk"), folder.resolve("AINComing.apk"));
        HttpServer server = UpdateServer.start(folder, 0);
        // The /gbh prefix is ignored by the server, which answers by the path's last name.
        UpdateService.HOST = "http://127.0.0.1:" + server.getAddress().getPort() + "/gbh";
        return server;
    }

    /**
     * Up to 200 rounds, each of 20 ms real sleep plus 100 ms of looper time. That is about 4 s of
     * real time and 20 s of looper time. The test then fails if done is still false.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Clicks a dialog's button, as its user does, and runs what the click posts. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // idle runs what the click posted to the main looper, such as listeners and the dismissal.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next activity that the app starts and gives its class name. */
    static String nextStarted() throws InterruptedException {
        // peek leaves the intent queued; the get below removes it, so each call reads the next
        // start.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }
}
