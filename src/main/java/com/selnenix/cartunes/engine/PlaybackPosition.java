package com.selnenix.cartunes.engine;

/**
 * Orders by rank once either side is ranked (rank > 0); otherwise by track id.
 */
public class PlaybackPosition implements Comparable {
	private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
	long trackId;
	private long rank;

	@Override
	public int compareTo(Object another) {
		return this.compare((PlaybackPosition) another);
	}
	
	PlaybackPosition(long trackId) {
		this.trackId = trackId;
	}
	
	void setRank(long rank) {
		this.rank = rank;
	}
	
	boolean isRanked() {
		return this.rank > 0;
	}
			
	/**
	 * When either side is ranked, the track id is ignored, so equal ranks compare 0 even with
	 * different track ids.
	 */
	public int compare(PlaybackPosition another) {
		// If neither position is ranked, use the track id to differentiate.
		if(this.rank <= 0 && another.rank <= 0) {
			return (int) (this.trackId - another.trackId);
		}
		
		// A higher rank compares greater.
		if(this.rank > another.rank) {
			return 1;
		}
		
		// A lower rank compares less.
		if(this.rank < another.rank) {
			return -1;
		}
		return 0;
	}
	
	synchronized void serialize(StringBuilder items, StringBuilder ranks) {		
		if(items != null) {
			appendHex(items, this.trackId);
		}
		
		if(ranks != null) {
			appendHex(ranks, this.rank);
		}
	}
	
	interface ValueCallback {
		void onValue(long value);
		void onInvalid();
	}
	
	/**
	 * Writes hex with the lowest nibble first and ends it with ';', so 300 (0x12c) becomes "c21;".
	 * Any negative value collapses to "-;".
	 */
	private static void appendHex(StringBuilder sb, long value) { 
	    if (value == 0){
	        sb.append("0;");
	    }
	    else if(value < 0) {
	    	sb.append("-;");
	    }
	    else {
	    	// Lowest nibble first, terminated by ';'
	    	while (value != 0)
		    {
		        int digit = (int) (0xfL & value);
		        value = value >> 4;
		        sb.append(HEX_DIGITS[digit]);
		    }
		    sb.append(";");
	    }
	}

	/**
	 * Inverse of appendHex. Null or one-character input reports nothing. "-;" yields -1. Digits
	 * after the last ';' are dropped. An uppercase or other bad character calls onInvalid and
	 * stops, while values already reported stand.
	 */
	static void parse(String value, ValueCallback callback) {
		if(callback == null) return;
		
		int length = value != null ? value.length() : 0;
		
		if(length <= 1) return;
		
		long itemValue = 0;
		int offset = 0;
		for (int i = 0; i < length; i++) {
			int ch = value.charAt(i);
			
			if(ch == ';') {				
				callback.onValue(itemValue);
				offset = 0;
				itemValue = 0;
				continue;
			} else if(ch == '-') {
				itemValue = -1;
				continue;
			}
			
	        if (ch >= '0' && ch <= '9') ch -= '0';
	        else if (ch >= 'a' && ch <= 'f') ch = 10 + (ch - 'a');
	        else {
	        	callback.onInvalid();
	        	return;
	        }
	        
	        // Each later digit is four bits higher, matching the lowest-nibble-first order that
	        // appendHex writes.
	        itemValue += (long) ch << offset;
	        offset += 4;
	    }
	}
}
