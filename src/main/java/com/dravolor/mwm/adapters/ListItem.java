/*
 * A mutable row model with main text, sub text and check state, read by AlertsArrayAdapter and
 * SettingsArrayAdapter. Those adapters compare the sub text with markers such as "desc" and "Not
 * available" to decide how a row looks.
 */
package com.dravolor.mwm.adapters;

public class ListItem {
	private String strMain;
	private String strSubMain;
	private boolean boolCheck;

	public ListItem(String strMain, String strSubMain, boolean boolCheck) {
		this.strMain = strMain;
		this.strSubMain = strSubMain;
		this.boolCheck = boolCheck;
	}

	// access
	public void mVoidSetMain(String strMain) {
			this.strMain = strMain;
		
	}

	public String mStrGetMain() {
		return this.strMain;
	}

	public void mVoidSetSubMain(String strSubMain) {
		this.strSubMain = strSubMain;
	}

	public String mStrGetSubMain() {
		return this.strSubMain;
	}

	public void mVoidSetBoolCheck(boolean boolCheck) {
		this.boolCheck = boolCheck;
	}

	public boolean mBoolGetBoolCheck() {
		return this.boolCheck;
	}

}
