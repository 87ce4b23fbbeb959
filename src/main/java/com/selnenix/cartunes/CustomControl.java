/*
 * Draws a square circular media controller: album art in the middle and eight button sprites
 * spaced every 45 degrees around it, each drawn from one of six stacked state rows. A touch picks
 * a button in one of two ways. A drag longer than a fifth of the width picks the button in the
 * drag's direction. A near-still touch inside a ring around the center picks the button at that
 * angle. The chosen button glows while the finger is down, and only ACTION_UP calls the matching
 * MediaPlaybackActivity method. onSizeChanged must run before drawing, because it derives the
 * scale and loads and places the sprite set; the public playback fields choose disabled or
 * alternate rows in onDraw.
 */
package com.selnenix.cartunes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class CustomControl extends ImageView implements View.OnTouchListener {
	private static final String TAG = "CarTunes";
	/**
	 * The constructor multiplies this by scaledDensity, so a scaledDensity of 1.5 gives a text
	 * size of 13 after truncation.
	 */
	private static final int BASE_FONT_SIZE = 9;

	Context mContext;
	private BitmapDrawable mControlImage;
	private BitmapDrawable mAlbum;
	
	/**
	 * The start is set on ACTION_DOWN and the end on every event; all four become -1 on lift or
	 * cancel, which hides the drag line in onDraw.
	 */
	private int touchStartX=0, touchStartY=0, touchEndX=0, touchEndY=0;
	
	/**
	 * Set once a move goes more than 35 pixels from the start on either axis. While it is set, the
	 * ring test is skipped and only drag direction can choose a button. The next ACTION_DOWN
	 * clears it.
	 */
	private boolean ignoreClick = false;
	
	int 	mAlbumLeft,
			mAlbumTop,
			mAlbumRight,
			mAlbumBottom;

	int mFontSize;
	
	private MediaPlaybackActivity playbackActivity = null;
	private Paint mPaint = null;
	private Paint mSubtitlePaint;

	/**
	 * Indexed by position on the circle: 0 at the right, counting counterclockwise in 45 degree
	 * steps. buttonRect holds the six source rows that all eight sheets share.
	 */
	private BitmapDrawable[] mButtons = new BitmapDrawable[8];
	Rect[] buttonRect = new Rect[6];
	private final static int BUTTON_DARK=0, 
	BUTTON_NORMAL=1, 
	BUTTON_DISABLED=2, 
	BUTTON_DISABLED2=3, 
	BUTTON_NORMAL2=4,
	BUTTON_GLOW=5;
	
	/**
	 * View width over control bitmap width. Dividing a touch distance by it maps the distance back
	 * to source pixels, where the ring limits 120 and 230 apply.
	 */
	double ratio=0;
	int centerX = 0;
	int centerY = 0;
	
	// index of the pressed button, -1 = none
	int mClickedButton=-1;
	/**
	 * Written from outside and read only by onDraw to pick sprite rows, so a change shows at the
	 * next redraw.
	 */
	public int repeatMode = 0;
	public int shuffleMode= 0;
	public boolean isPlaying = false;
	public boolean isWelcome = false;
	
	public CustomControl(Context context) {
		this(context, null);
	}

	public CustomControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setOnTouchListener(this);
		
		mContext = context;
		mControlImage = (BitmapDrawable ) context.getResources().getDrawable(R.drawable.control);

		mPaint = new Paint();
        mPaint.setColor(0xffffff00);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(5);
        mPaint.setShadowLayer(9, 0, 0, 0xffffff00);
        
        DisplayMetrics displayMetrics = new DisplayMetrics(); 
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics); 
        mFontSize = (int) (BASE_FONT_SIZE * displayMetrics.scaledDensity);
        		
        mSubtitlePaint = new Paint();
        mSubtitlePaint.setAntiAlias(true);
        mSubtitlePaint.setTextSize(mFontSize);
        mSubtitlePaint.setColor(0xffffffff);
        mSubtitlePaint.setTextAlign(Paint.Align.CENTER);
        mSubtitlePaint.setStrokeWidth(5);
        mSubtitlePaint.setShadowLayer(10, 0, 0, 0xffffffff);
	}
	
	public void setPlaybackActivity( MediaPlaybackActivity mediaPlaybackActivity )
	{
		playbackActivity = mediaPlaybackActivity;
	}
	
	/**
	 * Uses the box from the last onSizeChanged, which is all zero before the first layout. A null
	 * album is stored without a redraw, and onDraw then skips the art.
	 */
	public void setAlbum (BitmapDrawable a) {
		mAlbum = a;
		if (mAlbum != null) {
			mAlbum.setBounds(mAlbumLeft, mAlbumTop, mAlbumRight, mAlbumBottom);
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Keeps the view square at its smaller side so the circle fits; 480 by 800 becomes 480 by
		// 480.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (width > height) {
			width = height;
		} else {
			height = width;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// The album box spans 31.6% to 68.45% of the side; a 400 pixel view gives 126 to 273.
		// Width and height are equal after onMeasure, so mixing them still yields a square.
		mAlbumTop = (int) (getWidth()*.316F); 
		mAlbumLeft =  (int) (getHeight()*.316F);
		mAlbumBottom = (int) (getWidth()*.6845F);
		mAlbumRight = (int) (getHeight()*.6845F);
		
		if (mAlbum != null) {
			mAlbum.setBounds(mAlbumLeft, mAlbumTop, mAlbumRight, mAlbumBottom);
		}

		// calculate scale ratio
		centerX = getWidth()/2;
		centerY = getHeight()/2;
		ratio = (1.0*getWidth())/mControlImage.getBitmap().getWidth(); 
		
		// calculate image sizes and placements
		int buttonWidth=62;
		// Ring radius in source pixels: half the bitmap width, minus the 62 pixel button, plus 18.
		// A 320 pixel bitmap gives 116; at ratio 1.5 that is an offset of 174 and a button size of
		// 93, which selects the 76 set.
		int offset = mControlImage.getIntrinsicWidth()/2-buttonWidth+18;
		int buttonSize = (int) Math.round(buttonWidth*ratio);
		int actualOffset = (int) (offset*ratio);
		// Must come after centerX and centerY are set, because the buttons are placed around them.
		loadButtonImages(buttonSize, actualOffset);
		postInvalidate();
	}
	
    /**
     * Chooses the sprite set nearest the requested width, slices its six state rows and places the
     * eight buttons on a circle of radius offset. The bounds are sized from the chosen set's
     * nominal width, not from the requested one.
     */
    public void loadButtonImages(int mButtonWidth, int offset){
    	int buttonWidthSrc, buttonHeightSrc, buttonWidth;
    	Context c = mContext;
    	// Odd widths round up first: 47 becomes 48 and still gets the 38 set, while 49 becomes 50
    	// and gets the 62 set.
    	if (mButtonWidth % 2 == 1) mButtonWidth += 1;
    	if (mButtonWidth <= 48) {
    		buttonWidth = 38;
    		mButtons[0] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_next_38);
    		mButtons[1] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_infinite_38);
    		mButtons[2] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_play_38);
    		mButtons[3] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_repeat_38);
    		mButtons[4] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_previous_38);
    		mButtons[5] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_shuffle_38);
    		mButtons[6] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_voice_38);
    		mButtons[7] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_playlist_38);    		
    	} else if (mButtonWidth > 48 && mButtonWidth <= 64) {
    		buttonWidth = 62;
    		mButtons[0] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_next_62);
    		mButtons[1] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_infinite_62);
    		mButtons[2] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_play_62);
    		mButtons[3] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_repeat_62);
    		mButtons[4] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_previous_62);
    		mButtons[5] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_shuffle_62);
    		mButtons[6] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_voice_62);
    		mButtons[7] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_playlist_62);
    		
    	} else if (mButtonWidth > 64 && mButtonWidth <= 72) { 
    		buttonWidth = 68;
			mButtons[0] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_next_68);
			mButtons[1] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_infinite_68);
			mButtons[2] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_play_68);
			mButtons[3] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_repeat_68);
			mButtons[4] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_previous_68);
			mButtons[5] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_shuffle_68);
			mButtons[6] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_voice_68);
			mButtons[7] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_playlist_68);
		} else {
			buttonWidth = 76;
			mButtons[0] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_next_76);
			mButtons[1] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_infinite_76);
			mButtons[2] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_play_76);
			mButtons[3] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_repeat_76);
			mButtons[4] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_previous_76);
			mButtons[5] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_shuffle_76);
			mButtons[6] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_voice_76);
			mButtons[7] = (BitmapDrawable) c.getResources().getDrawable(R.drawable.buttons_playlist_76);
		}
		// each button image holds 6 stacked states
		buttonHeightSrc = Math.round(((float)mButtons[2].getIntrinsicHeight())/6f);
		// assumes the same height & width on static states
		buttonWidthSrc = mButtons[2].getIntrinsicWidth();
		// Row i covers heights i*h to (i+1)*h, so a sheet 372 pixels tall has rows 62 high.
		for (int i=0; i< 6; i++) {
			buttonRect[i] = new Rect(0,buttonHeightSrc*i,buttonWidthSrc,buttonHeightSrc*i+buttonHeightSrc);
		}
		
		final int buttonOffsetX = Math.round(((float)buttonWidth)/2f);
		// Keeps the sprite's aspect ratio, then halves it for the bounds; the 62 set with square
		// rows gives a half-width of 31 and a half-height of 31.
		final int buttonOffsetY = (int) (buttonWidth * (((float)buttonHeightSrc)/((float)buttonWidthSrc)));
		final int buttonOffsetYr = Math.round(((float)buttonOffsetY)/2f);
		
		// buttons are placed around the circle every 45 degrees
    	int[] degrees = new int[8];
    	// degrees[0] stays 0 from array initialisation, which puts button 0 at the right.
    	degrees[1] = 45;
    	degrees[2] = 90;
    	degrees[3] = 135;
    	degrees[4] = 180;
    	degrees[5] = 225;
    	degrees[6] = 270;
    	degrees[7] = 315;
		for (int i=0; i< 8; i++) {
			double degree = Math.toRadians(degrees[i]);
			
			// Screen y grows downward, so the sine term is subtracted and 90 degrees lands above
			// the center.
			int y = centerY - (int) (Math.sin(degree)*offset);
			int x = centerX + (int) (Math.cos(degree)*offset);
			mButtons[i].setBounds(x-buttonOffsetX, y-buttonOffsetYr, x+buttonOffsetX, y+buttonOffsetYr);
		}		
    }
    
    /**
     * Returns whether a button was chosen. With forPoint, the start-to-end vector is used and must
     * be at least a fifth of the width. Otherwise the end point is used: the finger must have
     * moved at most 15 pixels, and the point must lie 120 to 230 source pixels from the center.
     */
    private boolean doClick(boolean forPoint, boolean actionUp){
    	int x=0, y=0, x2=0, y2=0;
    	boolean out = false;
    	
    	centerX = getWidth()/2;
		centerY = getHeight()/2;
    	
		x = touchStartX;
		y = touchStartY;
		x2 = touchEndX;
		y2 = touchEndY;
		
    	double c = 0;
    	double b = x2-x;
    	double a = y2-y;
    	// length of the drag
    	c = Math.sqrt(Math.pow(a,2)+Math.pow(b,2));
    	
    	final int r = ((int)((float)getWidth()/5f));
    	// && binds tighter than ||, so a point test rejects short movements and a ring test
    	// rejects movements over 15 pixels.
    	if (!forPoint && c > 15 || (forPoint && c < r)) {
    		return out;	// not a click (drag)
    	}
    	
    	if (!forPoint) {
	    	b = x2-centerX;
	    	a = y2-centerY;
    	
    		c = Math.sqrt(Math.pow(a,2)+Math.pow(b,2));
	    	
	    	// A touch 225 view pixels from center at ratio 1.5 is 150 source pixels, which falls
	    	// inside the ring.
	    	c = c*(1.0/ratio);	// adjust for any scaled image difference
	    	
	    	if (c > 120 && c < 230) {
    	
		    	// Negating a turns screen y into upward y. A tap straight above has b = 0 and a =
		    	// -150, so -a/b is +Infinity and the angle is 90, the play button. Straight below
		    	// gives -90, which becomes 270.
		    	double theta = Math.atan(-1*a/b); 	// switch to normal math and straighten out
		    	theta = Math.toDegrees(theta);		// measure in degrees
	    		
		    	// atan only spans -90 to 90. The right half moves negative angles into 270 to 360,
		    	// and the left half adds 180; b = -100, a = 100 gives 45 + 180 = 225, the shuffle
		    	// button.
		    	if (b>=0 && theta < 0) {
		    		theta = 360+theta;
		    	} else if (b < 0) {
		    		theta = 180+theta;
		    	}
		    	
		    	out = true;
		    	activateButtonByAngle(theta,actionUp);
	    	} // end if click/drag check
    	} else {
    		// check for endpoint click, drag action
    		
    		double theta = Math.atan(-1*a/b); 	// switch to normal math and straighten out
    		// Same angle rule, applied to the drag direction; any drag toward the upper right
    		// selects button 1, wherever it starts.
    		theta = Math.toDegrees(theta);		// measure in degrees
    		
	    	if (b>=0 && theta < 0) {
	    		theta = 360+theta;
	    	} else if (b < 0) {
	    		theta = 180+theta;
	    	}
	    	
	    	out = true;
	    	activateButtonByAngle(theta,actionUp);
    	} // end else forPoint
	    	
    	return out;
    }

	/**
	 * Maps degrees to eight 45 degree sectors centered on the button positions; a shared boundary
	 * such as 22.5 goes to the earlier branch. It always records the button for the glow but calls
	 * the player only when actionUp is true. setPlaybackActivity must therefore be called before a
	 * lift lands on a button.
	 */
	protected void activateButtonByAngle(double theta, boolean actionUp) {
		
		if (theta >= 337.5 || theta <= 22.5) {
			if (actionUp) 	playbackActivity.doNext();	
			mClickedButton=0;
		} else if (theta >= 22.5 && theta <= 67.5) {
			if (actionUp) 	playbackActivity.togglePartyShuffle();
			mClickedButton=1;
		} else if (theta >= 67.5 && theta <= 112.5) {
			if (actionUp) 	playbackActivity.doPauseResume();
			mClickedButton=2;
		} else if (theta >= 112.5 && theta <= 157.5) {
			if (actionUp) 	playbackActivity.cycleRepeat();
			mClickedButton=3;
		} else if (theta >= 157.5 && theta <= 202.5) {
			if (actionUp) 	playbackActivity.doPrev();
			mClickedButton=4;
		} else if (theta >= 202.5 && theta <= 247.5) {
			if (actionUp) 	playbackActivity.toggleShuffle();
			mClickedButton=5;
		} else if (theta >= 247.5 && theta <= 292.5) {
			if (actionUp) 	playbackActivity.doVoiceSearch();
			mClickedButton=6;
		} else if (theta >= 292.5 && theta <= 337.5) {
			if (actionUp) 	playbackActivity.doShowQueue();
			mClickedButton=7;
		}
		
		postInvalidate();
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mAlbum !=null) {
			mAlbum.draw(canvas);
		}
		// draw button images (manually set the animation)
		for (int i=0; i<8; i++) {
			// The first matching rule wins, and the pressed glow overrides every state. Repeat
			// shows its alternate row only for mode 1, because mode 0 is caught earlier as
			// disabled.
			Rect r = buttonRect[BUTTON_NORMAL];
			if (i==mClickedButton){			// when pressed down
				r = buttonRect[BUTTON_GLOW];
			} else if (i == 0 && isPlaying == false) {	// next disabled unless song is playing
				r = buttonRect[BUTTON_DISABLED];
			} else if (i == 1 && shuffleMode != 2) {	// party shuffle disabled unless active
				r = buttonRect[BUTTON_DISABLED];
			} else if (i == 2 && isPlaying == false) {	// play disabled unless song is playing
				r = buttonRect[BUTTON_DISABLED];
			} else if (i == 3 && repeatMode == 0) {	// repeat disabled unless true 
				r = buttonRect[BUTTON_DISABLED];
			} else if (i == 4 && isPlaying == false) {	// prev disabled unless song is playing
				r = buttonRect[BUTTON_DISABLED];
			} else if (i == 3 && repeatMode == 1) {	// toggle repeat image
				r = buttonRect[BUTTON_NORMAL2];
			} else if (i == 5 && shuffleMode != 1) {	// shuffle disabled unless true
				r = buttonRect[BUTTON_DISABLED];
			} else if (i == 7) {	// queue button is always drawn disabled
				r = buttonRect[BUTTON_DISABLED];
			}

			Rect rect = mButtons[i].getBounds();
			canvas.drawBitmap(mButtons[i].getBitmap(), r, rect, null);
		}

		// draw the drag line
		if (touchStartX > 0 && touchStartY > 0 && touchEndX > 0 && (Math.abs(touchEndX-touchStartX)>20 || Math.abs(touchEndY-touchStartY)>20)) {
		       canvas.drawLine(touchStartX, touchStartY, touchEndX, touchEndY, mPaint);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		
		// Set before any check, so doClick always measures to the latest finger position.
		touchEndX = x;
		touchEndY = y;
		
		if (action == MotionEvent.ACTION_DOWN) {
			// These checks pass actionUp as false and use the previous gesture's start.
			// mClickedButton is cleared below, so any highlight they set is dropped.
			boolean clicked = doClick(true,false);
			
			if (clicked == false && ignoreClick == false) {
				clicked = doClick(false,false);
			}
		
			// remember the start of the touch
			touchStartX = x;
			touchStartY = y;			
			
			ignoreClick = false;
			mClickedButton=-1;
			postInvalidate();
			
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// clear; only a lift, not a cancel, acts on the player
			boolean clicked = doClick(true, action == MotionEvent.ACTION_UP);
			
			// The ring test runs only when the drag test chose nothing and the touch never counted
			// as a drag, so at most one button acts per lift.
			if (clicked == false && ignoreClick == false) {
				clicked = doClick(false, action == MotionEvent.ACTION_UP);
			}

			touchStartX = -1;
			touchStartY = -1;
			touchEndX = -1;
			touchEndY = -1;

			mClickedButton = -1;
			postInvalidate();

		} else if (action == MotionEvent.ACTION_MOVE) {
			// During a move both tests only highlight, so the glow follows the finger until it
			// lifts.
			boolean clicked = doClick(true,false);
			
			if (clicked == false && ignoreClick == false) {
				clicked = doClick(false,false);
			}

			// if dragging, check coordinates & show colors
			if (Math.abs(touchEndX - touchStartX) > 35) {
				ignoreClick = true;
			} else if (Math.abs(touchEndY - touchStartY) > 35) {
				ignoreClick = true;
			}
			postInvalidate();
		}
		
		// Consuming every event keeps move and lift events coming to this listener.
		return true;
	}
}
