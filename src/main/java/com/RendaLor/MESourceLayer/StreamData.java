package com.RendaLor.MESourceLayer;

import android.content.Context;

import com.RendaLor.History.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * Values shared by the screens: the device files, the device lists and the connection values
 * that the device list hands to the player view.
 */
public class StreamData {
	// Fixed paths on the phone's storage, read before any Context exists.
	public static String RecordXmlname		= "/sdcard/history.xml";
	public static String FavoriteXmlname	= "/sdcard/favorite.xml";

	public static List<Record> myHistoryRecList		= new ArrayList<Record>();
	public static List<Record> myFavoriteRecList	= new ArrayList<Record>();

	public static String ADDRESS	= "";
	public static String PORT		= "";
	public static String USERID		= "";
	public static String PASSWORD	= "";
	public static String SHOWNAME	= "";
	public static String MaxChannel	= "";
	public static int CurrentChannel	= 0;

	public static Context mContext	= null;
}
