/*
 * Draws the placeholder art and the current album inside CircularControlView, together with
 * previous albums that are still fading out. It animates each album between an inner square
 * (albumBounds) and the full view (viewBounds). setAlbum fades the old album out; handler message
 * 3 later fades the new one in. That fade-in, the expand/collapse animators and delayed handler
 * messages 1 and 2 all share alpha, lastBounds and fadingAlbums. drawBelow and drawAbove split the
 * drawing by zoom state.
 */
package com.selnenix.cartunes.controls;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.albumart.AlbumArtUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles drawing and transitioning between album artwork.
 */
public class AlbumFadeRenderer {
	Context context;
	CircularControlView view;

    BitmapDrawable placeholder;
    ObjectAnimator placeholderFadeIn;

	/**
	 * Mirrors the fade-in animator's value: 0 means the current album is treated as not shown, and
	 * 255 means fully shown.
	 */
	BitmapDrawable album; private int alpha;
	Rect viewBounds = new Rect();
	Rect albumBounds = new Rect();
	/**
	 * Copy of the bounds last applied, null until the first applyBounds. It sizes a newly set
	 * album and drives the size checks.
	 */
	Rect lastBounds;
	
	ValueAnimator expandAnimator, collapseAnimator;
	/**
	 * Each entry's target is an old album drawable. Entries leave the list when their animation
	 * ends or is cancelled, or all at once on message 3.
	 */
	final List<ObjectAnimator> fadingAlbums = new ArrayList<ObjectAnimator>();
	
