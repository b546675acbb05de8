/*
 * Extends a settings row with a subtitle and an image resource id, each paired with its own show
 * flag.
 */
package com.seltavio.drinkwaterpro.model;

/**
 * A settings row with an optional subtitle and an optional image.
 */
public class SettingItem2 extends SettingItem {

    private String subtitle;
    private int imageResId;
    /**
     * The flags do not follow the values: setting a subtitle or image leaves them unchanged, and
     * both start false and change only through their setters.
     */
    private boolean showSubtitle;
    private boolean showImage;

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getImageResId() {
        return imageResId;
    }

    public void setImageResId(int imageResId) {
        this.imageResId = imageResId;
    }

    public boolean isShowSubtitle() {
        return showSubtitle;
    }

    public void setShowSubtitle(boolean showSubtitle) {
        this.showSubtitle = showSubtitle;
    }

    public boolean isShowImage() {
        return showImage;
    }

    public void setShowImage(boolean showImage) {
        this.showImage = showImage;
    }
}
