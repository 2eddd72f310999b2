// Stand-in for UpdatePlugin (org.lzh.framework.updatepluginlib): the app-update check; no update source is configured here, so a check only logs that it ran and finds nothing to install.
package org.lzh.framework.updatepluginlib;

import android.util.Log;

public class UpdateBuilder {

    private static final String TAG = "UpdateBuilder";

    private UpdateBuilder() {
    }

    public static UpdateBuilder create() {
        return new UpdateBuilder();
    }

    /** Starts an update check: with no update URL configured there is no newer version to offer. */
    public void check() {
        Log.i(TAG, "update check: no update source configured, nothing to install");
    }
}
