/*
 * Holds one screen's display settings as a plain mutable bean: an id, an image-background flag
 * with its URL and opacity, a tile presentation number, transparency flags for tiles and title
 * bar, and an active flag. Each getter returns its field and each setter stores its argument with
 * no checks.
 */
package com.seltetor.models;

public class ScreenConfigDetails {
    private int ScreenId;
    private boolean HasImageBackground;
    /**
     * May be null even when HasImageBackground is true, because nothing here ties the two fields
     * together.
     */
    private String ImageBackgroundUrl;
    /**
     * Kept exactly as set, with no range enforced; values below 0 or above 1 are stored unchanged.
     */
    private double ImageBackgroundOpacity;
    /**
     * A bare int with no defined set of values in this class; it stays 0 until set.
     */
    private int TilePresentation;
    private boolean HasTransparentTiles;
    private boolean HasTransparentTitleBar;
    private boolean IsActive;

    public int getScreenId() {
        return ScreenId;
    }

    public void setScreenId(int screenId) {
        ScreenId = screenId;
    }

    /**
     * Boolean getters here use the get prefix, not is, so callers must use getHasImageBackground
     * and the like.
     */
    public boolean getHasImageBackground() {
        return HasImageBackground;
    }

    public void setHasImageBackground(boolean hasImageBackground) {
        HasImageBackground = hasImageBackground;
    }

    public String getImageBackgroundUrl() {
        return ImageBackgroundUrl;
    }

    public void setImageBackgroundUrl(String imageBackgroundUrl) {
        ImageBackgroundUrl = imageBackgroundUrl;
    }

    public double getImageBackgroundOpacity() {
        return ImageBackgroundOpacity;
    }

    public void setImageBackgroundOpacity(double imageBackgroundOpacity) {
        ImageBackgroundOpacity = imageBackgroundOpacity;
    }

    public int getTilePresentation() {
        return TilePresentation;
    }

    public void setTilePresentation(int tilePresentation) {
        TilePresentation = tilePresentation;
    }

    public boolean getHasTransparentTiles() {
        return HasTransparentTiles;
    }

    public void setHasTransparentTiles(boolean hasTransparentTiles) {
        HasTransparentTiles = hasTransparentTiles;
    }

    public boolean getHasTransparentTitleBar() {
        return HasTransparentTitleBar;
    }

    public void setHasTransparentTitleBar(boolean hasTransparentTitleBar) {
        HasTransparentTitleBar = hasTransparentTitleBar;
    }

    public boolean getIsActive() {
        return IsActive;
    }

    public void setIsActive(boolean isActive) {
        IsActive = isActive;
    }
}
