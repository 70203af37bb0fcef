// Stand-in for DanmakuFlameMaster's IDanmakus (obfuscated as model.k): a set of danmakus.
package master.flame.danmaku.danmaku.model;

public interface k {
    /** Adds one danmaku. */
    void a(c item);
}
