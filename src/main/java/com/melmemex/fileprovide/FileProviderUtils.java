/*
 * Builds a Uri for handing a file to another app through an Intent. It uses FileProvider from API
 * 24 and a plain file Uri before that.
 */
package com.melmemex.fileprovide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileProviderUtils {


    /**
     * 根据包名生成FileProvider的authority
     */
    public static String getAuthority(Context context) {
        // FileProvider requires this authority, "<package>.fileProvider", to match a provider
        // declared in the app manifest.
        return context.getPackageName() + ".fileProvider";
    }

    /**
     * 通过FileProvider创建一个content类型的Uri
     */
    public static Uri getUriFromFile(Activity context, Intent intent, File file) {
        Uri uri;
        // From API 24 a content Uri is built, and the intent gets a read grant so the receiving
        // app can open it; older versions return a file Uri with no grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, getAuthority(context), file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

}
