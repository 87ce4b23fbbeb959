/*
 * Draws a square, circular player control: eight icons on a ring over album art, with the art
 * layers painted by an AlbumFadeRenderer. Touch handling is split between two objects. The
 * CircularTouchListener set in the constructor tracks finger positions, while this view turns
 * distance from the center into a ring ratio and the touch angle into one of eight 45-degree
 * segments, each tied to an action on the CircularPlayerFragment. A full-screen mode, kept in the
 * default SharedPreferences, zooms the art in while playing and hides the ring once the art is
 * fully shown; onGestureStart zooms it out and onGestureEnd schedules it back. Icon tints come
 * from theme attributes through the ThemeManager's IconCache.
 */
package com.selnenix.cartunes.controls;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.colorfilter.ColorFilterGenerator;
import com.selnenix.cartunes.colorfilter.IconCache;
import com.selnenix.cartunes.colorfilter.IconCache.ButtonType;
import com.selnenix.cartunes.colorfilter.IconCache.IconSet;
import com.selnenix.cartunes.colorfilter.IconTarget;
import com.selnenix.cartunes.colorfilter.ThemeManager;
import com.selnenix.cartunes.fragments.CircularPlayerFragment;
import com.selnenix.cartunes.free.R;

public class CircularControlView extends ImageView {

	/**
	 * Set by markResumeTime and only read back through getLastResumeTime; nothing else in this
	 * view uses it.
	 */
	private long lastResumeTime;

    Context context;
	
	/**
	 * Must be set through setPlaybackFragment before any gesture runs with performAction true,
	 * because handleAngle calls it with no null check.
	 */
	CircularPlayerFragment playbackFragment = null;
	
	AlbumFadeRenderer renderer;
	
	Paint linePaint = null;
	Paint iconPaint = null;
	Paint dimmedPaint = null;
	Paint highlightPaint = null;
	Paint voicePaint = null;
	
	Paint overlayPaint = null;
	Paint fadePaint = null;
	
	/**
	 * Both arrays are indexed by segment 0-7 in the iconOrder of layoutIcons and are filled only
	 * there. glyphIcons holds the shadow drawables, and its entries may be null.
	 */
	BitmapDrawable[] normalIcons = new BitmapDrawable[8];
	BitmapDrawable[] glyphIcons = new BitmapDrawable[8];
	
	int centerX = 0;
	int centerY = 0;
	
	Drawable background;
	
	/**
	 * -1 means no segment is highlighted; otherwise it holds 0-7, set by handleAngle and cleared
	 * when a gesture starts or ends or a drag is too short.
	 */
	int selectedSegment = -1;
    /**
     * In onDraw, repeatState 0 dims the repeat icon, shuffleState 0 dims the shuffle icon, and
     * only shuffleState 2 leaves the infinite-playlist icon undimmed.
     */
    public int repeatState = 0;
	public int shuffleState = 0;
	private boolean playing = false;

    public boolean touchEnabled = false;

    CircularTouchListener gestureHandler;

    /**
     * iconSizePercent scales the icon size against a 435-pixel reference width. The three ratios
     * are fractions of half the view width.
     */
    int iconSizePercent;
    float backgroundAlpha;
    float innerRadiusRatio;
    float iconRadiusRatio;
    float outerRadiusRatio;
    int minTouchPx;

    /**
     * Saved under the key fullScreenMode by saveFullScreenMode and read back by
     * restoreFullScreenMode.
     */
    boolean fullScreenMode = false;

 	public CircularControlView (Context context) {
        this(context, null);
    }

	public CircularControlView (Context context, AttributeSet attrs) {
		super(context, attrs);

        gestureHandler = new CircularTouchListener(this);
        setOnTouchListener(gestureHandler);

        this.context = context;

        renderer = new AlbumFadeRenderer(context, this);
		
		linePaint = new Paint();
		linePaint.setColor(Color.YELLOW);
        linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(5);
        // Draws the drag line from the touch-down point to the current finger position in onDraw.
        linePaint.setShadowLayer(9, 0, 0, Color.YELLOW);

        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.PlayerIconAttrs, 0, 0);

        background = a.getDrawable(R.styleable.PlayerIconAttrs_playerRingBackground);
        iconSizePercent = a.getInt(R.styleable.PlayerIconAttrs_playerRingIconSize, 68);
        backgroundAlpha = a.getFloat(R.styleable.PlayerIconAttrs_playerRingBackgroundAlpha, 1.0f);

