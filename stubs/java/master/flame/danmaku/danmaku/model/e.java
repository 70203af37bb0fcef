// Stand-in for DanmakuFlameMaster's DanmakuTimer (obfuscated as model.e): the playback clock.
package master.flame.danmaku.danmaku.model;

public class e {
}
