package com.audio;

import java.nio.ByteBuffer;

/** G.711 A-law to 16-bit PCM (ITU-T G.711). */
public class g711adec {
	/** Expands every byte from in's position to its limit; returns the PCM bytes written. */
	public int DecodeOneFrame(ByteBuffer in, ByteBuffer pcm)
	{
		int n=Math.min(in.remaining(),pcm.capacity()/2), o=0;
		for(int i=0;i<n;i++)
		{
			int a=(in.get(in.position()+i)&0xff)^0x55;
			int seg=(a>>4)&7, t=((a&0x0f)<<4)+(seg==0?8:0x108);
			if(seg>1)
				t<<=seg-1;
			if((a&0x80)==0)
				t=-t;
			// little-endian, as AudioTrack takes 16-bit PCM from a byte[]
			pcm.put(o++,(byte)t);
			pcm.put(o++,(byte)(t>>8));
		}
		return o;
	}
}
