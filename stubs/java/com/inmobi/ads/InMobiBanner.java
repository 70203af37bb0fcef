// Stand-in for the InMobi SDK's InMobiBanner: an empty view; no ad ever loads.
package com.inmobi.ads;

import android.content.Context;
import android.view.View;

public class InMobiBanner extends View {
    /**
     * The placement id is ignored.
     */
    public InMobiBanner(Context context, long placementId) {
        super(context);
    }
}
