// Stand-in for the SingSound speech-scoring SDK (com.xs): the app's files folder the SDK keeps its data under.
package com.xs.utils;

import android.content.Context;

import java.io.File;

public final class AiUtil {

    private AiUtil() {
    }

    public static File getFilesDir(Context context) {
        return context.getFilesDir();
    }
}
