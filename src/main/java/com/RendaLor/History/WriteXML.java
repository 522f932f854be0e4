/*
 * Writes each record as a record element with seven children named by ReadXML.TAGS in Record
 * order, which ReadXML parses back; null fields become empty text.
 */
package com.RendaLor.History;

import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Writes a record list as &lt;records&gt;&lt;record&gt;&lt;Address&gt;...&lt;/record&gt;&lt;/records&gt;.
 * The caller closes the writer.
 */
public class WriteXML {
	public static void Writeback(List<Record> list, Writer writer) throws IOException
	{
		XmlSerializer s = Xml.newSerializer();
		s.setOutput(writer);
		s.startDocument("UTF-8", true);
		s.startTag(null, "records");
		for (Record r : list)
		{
			s.startTag(null, "record");
			// v must stay in TAGS order, or fields would come back under the wrong names.
			String[] v = {r.Address, r.Port, r.UserName, r.Password, r.ShowName, r.CurrentC, r.MaxChannel};
			for (int i = 0; i < v.length; i++)
			{
				s.startTag(null, ReadXML.TAGS[i]);
				s.text(v[i] == null ? "" : v[i]);
				s.endTag(null, ReadXML.TAGS[i]);
			}
			s.endTag(null, "record");
		}
		s.endTag(null, "records");
		s.endDocument();
		writer.flush();
	}
}
