/*
 * Holds one list row's main text, sub text and checked flag, which ListViewAdapter.getView reads
 * when it binds a row.
 */
package com.dravolor.utils;

public class ListViewItems { 
	private String strMain;
	private String strSubMain;
	private boolean boolCheck;

	public ListViewItems(String strMain, String strSubMain, boolean boolCheck) { 
		this.strMain     = strMain;
		this.strSubMain = strSubMain;
		this.boolCheck  = boolCheck;
	} 

	public void mVoidSetMain(String strMain) { 
		this.strMain = strMain;
	} 
	public String mStrGetMain() { 
		return strMain;
	} 

	public void mVoidSetSubMain(String strSubMain) { 
		this.strSubMain = strSubMain;
	} 
	public String mStrGetSubMain() { 
		return strSubMain;
	} 

	/**
	 * Takes effect on screen only when the adapter next binds this row.
	 */
	public void mVoidSetBoolCheck(boolean boolCheck) { 
		this.boolCheck = boolCheck;
	} 
	public boolean mBoolGetBoolCheck() { 
		return boolCheck;
	} 

}