        // Attribute values are whole percentages: the defaults 55, 78 and 100 give inner, icon and
        // outer ratios of 0.55, 0.78 and 1.0.
        innerRadiusRatio = a.getInt(R.styleable.PlayerIconAttrs_playerRingInnerRadius, 55) * 0.01f;
        iconRadiusRatio = a.getInt(R.styleable.PlayerIconAttrs_playerRingIconRadius, 78) * 0.01f;
        outerRadiusRatio = a.getInt(R.styleable.PlayerIconAttrs_playerRingOuterRadius, 100) * 0.01f;

        iconPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		dimmedPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		highlightPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        voicePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        // Color attributes that are absent read as 0, and an absent contrast reads as 0.
        Integer contrast = a.getInt(R.styleable.PlayerIconAttrs_playerFilterContrast, 0);
        Integer iconSetIdx = a.getInt(R.styleable.PlayerIconAttrs_playerIconSet, IconSet.Ring.ordinal());
        Integer normalColor = a.getColor(R.styleable.PlayerIconAttrs_playerIconColorNormal, 0);
        Integer dimmedColor = a.getColor(R.styleable.PlayerIconAttrs_playerIconColorDimmed, 0);
        Integer highlightColor = a.getColor(R.styleable.PlayerIconAttrs_playerIconColorPressed, 0);
        Integer voiceColor = a.getColor(R.styleable.PlayerIconAttrs_playerIconVoiceColor, 0);
        Integer backgroundColor = a.getColor(R.styleable.PlayerIconAttrs_playerRingTint, 0);
        a.recycle();

        ThemeManager manager = ThemeManager.getInstance();
        // Outside the layout editor the ThemeManager must already be initialized, since its
        // IconCache is used right after. In edit mode it is initialized here from this view's
        // theme.
        if (manager == null && isInEditMode()) {
            ThemeManager.getInstance();
            ThemeManager.initialize(this.context, getContext().getTheme());
            manager = ThemeManager.getInstance();
        }

        IconCache iconCache = manager.getIconCache();

        IconSet iconSet = iconCache.setIconSet(iconSetIdx);

