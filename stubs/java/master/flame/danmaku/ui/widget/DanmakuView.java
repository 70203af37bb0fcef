// Stand-in for DanmakuFlameMaster's DanmakuView: the view bullet comments fly over. No renderer: it
// holds the danmakus it is given and, while started and not hidden, shows their texts one a line in
// their colours, painted opaque as a renderer paints them. Callers may drive it from any thread; the
// screen is updated on the view's thread.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.a.f;
import master.flame.danmaku.danmaku.model.c;
import master.flame.danmaku.danmaku.model.k;

public class DanmakuView extends TextView implements f {
    private final List<c> items = new ArrayList<c>();
    private master.flame.danmaku.a.c.a callback;
    private long startTime;
    private boolean started;
    private boolean hidden;

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void a(c item) {
        synchronized (items) {
            items.add(item);
        }
        refresh();
    }

    /** Takes the parser's danmakus and tells the callback the view is prepared. */
    @Override
    public void a(master.flame.danmaku.danmaku.a.a parser) {
        // Parses on the caller's thread and calls the callback before returning, while the
        // library's view prepares on its own drawing thread.
        k danmakus = parser.getDanmakus();
        synchronized (items) {
            items.clear();
            // Danmakus held in any other k type are dropped, so nothing of them is shown.
            if (danmakus instanceof master.flame.danmaku.danmaku.model.android.c) {
                items.addAll(((master.flame.danmaku.danmaku.model.android.c) danmakus).items());
            }
        }
        if (callback != null) {
            callback.a();
        }
        refresh();
    }

    @Override
    public void a(boolean enabled) {
    }

    @Override
    public void b(boolean show) {
    }

    @Override
    public void a() {
        synchronized (items) {
            items.clear();
        }
        refresh();
    }

    @Override
    public void b() {
        started = true;
        startTime = SystemClock.uptimeMillis();
        refresh();
    }

    @Override
    public void c() {
        started = false;
        refresh();
    }

    /** Pausing stops the flight only; the texts stay. */
    @Override
    public void d() {
    }

    @Override
    public void e() {
    }

    @Override
    public void f() {
        hidden = false;
        refresh();
    }

    @Override
    public void g() {
        hidden = true;
        refresh();
    }

    @Override
    public void h() {
        a();
    }

    @Override
    public long getCurrentTime() {
        return started ? SystemClock.uptimeMillis() - startTime : 0;
    }

    @Override
    public void setCallback(master.flame.danmaku.a.c.a callback) {
        this.callback = callback;
    }

    private void refresh() {
        post(new Runnable() {
            @Override
            public void run() {
                SpannableStringBuilder shown = new SpannableStringBuilder();
                if (started && !hidden) {
                    synchronized (items) {
                        for (c item : items) {
                            CharSequence text = item.text;
                            if (shown.length() > 0) {
                                shown.append('\n');
                            }
                            int start = shown.length();
                            shown.append(text == null ? "" : text);
                            shown.setSpan(new ForegroundColorSpan(item.e | 0xFF000000), start, shown.length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
                setText(shown);
            }
        });
    }
}
