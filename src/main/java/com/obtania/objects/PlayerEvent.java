/*
 * Carries one player notification: an id string, an integer event code from the constants below,
 * and a payload object that stays null unless the three-argument constructor supplies it.
 */
package com.obtania.objects;

public class PlayerEvent {
	/**
	 * The codes are not contiguous, with nothing defined for 4 or for 6 through 9, so compare
	 * against these constants rather than ranges.
	 */
	final static public int EVENT_PLAY      = 1;
	final static public int EVENT_PLAY_DATA = 2;	
	final static public int EVENT_RADIO      = 3;	
	final static public int EVENT_RADIO_DATA = 5;	
	
	final static public int EVENT_PAUSE 	= 10;
	final static public int EVENT_STOP  	= 11;
	final static public int EVENT_ERROR		= 12;
	final static public int EVENT_TIME		= 13;	//playing time
	final static public int EVENT_BSTART	= 14;	//buffer start
	final static public int EVENT_BEND 	    = 15;	//buffer end
	final static public int EVENT_BLEVEL	= 16;	//buffer level
	final static public int EVENT_SEEK      = 17;
	final static public int EVENT_RESUME 	= 18;



	public String id;
	public int event;
	public Object data;
	
	public PlayerEvent(String id, int event) {
		this.id = id;
		this.event = event;
		this.data = null;
	}

	public PlayerEvent(String id, int event, Object data) {
		this.id = id;
		this.event = event;
		this.data = data;
	}
}
