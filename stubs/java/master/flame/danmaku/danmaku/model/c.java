// Stand-in for DanmakuFlameMaster's BaseDanmaku (obfuscated as model.c): one bullet comment.
package master.flame.danmaku.danmaku.model;

public class c {
    /** The danmaku type (1 = scrolling right to left). */
    public final int type;
    /** Time in ms when it shows. */
    public long a;
    public CharSequence text;
    /** Text color. */
    public int e;
    /** Text shadow color. */
    public int h;
    /** Text size. */
    public float j;
    /** Border color. */
    public int k;
    /** Priority. */
    public byte m;
    private e timer;

    public c(int type) {
        this.type = type;
    }

    /** Sets the timer the danmaku runs on. */
    public void a(e timer) {
        this.timer = timer;
    }
}
