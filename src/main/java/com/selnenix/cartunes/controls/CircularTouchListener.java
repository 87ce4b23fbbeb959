/*
 * Turns raw touch events on the circular control into taps, long presses and drags, and reports
 * them to CircularControlView. A down records the start point and time and queues message 300 for
 * 1.6 s. A move more than 35 px from the down point on either axis makes a drag, which cancels the
 * long press and sends later moves to handleScroll instead of handleRingTouch. Up or cancel resets
 * the stored points to -1.
 */
package com.selnenix.cartunes.controls;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

/**
 * Detects and handles touch events for the circular control.
 */
public class CircularTouchListener implements View.OnTouchListener {
	private CircularControlView view;
	
	private int downX = 0, downY = 0;
	private int touchX = 0, touchY = 0;
	private long downTime = 0;
	  
	private boolean ringDisabled = false;
	private boolean dragging = false;
	
	Handler handler = new Handler() {
		@Override 
		public void handleMessage(Message msg) {
			// Fires only if no drag started and the finger has been down longer than 1.2 s; up and
			// cancel remove the message.
			if (msg.what == 300 && !dragging) {
				if ((System.currentTimeMillis()-downTime) > 1200) {
				    view.performLongClick();
				}
			}
		}
	};
	
	public CircularTouchListener(CircularControlView view) {
		this.view = view;
	}
	
	public int getDownX() {
		return downX;
	}
	
	public int getDownY() {
		return downY;
	}
	
	public int getTouchX() {
		return touchX;
	}
	
	public int getTouchY() {
		return touchY;
	}
	
	/**
	 * False between gestures, since the points are reset to -1. A down exactly at x or y 0 also
	 * counts as no down point.
	 */
	public boolean hasDownPoint() {
		return (downX > 0 && downY > 0);
	}
	
	public int distanceFromDown() {
		return distanceTo(downX, downY);
	}
	/**
	 * Straight-line distance, truncated: from (0, 0) to a touch at (30, 40) gives 50.
	 */
	public int distanceTo(int posx, int posy) {
	    final int deltaX = touchX - posx;
        final int deltaY = touchY - posy;
        return (int) Math.sqrt(Math.pow(deltaX, 2) + Math.pow(deltaY, 2));		
	}
	
	public double getDownAngle() {
	    return angleTo(downX, downY);
	}
	/**
	 * Angle of the current touch seen from the given point, with y flipped so straight up is 90
	 * degrees.
	 */
	public double angleTo(int posx, int posy) {
	    return AngleUtil.angleBetween(posx, posy, touchX, touchY);
	}
	
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final char SLOP = 35;
        final int action = event.getAction();
        final int touchedX = (int)event.getX();
        final int touchedY = (int)event.getY();
        
        touchX = touchedX;
        touchY = touchedY;
        
        if (action == MotionEvent.ACTION_DOWN) {
            handler.sendEmptyMessageDelayed(300, 1600);
            downX = touchedX;
            downY = touchedY;
            downTime = System.currentTimeMillis();
            dragging = false;
            
            view.onGestureStart();
            
            // The ring is disabled when the icons were hidden as the finger went down.
            ringDisabled = view.isIconsHidden();
            view.handleRingTouch(ringDisabled, false);
        }
        else if (action == MotionEvent.ACTION_UP) {
            handler.removeMessages(300);
            
            if (dragging) {
                // For end of drag gestures, let view know that the
                // drag ended at the current touch point.
                view.handleScroll(true);
            }
            else if ((System.currentTimeMillis() - downTime) < 1500) {
                view.handleRingTouch(ringDisabled, true);
            }

            downX = -1; downY = -1; 
            downTime = -1;
            touchX = -1; touchY = -1;
            dragging = false;
            
            view.onGestureEnd();
        }
        else if (action == MotionEvent.ACTION_CANCEL) {
            handler.removeMessages(300);
            
            downX = -1; downY = -1; 
            downTime = -1;
            touchX = -1; touchY = -1;
            
            view.onGestureEnd();
        }
        else if (action == MotionEvent.ACTION_MOVE) {
            // Once dragging, the gesture stays a drag until up.
            if ((!dragging && Math.abs(touchX - downX) > SLOP) ||
                (Math.abs(touchY - downY) > SLOP)) {
                handler.removeMessages(300);
                dragging = true;
                // From here on, a drag disables the ring.
                ringDisabled = true;
            }
            
            if (dragging) {
            	// For drag gestures, let the view update its scroll position
            	// based on where the user dragged to.
            	view.handleScroll(false);
            }
            else {
                view.handleRingTouch(ringDisabled, false);
            }
            
            view.invalidate();
        }
        
        // Consuming every event, the down included, keeps the later move and up events coming to
        // this listener.
        return true;
    }
}
