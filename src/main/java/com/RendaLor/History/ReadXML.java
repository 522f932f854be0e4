package com.RendaLor.History;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a file written by WriteXML. An empty or broken file gives the records read so far.
 */
public class ReadXML {
	// Field tags in Record order; WriteXML uses the same names.
	static final String[] TAGS = {"Address", "Port", "UserName", "Password", "ShowName", "CurrentC", "MaxChannel"};

	public static List<Record> ReadoutXML(InputStream in) throws IOException
	{
		List<Record> list = new ArrayList<Record>();
		Record r = null;
		try
		{
			XmlPullParser p = Xml.newPullParser();
			p.setInput(in, null);
			for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next())
			{
				if (e == XmlPullParser.START_TAG)
				{
					String n = p.getName();
					if (n.equals("record")) r = new Record();
					else if (r != null)
					{
						String t = p.nextText();
						if (n.equals(TAGS[0])) r.Address = t;
						else if (n.equals(TAGS[1])) r.Port = t;
						else if (n.equals(TAGS[2])) r.UserName = t;
						else if (n.equals(TAGS[3])) r.Password = t;
						else if (n.equals(TAGS[4])) r.ShowName = t;
						else if (n.equals(TAGS[5])) r.CurrentC = t;
						else if (n.equals(TAGS[6])) r.MaxChannel = t;
					}
				}
				else if (e == XmlPullParser.END_TAG && p.getName().equals("record") && r != null)
				{
					list.add(r);
					r = null;
				}
			}
		}
		catch (XmlPullParserException e)
		{
			// an empty file has no root element
		}
		return list;
	}
}
