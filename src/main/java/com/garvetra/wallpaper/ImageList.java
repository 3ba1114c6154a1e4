/*
 * Holds a thumbnail name and a wallpaper name as public fields, with plain getters and setters for
 * each.
 */
package com.garvetra.wallpaper;

public class ImageList {

    public String thumb;
    public String wallpaper;

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getWallpaper() {
        return wallpaper;
    }

    public void setWallpaper(String wallpaper) {
        this.wallpaper = wallpaper;
    }

}
