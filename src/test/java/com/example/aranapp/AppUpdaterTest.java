/*
 * Robolectric tests of the update flow, driven through MainActivity's check_update_button. A local
 * HttpServer on the port from update_server_url serves version.json and aranapp.apk from
 * stubs/update-server. Each test waits through await or awaitToast for the background thread's
 * result to reach the main looper. The tests cover a newer version (dialog, download, and an
 * installer intent whose content URI yields the served APK bytes), an equal version, no server
 * started, and both storage-permission results.
 */
package com.example.aranapp;

import static com.example.aranapp.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {

    private static final Path STUB = Path.of("stubs/update-server");
    private HttpServer server;

    // The update server on the port that the setting names, with the stand-in's package
    private void serve(byte[] versionFile) throws Exception {
        // Only the port is taken from the setting; the server itself listens on localhost.
        int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.update_server_url)).getPort();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        for (Path file : new Path[]{STUB.resolve("version.json"), STUB.resolve("aranapp.apk")}) {
            // The version.json body comes from the argument so each test can choose its
            // versionCode, while the APK bytes always come from the file and are read once, before
            // the handlers exist.
            byte[] body = file.endsWith("version.json") ? versionFile : Files.readAllBytes(file);
            // The paths /version.json and /aranapp.apk are what the app asks for: the setting plus
            // version.json, and the apk name resolved against it.
            server.createContext("/" + file.getFileName(), exchange -> {
                // Passing the exact body length sends a fixed-length response; 0 would switch to
                // chunked encoding.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.start();
    }

    @After
    public void stopServer() {
        // Null in tests that never call serve; stop(0) frees the port at once for the next test.
        if (server != null) server.stop(0);
    }

    private static void awaitToast(int text) throws InterruptedException {
        String expected = RuntimeEnvironment.getApplication().getString(text);
        await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void newerVersionAsksThenDownloadsAndStartsInstaller() throws Exception {
        serve(Files.readAllBytes(STUB.resolve("version.json")));
        MainActivity activity = start();
        shadowOf(activity).clearNextStartedActivities(); // the permission requests at start
        activity.findViewById(R.id.check_update_button).performClick();
        // The dialog appears only after the background fetch has posted its result, hence the
        // wait.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The download runs on yet another thread and posts install, so the installer intent shows
        // up later.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Reading the content URI through the resolver returns the file FileProvider maps, so this
        // proves the saved update.apk holds exactly the served bytes.
        try (InputStream apk = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(STUB.resolve("aranapp.apk")), apk.readAllBytes());
        }
    }

    @Test
    public void sameVersionIsUpToDate() throws Exception {
        // versionCode 1 is not above the test build's installed code, as the expected toast shows,
        // so no dialog follows.
        serve("{\"versionCode\": 1, \"apk\": \"aranapp.apk\"}".getBytes(StandardCharsets.UTF_8));
        start().findViewById(R.id.check_update_button).performClick();
        awaitToast(R.string.up_to_date);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unreachableServerFailsTheCheck() throws Exception {
        start().findViewById(R.id.check_update_button).performClick();
        awaitToast(R.string.update_failed);
    }

    @Test
    public void storagePermissionResultRunsTheCheckOrSaysItWontWork() throws Exception {
        MainActivity activity = start();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Request code 100 with a denied storage result gives the warning toast; a granted result
        // starts the check, which fails here because no server was started.
        activity.onRequestPermissionsResult(100, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied. Update functionality won't work.", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(100, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        awaitToast(R.string.update_failed);
    }
}
