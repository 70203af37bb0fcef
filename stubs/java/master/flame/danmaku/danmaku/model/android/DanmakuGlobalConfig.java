// Stand-in for DanmakuFlameMaster's DanmakuGlobalConfig (obfuscated setters): global danmaku
// settings, kept as given.
package master.flame.danmaku.danmaku.model.android;

import java.util.Map;

public class DanmakuGlobalConfig {
    public static final DanmakuGlobalConfig DEFAULT = new DanmakuGlobalConfig();

    /**
     * Nothing here reads these fields back: each setter only stores its value, while the library's
     * config also applies the change to its filters and listeners.
     */
    private int style;
    private float styleValue;
    private boolean duplicateMerging;
    private float scrollSpeedFactor;
    private float scaleTextSize;
    private h cacheStuffer;
    private Map<Integer, Integer> maximumLines;
    private int maximumVisible;
    private Map<Integer, Boolean> overlapping;

    /** Danmaku style and its value. */
    public DanmakuGlobalConfig a(int style, float value) {
        this.style = style;
        this.styleValue = value;
        return this;
    }

    /** Merging of duplicates. */
    public DanmakuGlobalConfig a(boolean enabled) {
        duplicateMerging = enabled;
        return this;
    }

    /** Scroll speed factor. */
    public DanmakuGlobalConfig b(float factor) {
        scrollSpeedFactor = factor;
        return this;
    }

    /** Text size scale. */
    public DanmakuGlobalConfig a(float scale) {
        scaleTextSize = scale;
        return this;
    }

    /** How text is drawn into the cache. */
    public DanmakuGlobalConfig a(h stuffer) {
        cacheStuffer = stuffer;
        return this;
    }

    /** Maximum lines per danmaku type. */
    public DanmakuGlobalConfig a(Map<Integer, Integer> lines) {
        maximumLines = lines;
        return this;
    }

    /** Maximum danmakus visible on screen. */
    public DanmakuGlobalConfig a(int count) {
        maximumVisible = count;
        return this;
    }

    /** Overlapping allowed per danmaku type. */
    public DanmakuGlobalConfig b(Map<Integer, Boolean> enabled) {
        overlapping = enabled;
        return this;
    }
}
