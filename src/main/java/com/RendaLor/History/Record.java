package com.RendaLor.History;

/**
 * One saved device. Port, CurrentC and MaxChannel hold numbers as text; a new record is blank
 * with "0" in each of them, so the player view can parse it.
 */
public class Record {
	public String Address		= "";
	public String Port			= "0";
	public String UserName		= "";
	public String Password		= "";
	public String ShowName		= "";
	public String CurrentC		= "0";
	public String MaxChannel	= "0";

	public String getAd() { return Address; }
	public String getPt() { return Port; }
	public String getUn() { return UserName; }
	public String getPw() { return Password; }
	public String getSn() { return ShowName; }
	public String getMC() { return MaxChannel; }
}
