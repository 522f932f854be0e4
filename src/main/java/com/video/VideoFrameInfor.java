package com.video;

/** Result of one video DecodeOneFrame call. */
public class VideoFrameInfor {
	public int VideoWidth;
	public int VideoHeight;
	/** Bytes consumed when a picture came out, 0 otherwise. */
	public int DecodeLength;
}
