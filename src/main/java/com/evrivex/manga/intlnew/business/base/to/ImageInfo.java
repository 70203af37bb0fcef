/*
 * Serializable advert image record with Lombok-generated accessors; width and heigth are plain
 * ints, so they read 0 when never set.
 */
package com.evrivex.manga.intlnew.business.base.to;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * One advert image with its size in pixels; the readers scale the advert view from it.
 */
public class ImageInfo implements Serializable {

    private static final long serialVersionUID = -2811694737826351532L;

    @Getter @Setter
    private String imageUrl;
    @Getter @Setter
    private int width;
    /**
     * Spelled as the advert data and its readers spell it.
     */
    @Getter @Setter
    private int heigth;

}
