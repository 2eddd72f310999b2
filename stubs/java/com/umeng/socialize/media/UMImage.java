// Stand-in for the Umeng share SDK (com.umeng.socialize): an image to share, from a local file or a web address.
package com.umeng.socialize.media;

import android.content.Context;

import java.io.File;

public class UMImage {

    private final File file;

    public UMImage(Context context, File file) {
        this.file = file;
    }

    /**
     * Ignores url, unlike the SDK.
     */
    public UMImage(Context context, String url) {
        this.file = null;
    }

    /** The local image, or null for an image given by address. */
    public File getFile() {
        return file;
    }
}
