/*
 * Helpers for file metadata: a file name taken from an OkHttp response header, and a MIME type
 * looked up from a file's extension.
 */
package com.melmemex.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;

import okhttp3.Response;

public class FileUtils {

    /**
     * 从响应头Content-Disposition中取文件名，如 attachment; filename="a.mp4" 得到 a.mp4；没有时返回null
     */
    public static String getHeaderFileName(Response response) {
        // A missing or empty header gives null.
        String disposition = response.header("Content-Disposition");
        if (TextUtils.isEmpty(disposition)) {
            return null;
        }
        // For example, `attachment; filename="a.mp4"` splits into "attachment" and
        // `filename="a.mp4"`.
        for (String part : disposition.split(";")) {
            String item = part.trim();
            int index = item.indexOf('=');
            // Parts without '=' or with nothing before it, such as "attachment", are skipped.
            if (index <= 0) {
                continue;
            }
            String name = item.substring(0, index).trim();
            String value = item.substring(index + 1).trim();
            // The first filename parameter in header order wins, whichever of the two forms it is.
            if ("filename*".equalsIgnoreCase(name)) {
                // RFC 5987 form: charset''percent-encoded-name.
                int quote = value.indexOf("''");
                // For example, UTF-8''a%20b.mp4 keeps a%20b.mp4 after the two quotes and decodes
                // it to "a b.mp4".
                return Uri.decode(quote >= 0 ? value.substring(quote + 2) : value);
            }
            if ("filename".equalsIgnoreCase(name)) {
                // Surrounding double quotes are dropped only when both are present.
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return Uri.decode(value);
            }
        }
        return null;
    }

    /**
     * 根据扩展名获取文件的MIME类型，未知时返回null
     */
    public static String getMimeType(File file) {
        // The file is turned into a uri string so the extension can be taken from its last path
        // part.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        if (TextUtils.isEmpty(extension)) {
            return null;
        }
        // The extension is lowercased before the lookup, so an upper-case extension still matches.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }
}