        // Every tint filter is built relative to the average color of the player's Next icon.
        int nextColor = ColorFilterGenerator.averageColor(iconCache.getIcon(IconTarget.Player, ButtonType.Next));
        if (normalColor != null)
            iconPaint.setColorFilter(ColorFilterGenerator.createFilter(iconSet, nextColor, normalColor, contrast));
        if (dimmedColor != null)
            this.dimmedPaint.setColorFilter(ColorFilterGenerator.createFilter(iconSet, nextColor, dimmedColor, contrast));
        if (highlightColor != null)
            highlightPaint.setColorFilter(ColorFilterGenerator.createFilter(iconSet, nextColor, highlightColor, contrast));
        if (voiceColor != null)
            voicePaint.setColorFilter(ColorFilterGenerator.createFilter(iconSet, nextColor, voiceColor, contrast));
        // The ring background is tinted by multiplying with playerRingTint, and only when a
        // background drawable was given.
        if (backgroundColor != null && background != null)
            background.setColorFilter(new PorterDuffColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY));

        // overlayPaint exists only when the icon set has a positive shadow alpha; otherwise it
        // stays null, and onDraw draws the shadow glyphs with no paint.
        if (iconCache.getShadowAlpha() > 0) {
            overlayPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            overlayPaint.setAlpha(iconCache.getShadowAlpha());
        }

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // 2 x 1.5 x 3 = 9 scaled pixels, so a scaled density of 3 gives 27 px.
        minTouchPx = (int)(2f * 1.5f * 3f * metrics.scaledDensity);

        // This runs while playing is still false, so it only loads the saved flag and starts no
        // zoom.
        restoreFullScreenMode();
	}

    /**
     * Zooms only when already playing; otherwise the loaded flag waits until setPlaying(true)
     * schedules the zoom.
     */
    public void restoreFullScreenMode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        fullScreenMode = prefs.getBoolean("fullScreenMode", false);
        if (playing) {
            renderer.startZoom(fullScreenMode, "load initial state");
        }
    }

    public void saveFullScreenMode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEd = prefs.edit();
        prefsEd.putBoolean("fullScreenMode", fullScreenMode);
        // commit writes synchronously, unlike the apply used for the hint time.
        prefsEd.commit();
    }

    public void setPlaybackFragment(CircularPlayerFragment playbackFragment) {
		this.playbackFragment = playbackFragment;
	}

	/**
	 * Stopping zooms the art out at once, and starting in full-screen mode zooms it in after 400
	 * ms. The renderer is told before the playing field changes, and the redraw then updates the
	 * icon dimming.
	 */
	public void setPlaying(boolean playing) {
        if (!playing) {
            renderer.startZoom(false, "done playing");
        } else if (playing && fullScreenMode) {
            renderer.scheduleZoom(true, 400, "starting to play");
        }

		this.playing = playing;
		redraw();
	}

    public void markResumeTime() {
        lastResumeTime = System.currentTimeMillis();
    }

    public long getLastResumeTime() {
        return lastResumeTime;
    }

	public void redraw() {
		invalidate();
	}
	
	/**
	 * A null bitmap clears the renderer's album; any other bitmap is wrapped in a dithered
	 * drawable first.
	 */
	public void setAlbum(Bitmap albumPic) {
		if (albumPic != null) {
			BitmapDrawable albumArt = new BitmapDrawable(getResources(), albumPic);
			albumArt.setDither(true);
			renderer.setAlbum(albumArt);
		} else {
			renderer.setAlbum((BitmapDrawable) null);
		}

        redraw();
	}

	/**
	 * Forces a square from the smaller of the two spec sizes, whatever the spec modes: 800 x 600
	 * gives 600 x 600.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		int viewWidth;
		int viewHeight;
		
		if (desiredWidth > desiredHeight) {
			viewWidth = viewHeight = desiredHeight;
		} else {
			viewWidth = viewHeight = desiredWidth;
		}
		
		setMeasuredDimension(viewWidth, viewHeight);
	}
	
	/**
	 * Recomputes the center, the square bounds shared by the background and the renderer, and the
	 * icon size. At w = 600 with the default 68 percent, the icon size is 600 / 435 x 68 = 93.8,
	 * rounded to 94.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		centerX = w/2;
		centerY = h/2;
		int iconsHalf = Math.min(w, h)/2;
		Rect widgetSize = new Rect(centerX-iconsHalf, centerY-iconsHalf, centerX+iconsHalf, centerY+iconsHalf);
		
		if (background != null) {
			background.setBounds(widgetSize);
		}

		renderer.layout(w, h, widgetSize);

        double iconSize = 1.0 * w / 435.0 * iconSizePercent;

        layoutIcons((int) Math.round(iconSize));

        redraw();
	}

    public boolean isFullScreenActive() {
        return fullScreenMode && !gestureHandler.hasDownPoint() && playing;
    }

	/**
	 * u is the icon edge in pixels. An odd value drops by one so halfU is exact and each icon
	 * spans exactly u pixels: 95 becomes 94, with halfU 47.
	 */
	void layoutIcons(int u) {

        if (u % 2 == 1) {
            u -= 1;
        }

        Resources res = context.getResources();
		// The icon and shadow drawables are created again from the IconCache on each call.
		IconCache iconCache = ThemeManager.getInstance().getIconCache();
		
		// The array position is the segment index, and segment i sits at 45 x i degrees, so this
		// order must match the branches of handleAngle and the dimming rules in onDraw.
		ButtonType[] iconOrder = new ButtonType[] {
                ButtonType.Next, ButtonType.Infinite,
                ButtonType.Play_Pause, ButtonType.Repeat,
                ButtonType.Previous, ButtonType.Shuffle,
                ButtonType.Voice, ButtonType.Playlist
		};
		
		for (int i = 0; i < 8; i++) {
			normalIcons[i] = new BitmapDrawable(res, iconCache.getIcon(IconTarget.Player, iconOrder[i]));
			glyphIcons[i] = iconCache.getShadowDrawable(iconOrder[i]);
		}

        int halfU = Math.round(u /1f / 2f);
        // Icon centers lie on a circle of iconRadiusRatio times half the width: a width of 600 at
        // 0.78 gives 234 px.
        int iconRing = (int)(iconRadiusRatio * getWidth()/2f);
		int[] angles = new int[] { 0, 45, 90, 135, 180, 225, 270, 315 };

        for (int i = 0; i < 8; i++){
            double theta = Math.toRadians(angles[i]);

            // y is subtracted because screen y grows downward, so 90 degrees points straight up.
            // At 45 degrees with radius 234 around (300, 300), the center lands at (465, 135).
            int cy = centerY - (int)( iconRing * Math.sin(theta));
            int cx = centerX + (int)( iconRing * Math.cos(theta));
            normalIcons[i].setBounds(cx - halfU, cy - halfU, cx + halfU, cy + halfU);

            if (glyphIcons[i] != null) {
                // The glyph is scaled by the icon's factor (u over the icon's intrinsic width) and
                // shifted down and right by 3 scaled pixels. Moving cx and cy here affects only
                // the glyph, because the icon bounds are already set.
                float iconScale = 1f * u / normalIcons[i].getIntrinsicWidth();

                int halfDim = (int)(iconScale * glyphIcons[i].getIntrinsicWidth());

                // get half of the scaled size, then offset it by the scaled shadow distance
                halfDim = Math.round(halfDim /1f / 2f);

                int offset = (int)(3 * iconScale);
                cx += offset;
                cy += offset;

                glyphIcons[i].setBounds(
                        cx - halfDim,
                        cy - halfDim,
                        cx + halfDim,
                        cy + halfDim);
            }
        }
	}

    /**
     * Clears the highlight and, in full-screen mode, zooms the art out at once.
     */
    public void onGestureStart() {
        selectedSegment = -1;

        if (fullScreenMode) {
            renderer.startZoom(false, "touch start");
        }

        redraw();
    }

    /**
     * After a touch in full-screen mode while playing, the zoom back in is scheduled for 2 seconds
     * later.
     */
    public void onGestureEnd() {
        selectedSegment = -1;

        if (fullScreenMode && playing) {
            renderer.scheduleZoom(true, 2000, "touch end");
        }

        redraw();
    }

    /**
     * The mode flips only while playing, and the new value is not saved here; saveFullScreenMode
     * does that.
     */
    void toggleFullScreen() {
        if (playing) {
            fullScreenMode = !fullScreenMode;
            renderer.startZoom(fullScreenMode, "toggle fullscreen");
        } else {
            CarTunesApp.showToast(context, R.string.fullscreen_not_available);
        }
    }

    /**
     * Limits the size hint to once per 8 seconds. The time lives in SharedPreferences, so the
     * limit outlasts this view, and it is updated only when the hint is allowed.
     */
    private boolean shouldShowSizeHint() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long lastTime = prefs.getLong("lastArtSizeHintTime", 0L);
        boolean showHint;

        if (System.currentTimeMillis() - lastTime < 1000L * 8L) {
            showHint = false;
        } else {
            SharedPreferences.Editor prefsEd = prefs.edit();
            prefsEd.putLong("lastArtSizeHintTime", System.currentTimeMillis());
            prefsEd.apply();
            showHint = true;
        }

        return showHint;
    }

    /**
     * A drag counts once the finger is more than a fifth of the width from its down point, which
     * is 120 px on a 600 px view. The segment then comes from getDownAngle rather than the current
     * touch angle. Shorter drags clear the selection and return false.
     */
    public boolean handleScroll(boolean performAction) {
        boolean handled;

        double gestureLength = (double)getWidth() / 5.0;
        int moveRange = (int)gestureLength;
        if (gestureHandler.distanceFromDown() > moveRange) {
            handleAngle(gestureHandler.getDownAngle(), performAction);
            handled = true;
        } else {
            selectedSegment = -1;
            handled = false;
        }

        return handled;
    }

    /**
     * True in full-screen mode until the renderer is back at album size.
     */
    boolean isIconsHidden() {
        return (fullScreenMode && !renderer.isAtAlbumSize());
    }

    /**
     * released decides whether the hit segment's action runs or the segment is only highlighted.
     * At width 600, a touch 200 px from the center gives a ratio of 0.67, inside the defaults 0.55
     * to 1.0, so it hits. Returns true only for a ring hit.
     */
    public boolean handleRingTouch(boolean ringDisabled, boolean released) {
        boolean handled;

        // Only a touch on the live ring, between the inner and outer ratios, hits a segment. A
        // release inside the inner ring may show a hint instead.
        float rRatio = getRadiusRatio();
        if (!ringDisabled && rRatio > innerRadiusRatio && rRatio < outerRadiusRatio) {
            handleAngle(gestureHandler.angleTo(centerX, centerY), released);
            handled = true;
        } else {
            // shouldShowSizeHint is tested last, so its timestamp is only updated for a release
            // inside the inner circle.
            if (released &&
                rRatio < innerRadiusRatio &&
                shouldShowSizeHint()) {
                if (playing) {
                    CarTunesApp.showToast(context, R.string.fullscreen_settings_hint);
                } else {
                    CarTunesApp.showToast(context, R.string.fullscreen_not_available);
                }
            }
            handled = false;
        }

        return handled;
    }

    /**
     * Vibrates for 250 ms on every long press, even one that ends up unhandled. In full-screen
     * mode any long press toggles the mode; otherwise only one inside the inner circle does.
     */
    @Override
    public boolean performLongClick() {
        boolean handled;
        Vibrator vs = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        vs.vibrate(250);

        if (fullScreenMode) {
            toggleFullScreen();
            handled = true;
        } else if (getRadiusRatio() < innerRadiusRatio) {
            toggleFullScreen();
            handled = true;
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Distance from the center divided by half the width. It also refreshes centerX and centerY
     * from the current size.
     */
    float getRadiusRatio() {
        float radius = getWidth() / 2;
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;

        float rRatio = gestureHandler.distanceTo(centerX, centerY) / radius;
        return rRatio;
    }

    /**
     * Each segment covers 45 degrees centered on 45 x i, and segment 0 spans 337.5 through 22.5,
     * so any angle at or above 337.5 or at or below 22.5 selects it. Shared boundaries go to the
     * earlier branch: exactly 22.5 gives segment 0. With performAction false the segment is only
     * highlighted.
     */
    void handleAngle(double angle, boolean performAction) {
        if (angle >= 337.5 || angle <= 22.5) {
            if (performAction) playbackFragment.playNext();
            selectedSegment = 0;
        } else if (angle >= 22.5 && angle <= 67.5) {
            if (performAction) playbackFragment.toggleInfinitePlaylist();
            selectedSegment = 1;
        } else if (angle >= 67.5 && angle <= 112.5) {
            if (performAction) playbackFragment.togglePlayPause();
            selectedSegment = 2;
        } else if (angle >= 112.5 && angle <= 157.5) {
            if (performAction) playbackFragment.cycleRepeatMode();
            selectedSegment = 3;
        } else if (angle >= 157.5 && angle <= 202.5) {
            if (performAction) playbackFragment.playPrevious();
            selectedSegment = 4;
        } else if (angle >= 202.5 && angle <= 247.5) {
            if (performAction) playbackFragment.toggleShuffleMode();
            selectedSegment = 5;
        } else if (angle >= 247.5 && angle <= 292.5) {
            if (performAction) playbackFragment.launchVoiceSearch();
            selectedSegment = 6;
        } else if (angle >= 292.5 && angle <= 337.5) {
            if (performAction) playbackFragment.showNowPlaying();
            selectedSegment = 7;
        }

        redraw();
    }
	
	/**
	 * Layers from bottom to top: the renderer's lower layer, the background ring and icons, the
	 * renderer's upper layer, then the drag line. The ring and icons are skipped only when full
	 * screen is active and the art is fully shown.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
        CircularTouchListener tl = gestureHandler;

        this.renderer.drawBelow(canvas);

        if (!isFullScreenActive() || !this.renderer.isFullyShown()) {
            if (background != null) {
                // A backgroundAlpha of 1 or more is opaque; below that it scales 255, so 0.5 gives
                // 127.
                if (backgroundAlpha >= 1.0f) {
                    background.setAlpha(255);
                } else {
                    background.setAlpha((int)(255f * backgroundAlpha));
                }
                background.draw(canvas);
            }

            for (int i = 0; i < 8; i++) {
                // The first matching rule wins, so the highlight beats dimming. Segments 0, 2, 4
                // and 7 dim when not playing, segment 1 dims unless shuffleState is 2, segment 3
                // dims when repeatState is 0, segment 5 dims when shuffleState is 0, and segment 6
                // always uses the voice tint.
                Paint paint = iconPaint;

                if (i == selectedSegment) {
                    paint = highlightPaint;
                } else if (i == 0 && !playing) {
                    paint = dimmedPaint;
                } else if (i == 1 && shuffleState != 2) {
                    paint = dimmedPaint;
                } else if (i == 2 && !playing) {
                    paint = dimmedPaint;
                } else if ((i == 3 && repeatState == 0)) {
                    paint = dimmedPaint;
                } else if (i == 4 && !playing) {
                    paint = dimmedPaint;
                } else if ((i == 5 && shuffleState == 0)) {
                    paint = dimmedPaint;
                } else if (i == 6) {
                    paint = voicePaint;
                } else if (i == 7 && !playing) {
                    paint = dimmedPaint;
                }

                // The shadow glyph is drawn first so the icon covers it.
                if (glyphIcons[i] != null) {
                    canvas.drawBitmap(glyphIcons[i].getBitmap(), null, glyphIcons[i].getBounds(), this.overlayPaint);
                }

                canvas.drawBitmap(normalIcons[i].getBitmap(), null, normalIcons[i].getBounds(), paint);
            }
        }

        this.renderer.drawAbove(canvas);

        // The line appears only once the finger is more than 20 px from where it went down.
        if (tl.hasDownPoint() && tl.distanceFromDown() > 20) {
			canvas.drawLine(
                    tl.getDownX(), tl.getDownY(),
                    tl.getTouchX(), tl.getTouchY(),
                    this.linePaint);
		}
	}
}
