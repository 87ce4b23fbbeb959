/*
 * Binds one list row. The constructor looks up the child views once. Clicks on the row, or on its
 * clickable_view child when the layout has one, go to onItemClick, and clicks on the popup view go
 * to onPopupMenuClick; subclasses supply both handlers. A layout may leave out the single-line
 * text, the multi-line container, the second line or the play indicator, so the setters check
 * these for null and switch between one-line and two-line display. The play indicator and the
 * highlight share the text views' selected state, so showing or hiding the indicator also turns
 * the highlight on or off.
 */
package com.selnenix.cartunes.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenix.cartunes.albumart.AlbumArtDisplay;
import com.selnenix.cartunes.free.R;

public abstract class ListItemViewHolder extends RecyclerView.ViewHolder {
    private ViewGroup multiLineLayout;
    private TextView primaryLine;
    private TextView secondaryLine;
    private TextView singleLine;
    private View popupMenu;
    ImageView playIndicator;
    AlbumArtDisplay albumArt;

    public ListItemViewHolder(View mainView) {
        super(mainView);
        multiLineLayout = (ViewGroup) mainView.findViewById(R.id.multi_line_layout);
        primaryLine = (TextView) mainView.findViewById(R.id.line1);
        secondaryLine = (TextView) mainView.findViewById(R.id.line2);
        singleLine = (TextView) mainView.findViewById(R.id.single_line_text);
        albumArt = (AlbumArtDisplay) mainView.findViewById(R.id.albumart);
        playIndicator = (ImageView) mainView.findViewById(R.id.play_indicator);
        popupMenu = mainView.findViewById(R.id.popup_menu);

        // Falling back to the root view lets layouts without a separate clickable area still
        // deliver item clicks.
        View clickableView = mainView.findViewById(R.id.clickable_view);
        if (clickableView == null)
            clickableView = mainView;
        clickableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListItemViewHolder.this.onItemClick(v);
            }
        });

        // popupMenu is used here without a null check, so every inflated row layout has to contain
        // the popup_menu view.
        setPopupMenuClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListItemViewHolder.this.onPopupMenuClick(v);
            }
        });
    }

    /**
     * Called when the popup menu is clicked.
     */
    public abstract void onPopupMenuClick(View v);

    /**
     * Called when the viewHolder is clicked.
     */
    public abstract void onItemClick(View v);

    /**
     * Sets the selected state of each text view that exists, so any state-dependent text styling
     * in the layout follows it.
     */
    public void setHighlighted(boolean isHighlighted) {
        if (singleLine != null)
            singleLine.setSelected(isHighlighted);
        if (primaryLine != null)
            primaryLine.setSelected(isHighlighted);
        if (secondaryLine != null)
            secondaryLine.setSelected(isHighlighted);

    }

    public void hidePopupMenu() {
        popupMenu.setVisibility(View.GONE);
    }

    /**
     * Here primaryLine and secondaryLine are required; only the single line and its container may
     * be absent.
     */
    public void setTwoLines(String str1, String str2) {
        if (singleLine != null)
            singleLine.setVisibility(View.GONE);

        if (multiLineLayout != null)
            multiLineLayout.setVisibility(View.VISIBLE);
        primaryLine.setVisibility(View.VISIBLE);
        secondaryLine.setVisibility(View.VISIBLE);
        primaryLine.setText(str1);
        secondaryLine.setText(str2);
    }

    /**
     * Without a separate single-line view, the first line of the two-line pair shows the text and
     * the second line is hidden.
     */
    public void setSingleText(String line) {
        if (singleLine != null) {
            singleLine.setVisibility(View.VISIBLE);
            singleLine.setText(line);
            if (multiLineLayout != null)
                multiLineLayout.setVisibility(View.GONE);
        } else {
            primaryLine.setText(line);
            if (secondaryLine != null)
                secondaryLine.setVisibility(View.GONE);
        }
    }

    public void setPopupMenuClickListener(View.OnClickListener clickListener) {
        popupMenu.setOnClickListener(clickListener);
    }

    public AlbumArtDisplay getAlbumArt() {
        return albumArt;
    }

    /**
     * Showing the indicator also highlights the row. The rotation runs only while playing, so a
     * paused item keeps a still icon. The method does nothing when the layout has no indicator.
     */
    public void setPlayIndicator(Animation rotationAnimation, boolean playing) {
        if (playIndicator != null) {
            playIndicator.setVisibility(View.VISIBLE);
            setHighlighted(true);
            if (playing)
                playIndicator.startAnimation(rotationAnimation);
            else
                playIndicator.clearAnimation();
        }
    }

    public void hidePlayIndicator() {
        if (playIndicator != null) {
            setHighlighted(false);
            playIndicator.setVisibility(View.GONE);
            playIndicator.clearAnimation();
        }
    }
}
