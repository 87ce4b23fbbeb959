/*
 * Draws its text up to three times per frame: first an optional shadow, then an optional outline,
 * then the normal fill. It also handles text too wide for the view. When the marquee preference is
 * on, the platform marquee repeats forever. When it is off, the marquee gets zero repeats and
 * touch drags scroll the text by hand, and after a drag a Handler slides the text back to its
 * start in small steps. isDragging lets click listeners ignore the click that ends a drag.
 */
package com.selnenix.cartunes.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.selnenix.cartunes.free.R;

public class StrokedTextView extends TextView implements View.OnTouchListener {
    private int strokeColor;
    private int strokeWidth;
    private int shadowColor;
    private int shadowRadius;
    private int shadowOffset;
    private int touchSlop;
    private int scrollStep;
    int downX = -1;
    int lastX = -1;

    public StrokedTextView(Context context) {
        this(context, null);
    }

    public StrokedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StrokedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StrokedTextAttrs);

            //stroke
            strokeColor = a.getColor(R.styleable.StrokedTextAttrs_strokeColor, getCurrentTextColor());
            // A width of zero, the default, skips the outline pass in onDraw.
            strokeWidth = a.getDimensionPixelSize(R.styleable.StrokedTextAttrs_strokeWidth, 0);

            //shadow
            shadowColor = a.getColor(R.styleable.StrokedTextAttrs_textShadowColor, Color.BLACK);
            // A radius of zero skips the shadow pass; the offset is applied equally to x and y.
            shadowRadius = a.getDimensionPixelSize(R.styleable.StrokedTextAttrs_textShadowRadius, 0);
            shadowOffset = a.getDimensionPixelSize(R.styleable.StrokedTextAttrs_textShadowOffset, 0);
            a.recycle();
        }
        else {
            strokeColor = getCurrentTextColor();
        }
        // touchSlop is how far a finger must move before a drag starts. scrollStep is the
        // snap-back distance per tick, 1.9 dp; at density 2 that is 3.8, truncated to 3 px.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        float scale = getResources().getDisplayMetrics().density;
        scrollStep = (int) (1.9f * scale);
    }

    boolean dragging = false;
    boolean isDragging() {
        return dragging;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        updateMarquee();
    }

    /**
     * Called on every text change. It first cancels any pending snap-back, then reads the
     * preference again, so a changed setting takes effect on the next text update.
     * setSelected(true) is what lets the marquee run.
     */
    public void updateMarquee() {
        if (scrollHandler != null)
            scrollHandler.removeMessages(13);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean marqueeAnimationEnabled = preferences.getBoolean("marqueeAnimationEnabled", false);
        if (marqueeAnimationEnabled) {
            setEllipsize(TextUtils.TruncateAt.MARQUEE);
            setMarqueeRepeatLimit(-1);
            setOnTouchListener(null);
        } else {
            setEllipsize(TextUtils.TruncateAt.MARQUEE);
            setMarqueeRepeatLimit(0);
            setOnTouchListener(this);
        }
        setHorizontalFadingEdgeEnabled(true);
        setSelected(true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final ColorStateList textColors = getTextColors();
        final float textSize = getTextSize();

        Paint paint = getPaint();
        paint.setAntiAlias(true);
        // Every pass draws at 94% of the set size. The original size is restored at the end;
        // otherwise the next frame would read the shrunken size and shrink the text again.
        paint.setTextSize(.94f * textSize);

        if (shadowRadius > 0) {
            paint.setStyle(Style.FILL);
            setTextColor(shadowColor);
            paint.setShadowLayer(shadowRadius, shadowOffset, shadowOffset, shadowColor);
            super.onDraw(canvas);

            paint.setShadowLayer(0f, 0f, 0f, 0);
        }

        if (strokeWidth > 0) {
            paint.setStyle(Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(Cap.ROUND);
            paint.setStrokeJoin(Join.ROUND);
            setTextColor(strokeColor);
            super.onDraw(canvas);
        }

        // Restore the caller's colors, state list included, so later state changes still pick
        // the color.
        setTextColor(textColors);
        // The fill style must be reset because the outline pass leaves the paint in stroke mode.
        paint.setStyle(Style.FILL);
        super.onDraw(canvas);
        paint.setTextSize(textSize);
    }

    public boolean onTouch(View v, MotionEvent event) {
        boolean update = true;
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = lastX = (int) event.getX();
            dragging = false;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (dragging) {
                Message msg = scrollHandler.obtainMessage(13);
                scrollHandler.sendMessageDelayed(msg, 2000);
            }
        } else if (action == MotionEvent.ACTION_MOVE && dragging == false) {
            // A move starts a drag only once it passes touchSlop and the text is wider than the
            // view. Otherwise the event falls through to normal handling, including clicks.
            if (Math.abs(downX - (int) event.getX()) > touchSlop) {
                scrollHandler.removeMessages(13);
                if (getLayout() == null) return false;
                v.cancelLongPress();
                int range = getScrollRange();
                if (range > 0) {
                    dragging = true;
                    return true;
                }
            }
        } else if (action == MotionEvent.ACTION_MOVE && dragging == true) {
            int x = (int) event.getX();
            // delta is positive when the finger moves left, which scrolls toward the end of the
            // text; for example, lastX 100 and x 90 give 10. Scrolling is bounded by 0 and the
            // scroll range.
            int delta = lastX - x;
            if (delta != 0) {
                lastX = x;
                Integer offset = getMyScrollOffset();
                if (offset != null && offset + delta >= 0 && offset + delta <= getScrollRange()) {
                    scrollBy(delta, 0);
                } else if (offset < 0) {
                    scrollToStart();
                }
            }
            return update;
        }
        return false;
    }

    /**
     * Returns how far the first line can scroll: its width minus the view width. For example, 500
     * px of text in a 320 px view gives 180. The result is zero when the text fits or before
     * layout.
     */
    private int getScrollRange() {
        int scrollRange = 0;
        if (getLayout() != null) {
            int textWidth = (int) getLayout().getLineWidth(0);
            if (textWidth > getWidth())
                scrollRange = textWidth - getWidth();
        }
        return scrollRange;
    }

    private void scrollToStart() {
        int start = (int) getLayout().getLineLeft(0);
        scrollTo(start, 0);
    }

    /**
     * Returns the scroll position measured from the first line's left edge, or null before a
     * layout exists.
     */
    private Integer getMyScrollOffset() {
        Integer count = null;
        Layout layout = getLayout();
        if (layout != null) {
            int left = (int) layout.getLineLeft(0);
            int scroll = getScrollX();
            count = scroll - left;
        }
        return count;
    }

    /**
     * Each message moves the text one scrollStep toward its start and schedules the next message
     * 18 ms later. Once the text is within one step of the start, it jumps there and the loop
     * stops. For example, offset 10 with step 3 goes 7, 4, 1, then snaps to the start.
     */
    Handler scrollHandler = new Handler() {
        public void handleMessage(Message msg) {
            Integer mScrollOffset = getMyScrollOffset();
            if (mScrollOffset != null && Math.abs(mScrollOffset) > scrollStep) {
                if (mScrollOffset < 0)
                    scrollBy(scrollStep, 0);
                else
                    scrollBy(-scrollStep, 0);
                Message newMsg = obtainMessage(13);
                scrollHandler.sendMessageDelayed(newMsg, 18);
            } else {
                scrollToStart();
            }
        }
    };
}
