// Stand-in for the Umeng share SDK (com.umeng.socialize): a web page to share as a link card (address, title, description, thumbnail).
package com.umeng.socialize.media;

public class UMWeb {

    private final String url;
    private String title;
    private String description;

    public UMWeb(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The card's thumbnail; nothing here shows it, so it isn't kept. */
    public void setThumb(UMImage thumb) {
    }
}
