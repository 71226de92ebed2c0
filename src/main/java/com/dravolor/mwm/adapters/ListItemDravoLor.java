/*
 * A mutable row model read by WatchArrayAdapter, holding a description, a second label, an enabled
 * flag, an integer type and a source string, each with a plain getter and setter.
 */
package com.dravolor.mwm.adapters;

public class ListItemDravoLor {
	private String strDescription;
	private boolean boolEnabled;
	private String strMWM;
	/**
	 * WatchArrayAdapter maps types 1 to 4 to icons; any other value gives a null icon URI.
	 */
	private int type;
	private String strFrom;
	
	public ListItemDravoLor(String strDescription,String strMWM,boolean boolEnabled,int type,String strFrom) {
		this.strDescription = strDescription;
		this.boolEnabled = boolEnabled;
		this.strMWM = strMWM;
		this.type = type;
		this.strFrom = strFrom;
	}

	// access
	public void mVoidSetDescription(String strDescription) {
			this.strDescription = strDescription;
		
	}

	public String mStrGetDescription() {
		return this.strDescription;
	}

	public void mVoidSetMWM(String strMWM) {
		this.strMWM = strMWM;
	}

	public String mStrGetMWM() {
		return this.strMWM;
	}

	public void mVoidSetBoolEnabled(boolean boolCheck) {
		this.boolEnabled = boolCheck;
	}

	public boolean mBoolGetBoolEnabled() {
		return this.boolEnabled;
	}
	
	/**
	 * Despite "From" in the names, this pair writes and reads the type field, while mVoidSetFrom
	 * and mStrGetFrom handle strFrom.
	 */
	public void mVoidSetIntFrom(int Type) {
		this.type = Type;
	}

	public int mIntGetIntFrom() {
		return this.type;
	}

	public void mVoidSetFrom(String strFrom) {
		this.strFrom = strFrom;
	}

	public String mStrGetFrom() {
		return this.strFrom;
	}
}
