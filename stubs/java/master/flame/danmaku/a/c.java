// Stand-in for DanmakuFlameMaster's DrawHandler (obfuscated as master.flame.danmaku.a.c); only its
// callback interface is used.
package master.flame.danmaku.a;

import master.flame.danmaku.danmaku.model.e;

public class c {
    /** Callback of the drawing: the timer updates and the view is prepared. */
    public interface a {
        void a(e timer);

        void a();
    }
}
