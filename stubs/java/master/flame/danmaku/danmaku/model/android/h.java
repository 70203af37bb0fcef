// Stand-in for DanmakuFlameMaster's SpannedCacheStuffer (obfuscated as model.android.h): how the
// danmaku text is drawn into the cache.
package master.flame.danmaku.danmaku.model.android;

public class h {
}
