// Stand-in for DanmakuFlameMaster's DanmakuFactory (obfuscated as parser package a, class b).
package master.flame.danmaku.danmaku.a;

import master.flame.danmaku.danmaku.model.c;

public class b {
    /** A new danmaku of the type. */
    public static c a(int type) {
        return new c(type);
    }

    /** A new danmaku of the type, for the displayer (not used by this stand-in). */
    public static c a(int type, Object displayer) {
        return new c(type);
    }
}
