/*
 * Serializable holder of one advert's fields, which are read and written through the getters and
 * setters Lombok generates for each field.
 */
package com.evrivex.manga.intlnew.business.base.to;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * An advert shown in the reader and the lists: type ("read" for reader adverts, "list" for list
 * adverts), title, the link it opens, its placement (persent) and its images.
 */
public class AdvertInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized adverts readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1766409287409163355L;

    @Getter @Setter
    private String type;
    @Getter @Setter
    private String title;
    /**
     * Placement in percent; the readers build their image advert view only for the value -200.
     */
    @Getter @Setter
    private Double persent;
    @Getter @Setter
    private String advertUrl;
    @Getter @Setter
    private List<ImageInfo> advertImageUrlList;

}
