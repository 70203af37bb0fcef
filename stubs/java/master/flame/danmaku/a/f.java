// Stand-in for DanmakuFlameMaster's IDanmakuView (obfuscated as master.flame.danmaku.a.f): the
// bullet-comment view the app drives. No renderer is provided here.
package master.flame.danmaku.a;

import master.flame.danmaku.danmaku.model.c;

public interface f {
    /** Adds one danmaku. */
    void a(c item);

    /** Prepares the view with the danmakus of a parser. */
    void a(master.flame.danmaku.danmaku.a.a parser);

    /** Turns the drawing cache on or off. */
    void a(boolean enabled);

    /** Shows or hides the FPS counter. */
    void b(boolean show);

    /** Removes all danmakus. */
    void a();

    /** Starts. */
    void b();

    /** Stops. */
    void c();

    /** Pauses. */
    void d();

    /** Resumes. */
    void e();

    /** Shows the danmakus. */
    void f();

    /** Hides the danmakus. */
    void g();

    /** Clears the danmakus on screen. */
    void h();

    long getCurrentTime();

    void setCallback(master.flame.danmaku.a.c.a callback);
}
