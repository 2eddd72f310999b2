// Stand-in for UpdatePlugin (org.lzh.framework.updatepluginlib): the version that the update server offers.
package org.lzh.framework.updatepluginlib;

public class Update {
    public int versionCode;
    public String versionName;
    public String updateContent;
    public String updateUrl;
}
