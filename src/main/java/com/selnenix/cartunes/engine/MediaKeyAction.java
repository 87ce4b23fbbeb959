/*
 * Maps media-button input to playback commands. Each constant carries an intent-style action
 * string made from a fixed prefix and its own constant name. Three lookups turn an action string,
 * a bare constant name or a hardware KeyEvent back into a constant. Each lookup returns null when
 * nothing matches.
 */
package com.selnenix.cartunes.engine;

import android.view.KeyEvent;

public enum MediaKeyAction {
	PLAY,
	TOGGLE_PAUSE,
	STOP,
	PAUSE,
	PREVIOUS,
	NEXT,
	EXIT,
	VOICE_PAUSE_RESUME,
	QUEUE_POSITION;
	
	private final String actionName;
	
	private MediaKeyAction() {
		// name() already works inside an enum constructor, so PREVIOUS gets the prefix followed by
		// "PREVIOUS", and every constant's action string is unique.
		this.actionName = "com.diabolicalsoftware.cartunes." + this.name();
	}
	
	public String getActionName() {
		return actionName;
	}
	
	public static MediaKeyAction fromActionName(String actionValue) {
		MediaKeyAction result = null;
		if(actionValue != null) {
			// Scans all nine constants; a null or unmatched string leaves result null.
			for(MediaKeyAction action : MediaKeyAction.values()) {
				if(actionValue.equals(action.getActionName())) {
					result = action;
					break;
				}
			}
		}
		return result;
	}
	
	public static MediaKeyAction fromEnumName(String actionValue) {
		MediaKeyAction result = null;
		if(actionValue != null) {
			try {
				// valueOf is case-sensitive, so "next" yields null while "NEXT" yields NEXT.
				result = MediaKeyAction.valueOf(actionValue);
			} catch(Exception ex) {
				// Unknown names yield null
			}
		}
		return result;
	}
	
	public static MediaKeyAction fromKeyEvent(KeyEvent event) {
		MediaKeyAction result = null;
		// event must be non-null. Any key code other than these six falls through to null. The
		// headset hook and play/pause keys both map to TOGGLE_PAUSE.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			result = TOGGLE_PAUSE;
			break;
		case KeyEvent.KEYCODE_MEDIA_STOP:
			result = STOP;
			break;
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			result = NEXT;
			break;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			result = PREVIOUS;
			break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			result = PAUSE;
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY:	
			result = PLAY;
			break;
		}
		return result;
	}
}
