package pl.net.cylator.eremiza.controls;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that scrolls text taller than itself upwards at a steady speed and, once the end has
 * passed, starts again from the bottom. Text that fits does not move.
 */
public class VerticalMarqueeTextView extends TextView {

    // Time between two scroll steps, in milliseconds.
    private static final int FRAME_DELAY = 40;

    /**
     * The default of 15 gives 30 dp a second: at density 2 and a 40 ms frame that is 40 * 15 * 2 *
     * 2 / 1000 = 2.4 px a step.
     */
    private int speed = 15;
    private float position;
    private long lastTime;

    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            int textHeight = getLayout() != null ? getLayout().getHeight() : 0;
            int viewHeight = getHeight() - getTotalPaddingTop() - getTotalPaddingBottom();
            // Text that fits, or has no layout yet, is reset to the top and no further step is
            // posted, so scrolling resumes only through startMarquee.
            if (textHeight <= viewHeight) {
                scrollTo(0, 0);
                return;
            }

            // Speed 1 moves 2 dp a second, speed 100 moves 200 dp a second.
            long now = SystemClock.uptimeMillis();
            position += (now - lastTime) * speed * 2 * getResources().getDisplayMetrics().density / 1000f;
            lastTime = now;
            // When the end has scrolled out at the top, the text comes in again from the bottom.
            if (position > textHeight) {
                // A negative offset of the view's height puts the text's top just below the bottom
                // edge.
                position = -viewHeight;
            }
            scrollTo(0, (int) position);
            postDelayed(this, FRAME_DELAY);
        }
    };

    public VerticalMarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMarqueeSpeed(int speed) {
        this.speed = speed;
    }

    public void startMarquee() {
        // Removing first keeps a single step chain running when started twice.
        removeCallbacks(scrollStep);
        // Reset so the first step does not jump by the time spent stopped.
        lastTime = SystemClock.uptimeMillis();
        post(scrollStep);
    }

    public void stopMarquee() {
        removeCallbacks(scrollStep);
        position = 0;
        scrollTo(0, 0);
    }
}
