/*
 * Maps the DownloadBook table; it declares only a serialization id, so any other fields come from
 * BaseTO.
 */
package com.evrivex.manga.intlnew.business.module.download.to;

import com.evrivex.manga.intlnew.business.base.to.BaseTO;
import com.evrivex.manga.intlnew.framework.database.mapping.annotation.Table;

@Table(name = "DownloadBook")
public class DownloadBookTo extends BaseTO {

    private static final long serialVersionUID = -6883962118290567430L;

}
