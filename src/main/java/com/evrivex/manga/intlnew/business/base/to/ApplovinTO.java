/*
 * Plain holder of one native advert's texts and URLs, with public fields and no accessors; any of
 * them may be null.
 */
package com.evrivex.manga.intlnew.business.base.to;

/**
 * The parts of a native advert the lists draw; the fields are read directly.
 */
public class ApplovinTO {

    public String title;
    public String ctaText;
    public String iconUrl;
    public String imageUrl;
    public String clickUrl;
    public String impressionTrackingUrl;

}
