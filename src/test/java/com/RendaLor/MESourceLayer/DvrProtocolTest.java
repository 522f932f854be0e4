/*
 * Drives DvrProtocol, taken from a MESourceControl built on a fresh MEPlayerCore, and checks three
 * things: the bytes of the commands it builds, the source states it sets from the answers it
 * parses, and how its demuxer moves framed video and audio from the core's byte queue into the
 * core's frame queues. The packet and loginAnswer helpers build answers by hand in the same
 * 32-byte header layout. Some tests give DvrProtocol its input directly: they replace the private
 * input stream, write a file to replay, or fill the frame queue beforehand.
 */
package com.RendaLor.MESourceLayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.RendaLor.MEPlayerLayer.MEPlayerCore;

import dvr.DvrStandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * DvrProtocol's commands and what it makes of the DVR's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class DvrProtocolTest {
	private MEPlayerCore core;
	private DvrProtocol p;

	@Before
	public void setUp() throws Exception {
		core = new MEPlayerCore();
		p = new MESourceControl(core).mDvrProtocol;
		// The field is private, so it is set to true through reflection before each test.
		Field running = DvrProtocol.class.getDeclaredField("ThreadisTrue");
		running.setAccessible(true);
		running.set(p, true);
	}

	/**
	 * Builds a 32-byte header with the command in byte 0 and the extension length as a
	 * little-endian 24-bit number in bytes 4 to 6, then appends the extension. For example, 300
	 * extension bytes give b[4]=44 and b[5]=1, and 332 bytes in all.
	 */
	private static byte[] packet(int cmd, byte[] ext) {
		byte[] b = new byte[32 + ext.length];
		b[0] = (byte) cmd;
		b[4] = (byte) ext.length;
		b[5] = (byte) (ext.length >> 8);
		b[6] = (byte) (ext.length >> 16);
		System.arraycopy(ext, 0, b, 32, ext.length);
		return b;
	}

	/**
	 * A login answer holds the result at byte 8, the refusal reason at byte 9 and the channel
	 * count at byte 10.
	 */
	private static byte[] loginAnswer(int result, int reason, int channels) {
		byte[] b = packet(DvrProtocol.CMD_LoginRes, new byte[0]);
		b[8] = (byte) result;
		b[9] = (byte) reason;
		b[10] = (byte) channels;
		b[16] = 7;
		return b;
	}

	/**
	 * Hands one whole packet to ParsePacket and returns the source state that parsing leaves
	 * behind.
	 */
	private int parse(byte[] b) {
		p.ParsePacket(b, b.length, new PacketInfo());
		return p.GetSourceState();
	}

	@Test
	public void loginCommandsCarryUserAndPasswordInBothForms() {
		// In the short form everything fits in the 32-byte header: the user from byte 8 and the
		// password from byte 16.
		byte[] s = p.GetLoginCmd("admin", "pw", 1, 0);
		assertEquals(32, s.length);
		assertEquals((byte) DvrProtocol.CMD_Login, s[0]);
		assertEquals("admin", new String(s, 8, 5, StandardCharsets.US_ASCII));
		assertEquals("pw", new String(s, 16, 2, StandardCharsets.US_ASCII));

		// With a 13-letter user the command carries "administrator&&pw" in the extension instead,
		// which is 13 + 2 + 2 = 17 bytes, and byte 4 reports that length.
		byte[] l = p.GetLoginCmd("administrator", "pw", 1, 0);
		assertEquals(17, l[4]);
		assertEquals("administrator&&pw", new String(l, 32, 17, StandardCharsets.US_ASCII));

		// The watchnet form raises the user bytes by 3 ('a' becomes 'd' at byte 8, 'n' becomes 'q'
		// at byte 12) and leaves the password as it is.
		byte[] w = p.GetwatchnetLoginCmd("admin", "pw", 1, 0);
		assertEquals('a' + 3, w[8]);
		assertEquals('n' + 3, w[12]);
		assertEquals('p', w[16]);
		// In the long watchnet form only the first extension byte is raised by 3; the second byte
		// stays 'd'.
		byte[] wl = p.GetwatchnetLoginCmd("administrator", "pw", 1, 0);
		assertEquals('a' + 3, wl[32]);
		assertEquals('d', wl[33]);
	}

	@Test
	public void channelAndVideoCommandsNameTheChannel() {
		// Registration puts the four given bytes at 8 to 11 and the channel plus one at byte 13,
		// so channel 4 is sent as 5.
		byte[] reg = p.GetChnRegCmd(4, new byte[] {1, 2, 3, 4});
		assertEquals((byte) DvrProtocol.CMD_RegistSubConn, reg[0]);
		assertArrayEquals(new byte[] {1, 2, 3, 4}, java.util.Arrays.copyOfRange(reg, 8, 12));
		assertEquals(5, reg[13]);

		// Channel 3 is asked for with flags: a 16-byte extension (48 bytes in all), with a 1 for
		// the channel both in the header (8 + 3 = 11) and in the extension (32 + 3 = 35).
		byte[] v = p.GetRequestVideoCmd(3, 1, true);
		assertEquals(48, v.length);
		assertEquals(16, v[4]);
		assertEquals(1, v[11]);
		assertEquals(1, v[35]);
		// Channel 20 is asked for by name in a text extension, and byte 4 carries the length of
		// that text.
		byte[] t = p.GetRequestVideoCmd(20, 1, true);
		assertTrue(new String(t, 32, t.length - 32, StandardCharsets.US_ASCII).startsWith("ChannelName:20\r\n"));
		assertEquals(t.length - 32, t[4]);
		// For channel 33 the call gives null and builds no packet.
		assertNull(p.GetRequestVideoCmd(33, 1, true));

		assertEquals((byte) DvrProtocol.CMD_HeartBeat, p.GetHeartBeatCmd()[0]);
		byte[] names = p.GetChnNameCmd();
		assertEquals((byte) DvrProtocol.CMD_GetChnName, names[0]);
		assertEquals(1, names[8]);
	}

	@Test
	public void ptzCommandsStartAndStop() {
		// Byte 8 is 0 to start and 1 to stop, byte 9 holds the channel, byte 10 the command code
		// (PTZ_LEFT gives 2, PTZ_APERTURE_DEC gives 10) and byte 12 the fourth argument, here 5.
		byte[] go = p.GetPtzControlCmd(2, DvrProtocol.AFK_CONTROL_TYPE_PTZ, DvrProtocol.PTZ_LEFT, 5, 0, 0, null);
		assertEquals((byte) DvrProtocol.CMD_PTZControl, go[0]);
		assertEquals(0, go[8]);
		assertEquals(2, go[9]);
		assertEquals(2, go[10]);
		assertEquals(5, go[12]);
		byte[] stop = p.GetPtzControlStopCmd(2, DvrProtocol.AFK_CONTROL_TYPE_PTZ, DvrProtocol.PTZ_APERTURE_DEC, 5, 0, 0, null);
		assertEquals(1, stop[8]);
		assertEquals(10, stop[10]);
		// PTZ_LAMP is sent as code 14, and with the next argument 1 it puts 0x4c into byte 16.
		byte[] lamp = p.GetPtzControlCmd(0, DvrProtocol.AFK_CONTROL_TYPE_PTZ, DvrProtocol.PTZ_LAMP, 1, 1, 0, null);
		assertEquals(14, lamp[10]);
		assertEquals(0x4c, lamp[16]);
	}

	@Test
	public void loginAnswersGiveStates() {
		// The answer reports 4 channels. With current channel 3 the login reaches state 5 and
		// stores the count; with current channel 4, which is past the last channel, the state is
		// -13.
		p.SetCurChanel(3);
		assertEquals(5, parse(loginAnswer(0, 0, 4)));
		assertEquals(4, p.GetChanelnum());
		p.SetCurChanel(4);
		assertEquals(-13, parse(loginAnswer(0, 0, 4)));
		// Each row is {result, reason, expected state}. Result 1 maps reasons 0 to 6 onto -1 to
		// -7, except that reasons 5 and 6 give -7 and -6. Result 3 with reason 0 gives -4, like
		// result 1 with reason 3, and result 2 gives -8.
		int[][] refusals = {{1, 0, -1}, {1, 1, -2}, {1, 2, -3}, {1, 3, -4}, {1, 4, -5}, {1, 6, -6}, {1, 5, -7}, {3, 0, -4}, {2, 0, -8}};
		for (int[] r : refusals) assertEquals(r[2], parse(loginAnswer(r[0], r[1], 4)));
	}

	@Test
	public void demuxJoinsPacketsSplitAcrossReadsIntoFrames() throws Exception {
		// One CMD_VideoDataRes packet carries an H.264 key frame, ten 320-byte A-law frames and an
		// MPEG-4 frame, and it is fed to the demuxer in two parts.
		ByteArrayOutputStream ext = new ByteArrayOutputStream();
		ext.write(DvrStandIn.frame(DvrProtocol.DH_ENCODE_VIDEO_H264, true, 10, new byte[] {0, 0, 0, 1, 0x67}, 5));
		for (int i = 0; i < 10; i++) ext.write(DvrStandIn.frame(DvrProtocol.DH_ENCODE_AUDIO_G711A, false, 25, new byte[320], 320));
		ext.write(DvrStandIn.frame(DvrProtocol.DH_ENCODE_VIDEO_MPEG4, false, 10, new byte[] {0, 0, 1, (byte) 0xb6}, 4));
		byte[] b = packet(DvrProtocol.CMD_VideoDataRes, ext.toByteArray());
		ArrayQueue q = core.mQueue;
		// The first 20 bytes are fewer than the 32-byte header, so the demuxer is expected to
		// leave them queued and produce no frame.
		q.enqueue(b, 20);
		p.DemuxCmdVideoData(q);
		assertEquals(20, q.length());
		assertTrue(core.mPacket.isEmpty());
		// With the rest queued the packet is complete: it is consumed entirely and the state
		// becomes 1.
		byte[] rest = java.util.Arrays.copyOfRange(b, 20, b.length);
		q.enqueue(rest, rest.length);
		p.DemuxCmdVideoData(q);
		assertEquals(0, q.length());
		assertEquals(1, p.GetSourceState());

		TSourceFrame key = core.mPacket.deQueue();
		assertEquals(0, key.Framekind);
		assertEquals(0x67, key.iData[4]);
		TSourceFrame mpeg4 = core.mPacket.deQueue();
		assertEquals(1, mpeg4.Framekind);
		assertEquals(1, core.videotype);
		// The ten audio frames come out as one audio packet of 10 * 320 = 3200 bytes with
		// audiotype 0, and videotype ends as 1 after the MPEG-4 frame.
		assertEquals(3200, core.mPacketaudio.deQueue().iLen);
		assertEquals(0, core.audiotype);

		// The header claims 100 extension bytes while only 8 follow, and ParsePacket answers with
		// state -11.
		byte[] bad = packet(DvrProtocol.CMD_VideoDataRes, new byte[8]);
		bad[4] = 100;
		assertEquals(-11, parse(bad));
	}

	@Test
	public void stopWhileFrameQueueIsFullEndsTheParser() throws Exception {
		// One hundred frames already in mPacket make the parser wait when it adds the next one.
		// Network_Stop has to release that wait, and the state then ends as 2.
		for (int i = 0; i < 100; i++) core.mPacket.enQueue(new TSourceFrame());
		byte[] b = packet(DvrProtocol.CMD_VideoDataRes, DvrStandIn.frame(DvrProtocol.DH_ENCODE_VIDEO_H264, false, 10, new byte[8], 8));
		Thread parser = new Thread(() -> parse(b));
		parser.setDaemon(true);
		parser.start();
		// The 200 ms pause lets the parser reach the wait before the stop is issued.
		Thread.sleep(200);
		Thread stop = new Thread(p::Network_Stop);
		stop.setDaemon(true);
		stop.start();
		stop.join(3000);
		parser.join(3000);
		// Each join waits at most 3 seconds; a thread that is still alive afterwards means
		// stopping hung.
		assertFalse(stop.isAlive() || parser.isAlive());
		assertEquals(2, p.GetSourceState());
	}

	@Test
	public void videoThreadReadsOnAfterANearlyFullQueueDrains() throws Exception {
		// 31 reads of 8196 bytes nearly fill the 256 KB queue before the big packet is taken out
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		// A 250000-byte heartbeat answer comes ahead of one video packet, and the thread must get
		// the video frame out after draining the big packet.
		s.write(packet(DvrProtocol.CMD_HeartBeatRes, new byte[250000]));
		s.write(packet(DvrProtocol.CMD_VideoDataRes, DvrStandIn.frame(DvrProtocol.DH_ENCODE_VIDEO_H264, false, 10, new byte[5000], 5000)));
		// disvideo is the private stream the video thread reads; here it is replaced by the
		// prepared bytes.
		Field in = DvrProtocol.class.getDeclaredField("disvideo");
		in.setAccessible(true);
		in.set(p, new DataInputStream(new ByteArrayInputStream(s.toByteArray())));
		Thread video = new Thread(p.doVideoThreadProcessing);
		video.setDaemon(true);
		video.start();
		long end = System.currentTimeMillis() + 5000;
		while (core.mPacket.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20);
		p.Network_Stop();
		assertEquals(1, core.mPacket.size());
	}

	@Test
	public void amrFramesGoOutInTwenties() throws Exception {
		ByteArrayOutputStream ext = new ByteArrayOutputStream();
		// Twenty-five 32-byte AMR frames give one audio packet of 20 * 32 = 640 bytes; the other 5
		// frames are not yet emitted.
		for (int i = 0; i < 25; i++) ext.write(DvrStandIn.frame(DvrProtocol.DH_ENCODE_AUDIO_AMR, false, 50, new byte[32], 32));
		parse(packet(DvrProtocol.CMD_VideoDataRes, ext.toByteArray()));
		assertEquals(1, core.audiotype);
		assertEquals(1, core.mPacketaudio.size());
		assertEquals(640, core.mPacketaudio.deQueue().iLen);
	}

	@Test
	public void channelNamesSplitOnDoubleAmpersand() {
		// With 4 channels and three names, the fourth entry is filled with its index as text, "3";
		// with 2 channels only the first two names are kept, and with 0 the result is null.
		byte[] b = "Gate&&Yard&&Roof".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(new String[] {"Gate", "Yard", "Roof", "3"}, p.ParseGetChnNameRes(b, b.length, 4));
		assertArrayEquals(new String[] {"Gate", "Yard"}, p.ParseGetChnNameRes(b, b.length, 2));
		assertNull(p.ParseGetChnNameRes(b, b.length, 0));
	}

	@Test
	public void rc4MatchesPublishedVector() {
		// getRC4 is checked against a widely used RC4 test vector (key "Key", text "Plaintext"),
		// and a null key gives null.
		byte[] out = DvrProtocol.getRC4("Plaintext".getBytes(StandardCharsets.US_ASCII), "Key");
		assertArrayEquals(new byte[] {(byte) 0xBB, (byte) 0xF3, 0x16, (byte) 0xE8, (byte) 0xD9, 0x40, (byte) 0xAF, 0x0A, (byte) 0xD3}, out);
		assertNull(DvrProtocol.getRC4(out, null));
	}

	@Test
	public void testReplaysRecordedStreamFile() throws Exception {
		// test() is expected to replay /data/allvideo.dat into mPacket and to write 2.264 under
		// /data/data/com.AndroidDmss, so that folder is created first.
		new File("/data/data/com.AndroidDmss").mkdirs();
		try (FileOutputStream f = new FileOutputStream("/data/allvideo.dat")) {
			for (int i = 0; i < 3; i++) f.write(DvrStandIn.frame(DvrProtocol.DH_ENCODE_VIDEO_H264, i == 0, 10, new byte[600], 600));
		}
		p.test();
		assertEquals(3, core.mPacket.size());
		assertEquals(600, core.mPacket.deQueue().iLen);
		assertTrue(new File("/data/data/com.AndroidDmss/2.264").exists());
	}

	@Test
	public void arrayQueueWrapsAndPutsBack() {
		// Adding and then removing size - 3 bytes leaves both ends 3 bytes before the end of the
		// buffer, so the six bytes added next wrap around it. Four bytes are then taken, and
		// GotoBack(4) puts them back, so all six come out again.
		ArrayQueue q = new ArrayQueue();
		byte[] fill = new byte[q.size - 3];
		q.enqueue(fill, fill.length);
		q.dequeue(fill.length);
		q.enqueue(new byte[] {1, 2, 3, 4, 5, 6}, 6);
		assertEquals(1, q.dequeue());
		assertArrayEquals(new byte[] {2, 3, 4}, q.dequeue(3));
		q.GotoBack(4);
		assertEquals(6, q.length());
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, q.dequeue(6));
	}
}
