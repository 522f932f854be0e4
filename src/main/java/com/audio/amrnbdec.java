package com.audio;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;

/** AMR-NB decoder on libopencore-amrnb (through JNA). */
public class amrnbdec {
	interface Lib extends Library {
		Pointer Decoder_Interface_init();
		void Decoder_Interface_exit(Pointer state);
		void Decoder_Interface_Decode(Pointer state, byte[] in, short[] out, int bfi);
	}

	private static final Lib LIB=load();
	/** Storage-format frame sizes (TOC byte included) by frame type. */
	private static final int[] SIZE={13,14,16,18,20,21,27,32,6,1,1,1,1,1,1,1};
	private Pointer state;

	private static Lib load()
	{
		try
		{
			return Native.load("opencore-amrnb",Lib.class);
		}
		catch(UnsatisfiedLinkError e)
		{
			// Only the versioned file exists when the -dev package is not installed.
			return Native.load("libopencore-amrnb.so.0",Lib.class);
		}
	}

	public amrnbdec()
	{
		state=LIB.Decoder_Interface_init();
	}

	/**
	 * Decodes the frames (each led by its (FT<<3)|0x04 byte) from in's position to its limit,
	 * 160 samples each, little-endian into pcm; returns the PCM bytes written.
	 */
	public synchronized int DecodeOneFrame(ByteBuffer in, ByteBuffer pcm)
	{
		if(state==null)
			return 0;
		byte[] data=new byte[in.remaining()];
		in.duplicate().get(data);
		byte[] frame=new byte[32];
		short[] out=new short[160];
		int pos=0, o=0;
		while(pos<data.length&&o+320<=pcm.capacity())
		{
			int len=SIZE[(data[pos]>>3)&0x0f];
			if(pos+len>data.length)
				break;
			System.arraycopy(data,pos,frame,0,len);
			LIB.Decoder_Interface_Decode(state,frame,out,0);
			for(short s:out)
			{
				pcm.put(o++,(byte)s);
				pcm.put(o++,(byte)(s>>8));
			}
			pos+=len;
		}
		return o;
	}

	public synchronized void Cleanup()
	{
		if(state!=null)
			LIB.Decoder_Interface_exit(state);
		state=null;
	}
}
