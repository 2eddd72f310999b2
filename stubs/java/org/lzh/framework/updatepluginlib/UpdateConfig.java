// Stand-in for UpdatePlugin (org.lzh.framework.updatepluginlib): the app's update set-up, where a check asks and how its answer is read.
package org.lzh.framework.updatepluginlib;

public class UpdateConfig {

    private static final UpdateConfig CONFIG = new UpdateConfig();

    String url;
    UpdateParser parser;

    public static UpdateConfig getConfig() {
        return CONFIG;
    }

    public UpdateConfig setUrl(String url) {
        this.url = url;
        return this;
    }

    public UpdateConfig setUpdateParser(UpdateParser parser) {
        this.parser = parser;
        return this;
    }
}
