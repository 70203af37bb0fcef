// Stand-in for DanmakuFlameMaster's BaseDanmakuParser (obfuscated as parser package a, class a):
// subclasses build the danmakus in a().
package master.flame.danmaku.danmaku.a;

import master.flame.danmaku.danmaku.model.e;
import master.flame.danmaku.danmaku.model.k;

public abstract class a {
    /** The displayer the danmakus are made for (none in this stand-in). */
    protected Object g;
    /** The timer (decompiler alias b_3 of the obfuscated field b). */
    protected e b_3 = new e();

    /** Parses the source into danmakus. */
    protected abstract k a();

    /** The danmakus of the source, as the view takes them. */
    public k getDanmakus() {
        // Parses anew on each call, unlike the library, which keeps the first result.
        return a();
    }
}
