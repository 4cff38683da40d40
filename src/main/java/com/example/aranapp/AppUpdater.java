/*
 * Checks for and installs a newer build. checkForUpdate reads version.json from the
 * update_server_url string on a background thread and compares its versionCode with the installed
 * version code. Back on the UI thread it then shows an up-to-date toast or a dialog. Accepting the
 * dialog starts a second thread that saves the APK as update.apk in the app's external files
 * folder, and install then opens that file in the system installer through a FileProvider URI.
 * Network, JSON and package-lookup failures are logged and shown as the update_failed toast.
 */
package com.example.aranapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

// Asks the update server for the newest version (its version.json: versionCode and apk)
// and offers to download and install it when it is newer than this app
public class AppUpdater {

    private final Activity activity;

    public AppUpdater(Activity activity) {
        this.activity = activity;
    }

    public void checkForUpdate() {
        String server = activity.getString(R.string.update_server_url);
        new Thread(() -> {
            try (InputStream in = new URL(server + "version.json").openStream()) {
                JSONObject version = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                long newest = version.getLong("versionCode");
                URL apk = new URL(new URL(server), version.getString("apk"));
                long installed = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
                activity.runOnUiThread(() -> {
                    // Only a strictly larger code offers the update; an equal or older server
                    // version gives the up-to-date toast.
                    if (newest > installed) {
                        askToInstall(apk);
                    } else {
                        toast(R.string.up_to_date);
                    }
                });
            } catch (IOException | JSONException | PackageManager.NameNotFoundException e) {
                fail(e);
            }
        }).start();
    }

    private void askToInstall(URL apk) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.update_available)
                .setMessage(R.string.update_question)
                .setPositiveButton(R.string.update_yes, (dialog, which) -> download(apk))
                .setNegativeButton(R.string.update_no, null)
                .show();
    }

    private void download(URL apk) {
        File file = new File(activity.getExternalFilesDir(null), "update.apk");
        new Thread(() -> {
            try (InputStream in = apk.openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                activity.runOnUiThread(() -> install(file));
            } catch (IOException e) {
                fail(e);
            }
        }).start();
    }

    private void install(File file) {
        // The authority must match a FileProvider the app declares, or getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        activity.startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    private void fail(Exception e) {
        // Called from the worker threads, so the toast is posted to the UI thread.
        Log.e("APPUPDATER", "Update check failed: " + e.getMessage());
        activity.runOnUiThread(() -> toast(R.string.update_failed));
    }

    private void toast(int text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
}
