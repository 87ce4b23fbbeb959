/*
 * Draws a fast-scroll thumb over a RecyclerView and turns touches on its right strip into jumps to
 * an adapter position. setRecyclerView must be called first; it registers a scroll listener that
 * redraws the thumb, and onTouchEvent and onDraw do nothing without it. onTouchEvent maps the
 * touch height to a position and sets the dragging flag. onDraw reads that flag to decide whether
 * to show the section letter from SectionTitles.
 */
package com.selnenix.cartunes.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selnenix.cartunes.colorfilter.ThemeManager;

/**
 * A thumb at the right edge of a RecyclerView. Dragging it scrolls the list, and while dragging
 * the title of the section under the thumb is shown beside it. Touches left of the thumb strip
 * pass through to the list.
 */
public class FastScroller extends View {

    public interface SectionTitles {
        boolean hasSections();
        String titleAt(int position);
    }

    private final float density = getResources().getDisplayMetrics().density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RecyclerView recyclerView;
    private SectionTitles sectionTitles;
    /**
     * True on ACTION_DOWN and ACTION_MOVE; any other action, such as up or cancel, clears it and
     * hides the letter.
     */
    private boolean dragging;
    /**
     * Adapter position of the last drag, also used to look up the section title shown.
     */
    private int position;
    private final int accent;

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(32 * density);
        accent = ThemeManager.getInstance().getAccentColor();
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                invalidate();
            }
        });
    }

    public void setSectionTitle(SectionTitles titles) {
        sectionTitles = titles;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width defaults to 120 dp, leaving room for the 64 dp letter circle left of the 24 dp
        // strip; height follows the parent.
        setMeasuredDimension(resolveSize((int) (120 * density), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    private float stripWidth() {
        return 24 * density;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return false;
        }
        int action = event.getActionMasked();
        // Only a press starting within the rightmost 24 dp is taken, and returning false lets
        // other presses reach the views beneath. Later events of a taken gesture are handled
        // wherever they move.
        if (action == MotionEvent.ACTION_DOWN && event.getX() < getWidth() - stripWidth()) {
            return false;
        }
        dragging = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
        int count = recyclerView.getAdapter().getItemCount();
        if (dragging && count > 0) {
            // The touch height is clamped to the view and mapped linearly onto positions, e.g.
            // halfway down a 101-item list gives position 50.
            float fraction = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
            position = Math.round(fraction * (count - 1));
            recyclerView.scrollToPosition(position);
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (recyclerView == null) {
            return;
        }
        // Range is how far the content can scroll; when everything fits, no thumb is drawn.
        int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        if (range <= 0) {
            return;
        }
        float thumbHeight = 48 * density;
        // The thumb top moves from 0 down to the view height minus the 48 dp thumb, in proportion
        // to the scroll offset.
        float top = (getHeight() - thumbHeight) * recyclerView.computeVerticalScrollOffset() / range;
        paint.setColor(accent);
        canvas.drawRect(getWidth() - stripWidth() / 3, top, getWidth(), top + thumbHeight, paint);
        String title = dragging && sectionTitles != null && sectionTitles.hasSections()
                ? sectionTitles.titleAt(position) : null;
        if (title != null && !title.isEmpty()) {
            // Only the first letter, upper-cased, is drawn, in a circle level with the thumb's top
            // and left of the strip.
            String letter = title.substring(0, 1).toUpperCase();
            float size = 64 * density, left = getWidth() - stripWidth() - size;
            canvas.drawCircle(left + size / 2, top + size / 2, size / 2, paint);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            // Adding a third of the text size lowers the baseline so the letter sits roughly
            // centred in the circle.
            canvas.drawText(letter, left + size / 2, top + size / 2 + paint.getTextSize() / 3, paint);
        }
    }
}
