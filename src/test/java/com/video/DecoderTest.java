/*
 * Runs the H.264, MPEG-4, G.711 A-law and AMR-NB decoders on small inputs. For video it checks the
 * picture size and one sample pixel; for audio it checks sample values or loudness. Video decodes
 * into a shared RGB buffer of 760 * 400 * 3 bytes and audio into a PCM buffer of 160 * 2 * 180
 * bytes. The encoded inputs are built in the tests themselves, except for the MPEG-4 test, which
 * reads a sample file from the resources.
 */
package com.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.audio.amrnbdec;
import com.audio.g711adec;
import com.sun.jna.Pointer;
import com.video.h264.H264decode;
import com.video.mpeg4.Mpeg4decode;

import dvr.DvrStandIn;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;

/**
 * The decoders H264Example hands frames to, on small frames.
 */
public class DecoderTest {
	private final ByteBuffer rgb = ByteBuffer.allocate(760 * 400 * 3);

	/**
	 * Reads pixel i as a little-endian 16-bit value from bytes 2i and 2i + 1. The H.264 test
	 * splits this value into 5 bits of red, 6 of green and 5 of blue.
	 */
	private int pixel(int i) {
		return (rgb.get(2 * i) & 0xff) | (rgb.get(2 * i + 1) & 0xff) << 8;
	}

	@Test
	public void h264KeyFrameGivesPicturePFrameAloneNone() {
		// a red 64x48 picture; jcodec keeps samples as value - 128
		Picture pic = Picture.create(64, 48, ColorSpace.YUV420J);
		// Luma 76 and Cb 85 with Cr at its top value give a strong red.
		Arrays.fill(pic.getPlaneData(0), (byte) (76 - 128));
		Arrays.fill(pic.getPlaneData(1), (byte) (85 - 128));
		Arrays.fill(pic.getPlaneData(2), (byte) 127);
		H264Encoder enc = H264Encoder.createH264Encoder();
		ByteBuffer key = enc.encodeFrame(pic, ByteBuffer.allocate(64 * 48 * 3)).getData();
		ByteBuffer next = enc.encodeFrame(pic, ByteBuffer.allocate(64 * 48 * 3)).getData();

		// The second frame, given alone to a fresh decoder with no key frame before it, decodes to
		// length 0.
		assertEquals(0, new H264decode().DecodeOneFrame(next.duplicate(), rgb).DecodeLength);
		VideoFrameInfor f = new H264decode().DecodeOneFrame(key, rgb);
		assertTrue(f.DecodeLength > 0);
		assertEquals(64, f.VideoWidth);
		assertEquals(48, f.VideoHeight);
		int px = pixel(64 * 24 + 32);
		// At row 24, column 32 (the centre of the picture), red must be above 26 of 31, green
		// below 8 of 63 and blue below 4 of 31.
		assertTrue((px >> 11) > 26 && ((px >> 5) & 63) < 8 && (px & 31) < 4);
	}

	@Test
	public void mpeg4FramesDecodeSplitAtVops() throws Exception {
		// The file is cut at each VOP start code 00 00 01 B6, and the first cut is moved to 0 so
		// that the first frame keeps the headers. The 11 cut points give 10 frames, and each must
		// decode to 176x144.
		byte[] s = Files.readAllBytes(Paths.get(getClass().getResource("/sample.m4v").toURI()));
		Mpeg4decode dec = new Mpeg4decode();
		// the first frame keeps the stream headers before its VOP
		java.util.List<Integer> cuts = new java.util.ArrayList<>();
		for (int i = 0; i + 3 < s.length; i++)
			if (s[i] == 0 && s[i + 1] == 0 && s[i + 2] == 1 && s[i + 3] == (byte) 0xb6) cuts.add(i);
		cuts.set(0, 0);
		cuts.add(s.length);
		for (int k = 0; k + 1 < cuts.size(); k++) {
			VideoFrameInfor f = dec.DecodeOneFrame(ByteBuffer.wrap(Arrays.copyOfRange(s, cuts.get(k), cuts.get(k + 1))), rgb);
			assertTrue(f.DecodeLength > 0);
			assertEquals(176, f.VideoWidth);
			assertEquals(144, f.VideoHeight);
		}
		assertEquals(11, cuts.size());
	}

	@Test
	public void g711ALawExpandsToLittleEndianPcm() {
		ByteBuffer pcm = ByteBuffer.allocate(160 * 2 * 180);
		// Position 1 skips the leading 0, so decoding has to start at the buffer's position. The
		// four A-law bytes give 8 bytes of PCM: 8, -8, -32256 and 32256.
		ByteBuffer in = ByteBuffer.wrap(new byte[] {0, (byte) 0xd5, 0x55, 0x2a, (byte) 0xaa});
		in.position(1);
		assertEquals(8, new g711adec().DecodeOneFrame(in, pcm));
		short[] want = {8, -8, -32256, 32256};
		for (int i = 0; i < 4; i++) assertEquals(want[i], (short) ((pcm.get(2 * i) & 0xff) | pcm.get(2 * i + 1) << 8));
	}

	@Test
	public void amrFramesDecodeToTheTone() throws Exception {
		DvrStandIn.AmrNb lib = DvrStandIn.amrNb();
		Pointer enc = lib.Encoder_Interface_init(0);
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		short[] speech = new short[160];
		byte[] frame = new byte[64];
		// Twenty frames of 160 samples of a 1000 Hz tone at 8 kHz, with amplitude 8000, are
		// encoded in mode 7. Decoding them must give 20 * 320 bytes.
		for (int n = 0; n < 20; n++) {
			for (int i = 0; i < 160; i++) speech[i] = (short) (8000 * Math.sin(2 * Math.PI * 1000 * (n * 160 + i) / 8000.0));
			frames.write(frame, 0, lib.Encoder_Interface_Encode(enc, 7, speech, frame, 0));
		}
		lib.Encoder_Interface_exit(enc);
		ByteBuffer pcm = ByteBuffer.allocate(160 * 2 * 180);
		amrnbdec dec = new amrnbdec();
		assertEquals(20 * 320, dec.DecodeOneFrame(ByteBuffer.wrap(frames.toByteArray()), pcm));
		double energy = 0;
		// The RMS of samples 1600 to 3199 (bytes 3200 to 6399) must be above 3000.
		for (int i = 3200; i < 6400; i += 2) energy += Math.pow((short) ((pcm.get(i) & 0xff) | pcm.get(i + 1) << 8), 2);
		assertTrue(Math.sqrt(energy / 1600) > 3000);
		// After Cleanup, the same input decodes to 0 bytes.
		dec.Cleanup();
		assertEquals(0, dec.DecodeOneFrame(ByteBuffer.wrap(frames.toByteArray()), pcm));
	}
}
