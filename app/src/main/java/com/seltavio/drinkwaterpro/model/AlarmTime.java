/*
 * Holds one alarm time as an unvalidated string plus a mute flag, both changeable after
 * construction through setters.
 */
package com.seltavio.drinkwaterpro.model;

public class AlarmTime {

	private String time;
	private boolean mute;

	public AlarmTime(String time, boolean mute) {
		this.time = time;
		this.mute = mute;
	}

	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public boolean isMute() {
		return mute;
	}
	public void setMute(boolean mute) {
		this.mute = mute;
	}
}
