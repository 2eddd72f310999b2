// Stand-in for UpdatePlugin (org.lzh.framework.updatepluginlib): asks the configured URL in the background; a higher version code
// than the installed one is offered in a dialog, and "update" downloads the APK into the app's cache and hands it to the installer.
package org.lzh.framework.updatepluginlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.melmemex.fileprovide.FileProviderUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class UpdateBuilder {

    private static final String TAG = "UpdateBuilder";

    private final Handler main = new Handler(Looper.getMainLooper());

    private UpdateBuilder() {
    }

    public static UpdateBuilder create() {
        return new UpdateBuilder();
    }

    /** Asks for the latest version; a failed request shows nothing. */
    public void check() {
        final UpdateConfig config = UpdateConfig.getConfig();
        new Thread(() -> {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(new URL(config.url), out);
                Update update = config.parser.parse(new String(out.toByteArray(), StandardCharsets.UTF_8));
                if (update.versionCode > AppUtils.getAppVersionCode()) main.post(() -> offer(update));
            } catch (Exception e) {
                Log.w(TAG, "update check failed", e);
            }
        }).start();
    }

    private void offer(Update update) {
        Activity activity = ActivityUtils.getTopActivity();
        if (activity == null) return;
        new AlertDialog.Builder(activity)
                .setTitle("发现新版本 V" + update.versionName)
                .setMessage(update.updateContent)
                .setNegativeButton("以后再说", null)
                .setPositiveButton("立即更新", (dialog, which) -> download(activity, update))
                .show();
    }

    private void download(Activity activity, Update update) {
        File apk = new File(activity.getCacheDir(), "update-" + update.versionCode + ".apk");
        new Thread(() -> {
            try (OutputStream out = new FileOutputStream(apk)) {
                copy(new URL(update.updateUrl), out);
            } catch (Exception e) {
                Log.w(TAG, "update download failed", e);
                return;
            }
            main.post(() -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(FileProviderUtils.getUriFromFile(activity, intent, apk), "application/vnd.android.package-archive");
                activity.startActivity(intent);
            });
        }).start();
    }

    private static void copy(URL url, OutputStream out) throws Exception {
        try (InputStream in = url.openStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
    }
}
