/*
 * Checks that a list of Record objects written by WriteXML.Writeback to a StringWriter comes back
 * from ReadXML.ReadoutXML in the same order with the same fields, and that zero input bytes read
 * as an empty list.
 */
package com.RendaLor.History;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The device files: what WriteXML writes, ReadXML reads back; an empty file is an empty list.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadWriteXMLTest {
	@Test
	public void recordsRoundTripInOrder() throws Exception {
		Record a = new Record();
		a.Address = "127.0.0.1";
		a.Port = "37777";
		a.UserName = "admin";
		// The password holds &, < and >, which XML markup reserves, so the comparison below also
		// covers escaping them on the way out and back.
		a.Password = "p&<w>";
		a.ShowName = "Gate";
		a.CurrentC = "5";
		a.MaxChannel = "16";
		StringWriter w = new StringWriter();
		WriteXML.Writeback(Arrays.asList(a, new Record()), w);
		List<Record> back = ReadXML.ReadoutXML(new ByteArrayInputStream(w.toString().getBytes(StandardCharsets.UTF_8)));
		assertEquals(2, back.size());
		Record r = back.get(0);
		// CurrentC is compared as a field, the other values through their getters.
		assertEquals(Arrays.asList(a.getAd(), a.getPt(), a.getUn(), a.getPw(), a.getSn(), a.CurrentC, a.getMC()),
				Arrays.asList(r.getAd(), r.getPt(), r.getUn(), r.getPw(), r.getSn(), r.CurrentC, r.getMC()));
		// The second Record goes out with its defaults untouched, and its Port is expected to come
		// back as "0".
		assertEquals("0", back.get(1).Port);
	}

	@Test
	public void emptyFileReadsAsEmptyList() throws Exception {
		assertTrue(ReadXML.ReadoutXML(new ByteArrayInputStream(new byte[0])).isEmpty());
	}
}
