// Stand-in for the Umeng share SDK (com.umeng.socialize): the share targets, each with the package of the app that receives the share.
package com.umeng.socialize.bean;

/**
 * Two of the SDK's targets.
 */
public enum SHARE_MEDIA {
    /** a WeChat chat */
    WEIXIN("com.tencent.mm"),
    /** WeChat Moments */
    WEIXIN_CIRCLE("com.tencent.mm");

    private final String appPackage;

    SHARE_MEDIA(String appPackage) {
        this.appPackage = appPackage;
    }

    /** The package of the app this target shares through. */
    public String getAppPackage() {
        return appPackage;
    }
}
