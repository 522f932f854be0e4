/*
 * Public-field record of frame size, I-frame flag, frame rate and video type.
 */
package com.stream.dhparser;

public class FrameInfor {
	public  int Framesize;
	public  int Iframe;
	public  int FrameRate;
	public  int VideoTpye;
}
