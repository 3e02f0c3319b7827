/*
 * Holds the image carousel settings: a list of image items and one integer slide display duration.
 */
package com.seltetor.models.Widgets;

import com.seltetor.sdk.BaseVO;

import java.util.List;

public class ImageCarouselConfig extends BaseVO {
    /**
     * The list reference is stored and returned as is; it is not sorted by item order here.
     */
    private List<ImageCarouselItem> CarouselItems;
    /**
     * Defaults to 0; no unit or minimum is enforced here.
     */
    private int SlideDisplayDuration;

    public List<ImageCarouselItem> getCarouselItems() {
        return CarouselItems;
    }

    public void setCarouselItems(List<ImageCarouselItem> carouselItems) {
        CarouselItems = carouselItems;
    }

    public int getSlideDisplayDuration() {
        return SlideDisplayDuration;
    }

    public void setSlideDisplayDuration(int slideDisplayDuration) {
        SlideDisplayDuration = slideDisplayDuration;
    }
}