	/**
	 * Bound to the creating thread's looper. Messages 1 and 2 are delayed collapse and expand.
	 * Message 3 ends a cross-fade: it drops old albums and starts the current album's fade-in.
	 */
	private final Handler handler = new Handler() {
		@Override 
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1: { // collapse
					startZoom(false, "delayed");
					break;
				}
				case 2: { // expand
					startZoom(true, "delayed");
					break;
				}
				case 3: { // delete old fading albums
					fadingAlbums.clear();
					if (!placeholderFadeIn.isRunning()
							&& placeholderFadeIn.getTarget()!=null)
						placeholderFadeIn.start();
					break;
				}
			}
		}
	};
	
	/**
	 * Only the fade-in animator updates alpha; fade-out animators just request a redraw.
	 */
	ValueAnimator.AnimatorUpdateListener alphaListener = new ValueAnimator.AnimatorUpdateListener() {
		public void onAnimationUpdate(ValueAnimator animation) {
			if (animation.equals(placeholderFadeIn)) {
				alpha = ((Integer)placeholderFadeIn.getAnimatedValue()).intValue();
			}
			view.postInvalidate();
		}
	};
	/**
	 * Moves every side out from albumBounds by the animated fraction of half the width gap. With
	 * view width 400 and album width 186, diff is 107, so at 0.5 each side moves 53 px; height
	 * also uses this width-based inset.
	 */
	ValueAnimator.AnimatorUpdateListener sizeListener = new ValueAnimator.AnimatorUpdateListener() {
		public void onAnimationUpdate(ValueAnimator animation) {
			Rect max = viewBounds;
			Rect min = albumBounds;
			Rect out = new Rect();
			
			// Figure out how much to inset the album by.
			int diff = (max.width() - min.width()) / 2;
			float inset = ((Float)animation.getAnimatedValue()).floatValue() * diff;
			out.left = min.left - (int)inset;
			out.top = min.top - (int)inset;
			out.right = min.right + (int)inset;
			out.bottom = min.bottom + (int)inset;
			
			applyBounds(out);
		}
	};
	/**
	 * Starting one zoom animator cancels the other, so the two never run together. When the
	 * fade-in ends while full screen is active, the album expands.
	 */
	Animator.AnimatorListener animationListener = new Animator.AnimatorListener() {
		public void onAnimationStart(Animator animator) {
			if (animator.equals(expandAnimator)) {
				collapseAnimator.cancel();
			}
			else if (animator.equals(collapseAnimator)) {
				expandAnimator.cancel();
			}
		}
		public void onAnimationRepeat(Animator animator) {}
		public void onAnimationEnd(Animator animator) {
			fadingAlbums.remove(animator);
			if (animator.equals(placeholderFadeIn)
					&& view.isFullScreenActive()) {
				startZoom(true, "done fading in");
			}
		}
		public void onAnimationCancel(Animator animator) {
			fadingAlbums.remove(animator);
		}
	};
	
	public AlbumFadeRenderer(Context context, CircularControlView view) {
		this.context = context;
		this.view = view;

		Bitmap placeholderBmp = AlbumArtUtils.getPlaceholderArt(context);
        this.placeholder = new BitmapDrawable(context.getResources(), placeholderBmp);

        // setAlbum retargets this animator to each new album, so after the first album it fades
        // the current album from 0 to 255 over 1.2 s.
        placeholderFadeIn = ObjectAnimator.ofInt(placeholder, "alpha", 0, 255);
		placeholderFadeIn.setDuration(1200);
		placeholderFadeIn.addUpdateListener(alphaListener);
		placeholderFadeIn.addListener(animationListener);
		
		// The zoom animators produce the inset fraction: 0 is albumBounds and 1 reaches
		// viewBounds.
		expandAnimator = ValueAnimator.ofFloat(0, 1);
		expandAnimator.setDuration(600);
		expandAnimator.addUpdateListener(sizeListener);
		expandAnimator.addListener(animationListener);
		
		collapseAnimator = ValueAnimator.ofFloat(1, 0);
		collapseAnimator.setDuration(600);
		collapseAnimator.addUpdateListener(sizeListener);
		collapseAnimator.addListener(animationListener);
	}
	
	/**
	 * The placeholder is always drawn. The albums are skipped here while a zoom runs, or when they
	 * are not at album size and full screen is active; in those cases drawAbove draws them.
	 */
	public void drawBelow(Canvas canvas) {
	    placeholder.draw(canvas);
        if (!isAtAlbumSize() && (view.isFullScreenActive() || isZooming())) return;

        // Recycled bitmaps are skipped because drawing them throws.
        if (album != null && alpha > 0 && !album.getBitmap().isRecycled()) {
            album.draw(canvas);
        }
        if (fadingAlbums!=null && fadingAlbums.size()>0) {
            for (ObjectAnimator fadeAnimator : fadingAlbums) {
                BitmapDrawable fadingAlbum = (BitmapDrawable)fadeAnimator.getTarget();
                if (fadingAlbum!=null && !fadingAlbum.getBitmap().isRecycled())
                    fadingAlbum.draw(canvas);
            }
        }
	}
	
	/**
	 * Draws the albums only when they are not at album size and full screen is active, a zoom
	 * runs, or they already fill the view.
	 */
	public void drawAbove(Canvas canvas) {
		if (isAtAlbumSize() || (!view.isFullScreenActive() 
		        && !isZooming() && !isAtViewSize())) return;

		if (album != null && alpha > 0 && !album.getBitmap().isRecycled()) {
			album.draw(canvas);
		}
		if (fadingAlbums!=null && fadingAlbums.size()>0) {
			for (ObjectAnimator o : fadingAlbums) {
                BitmapDrawable fadingAlbum = (BitmapDrawable)o.getTarget();
                if (fadingAlbum!=null && !fadingAlbum.getBitmap().isRecycled())
                    fadingAlbum.draw(canvas);
			}
		}
	}
	
	/**
	 * True only when the current album is fully opaque, no fade or zoom is running, and it is not
	 * sitting at album size.
	 */
	public boolean isFullyShown() {
		return (alpha==0xFF 
				&& album!=null 
				&& !placeholderFadeIn.isRunning()
				&& fadingAlbums.size()==0
				&& !isZooming()
				&& !isAtAlbumSize());
	}

    public boolean isZooming() {
        return expandAnimator.isRunning() || collapseAnimator.isRunning();
    }

    /**
     * The album square spans 26.75% to 73.2% of each dimension, so width 400 gives left 107 and
     * right 292. The current album then snaps, without animation, to whichever size matches the
     * full-screen state.
     */
    public void layout(int height, int width, Rect bounds) {
        viewBounds.set(bounds);
        albumBounds.top = (int)(height * 0.2675f);
        albumBounds.left = (int)(width * 0.2675f);
        albumBounds.bottom = (int)(height * 0.7320f);
        albumBounds.right = (int)(width * 0.7320f);
        if (placeholder != null) {
            placeholder.setBounds(albumBounds);
        }
        if (album != null) {
            if (view.isFullScreenActive())
                applyBounds(viewBounds);
            else
                applyBounds(albumBounds);
        }
    }
	
	/**
	 * Pending zoom and cleanup messages are dropped first so they cannot act on the new album.
	 */
	public void setAlbum(BitmapDrawable newAlbum) {
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "***** setAlbum: "+(newAlbum!=null?"NEW ALBUM":"NO ALBUM"));
		handler.removeMessages(2);
		handler.removeMessages(1);
		handler.removeMessages(3);
		
		// Within 2 seconds of the last resume,
		// just jump straight to the new album (no fade).
		if ((System.currentTimeMillis()-view.getLastResumeTime())<2000) {
			album = newAlbum;
			alpha = 0xFF;
			fadingAlbums.clear();
			applyBounds(albumBounds);
			if (album!=null) album.setAlpha(0xFF);
			if (view.isFullScreenActive()) startZoom(true, "fresh start");
		}			
		else {
			// Fade the old album out.
			placeholderFadeIn.cancel();
			placeholderFadeIn.setTarget(null);
			if (album != null && (alpha>0)) {
				ObjectAnimator fadeAlbum = ObjectAnimator.ofInt(album, "alpha", alpha, 0);
				fadeAlbum.setDuration(1200);
				fadeAlbum.addUpdateListener(alphaListener);
				fadeAlbum.addListener(animationListener);
				fadeAlbum.start();
				fadingAlbums.add(fadeAlbum);
			}
			
			// Switch to the new album and fade it in.
			album = newAlbum;
			alpha = 0;
			placeholderFadeIn.setTarget(newAlbum);
			if (newAlbum!=null) {
				newAlbum.setAlpha(0);
				// Starts at the size last applied, so the new album lines up with the fading one
				// before the collapse.
				newAlbum.setBounds(lastBounds != null ? lastBounds : albumBounds);
				startZoom(false, "starting new album");
				Message msg = handler.obtainMessage(3);
				// The fade-in starts at once when nothing is fading out. Otherwise it waits 2 s,
				// which outlasts the 1.2 s fade-out.
				if (fadingAlbums.size()==0) 
					handler.sendMessageDelayed(msg, 0);
				else 
					handler.sendMessageDelayed(msg, 2000);
			}
			else {
				startZoom(false, "no new album");
			}
		}
	}
	
	/**
	 * Current and fading albums all share one rectangle, and lastBounds keeps a separate copy for
	 * the size checks.
	 */
	void applyBounds(Rect bounds) {
		lastBounds = new Rect(bounds);
		if (album != null) album.setBounds(bounds);
		if (fadingAlbums!=null && fadingAlbums.size()>0) {
			for (ObjectAnimator a : fadingAlbums) {
				Drawable d = (Drawable)a.getTarget();
				if (d!=null) {
					d.setBounds(bounds);
				}
			}
		}
		view.invalidate();
	}
	
	/**
	 * Compares widths only, with a 10 px tolerance. It returns false during any zoom or before
	 * bounds were ever applied.
	 */
	boolean isAtViewSize() {
	    if (isZooming() || lastBounds==null) return false;
	    final Rect max = viewBounds;
	    return (Math.abs(max.width()-lastBounds.width()) < 10);
	}
	
	boolean isAtAlbumSize() {
		if (isZooming() || lastBounds==null) return false;
		final Rect min = albumBounds;
		return (Math.abs(min.width()-lastBounds.width()) < 10);		
	}
	
	/**
	 * Replaces any pending zoom of the same direction. The message is obtained before
	 * removeMessages but queued only after it, so it survives the removal.
	 */
	void scheduleZoom(boolean expand, long millis, String reason) {
		Message msg;
		if (expand) {
			msg = handler.obtainMessage(2);
			handler.removeMessages(2);
		}
		else {
			msg = handler.obtainMessage(1);
			handler.removeMessages(1);
		}
		handler.sendMessageDelayed(msg, millis);
	}
	
	/**
	 * Dropping pending delayed zooms lets an immediate zoom override them.
	 */
	void startZoom(boolean expand, String reason) {
		handler.removeMessages(2);
		handler.removeMessages(1);
		
		// shortcircuit if we have no album loaded
		if ((album==null || alpha==0) && fadingAlbums.size()==0) {
			applyBounds(albumBounds);
			return;
		}
		
		// Only if fading in: shortcircuit if the album is already zoomed all the way in
		if (expand && (album==null || alpha==0 || expandAnimator.isRunning() || isAtViewSize())) {
			return;
		}
		
		// Only if fading out: shortcircuit if the album is already zoomed all the way out
		if (!expand && (collapseAnimator.isRunning() || isAtAlbumSize())) {
			return;
		}
			
		if (expand) {
			float startValue = 0f;
			// A reversal continues from the other animator's current fraction: a collapse at 0.4
			// becomes an expand from 0.4 to 1, with no jump. The value must be read before
			// start(), because the start callback cancels the other animator.
			if (collapseAnimator.isRunning()) {
				startValue = ((Float)collapseAnimator.getAnimatedValue()).floatValue(); 
			}
			expandAnimator.setFloatValues(startValue, 1f);
			expandAnimator.start();
		}
		else {
			float startValue = 1f;
			if (expandAnimator.isRunning()) {
				startValue = ((Float)expandAnimator.getAnimatedValue()).floatValue(); 
			}
			collapseAnimator.setFloatValues(startValue, 0f);
			collapseAnimator.start();			
		}
	}
}
