// Stand-in for DanmakuFlameMaster's Danmakus (obfuscated as model.android.c): a list of danmakus.
package master.flame.danmaku.danmaku.model.android;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.danmaku.model.k;

public class c implements k {
    private final List<master.flame.danmaku.danmaku.model.c> items = new ArrayList<master.flame.danmaku.danmaku.model.c>();

    @Override
    public void a(master.flame.danmaku.danmaku.model.c item) {
        // Keeps insertion order and duplicates, unlike the library's time-sorted set.
        items.add(item);
    }

    /** The danmakus in the order added. */
    public List<master.flame.danmaku.danmaku.model.c> items() {
        return items;
    }
}
