/*
 * Wraps a native stream parser behind a handle that the constructor obtains from Initialize.
 * Callers feed input with InputData, pull frames with GetOneFrame, and must call Cleanup to
 * release the handle. Every call passes the same stored handle.
 */
package com.stream.dhparser;

import java.nio.ByteBuffer;

public class DhStreamParser {

	static {
		System.loadLibrary("DhStreamParser");
	}
	
	private long parserHandle=0;
	public FrameInfor tmpFrameInfor=new FrameInfor();
	
	public DhStreamParser()
	{
		parserHandle=Initialize();
	}
	
	public void Cleanup()
	{
		Destroy(parserHandle);
	}
	
	public FrameInfor GetOneFrame(ByteBuffer pOutBuffer)
	{
		FrameInfor frameInfor=null;
		try
		{
			// The shared tmpFrameInfor is passed on every call. Any exception is printed, and null
			// is returned instead.
			frameInfor=GetOneFrame(parserHandle,pOutBuffer,tmpFrameInfor);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return frameInfor;
	}

	public int InputData(ByteBuffer pInBuffer)
	{
		return InputData(parserHandle, pInBuffer);
	}

	public long SetParserMode(int mode)
	{
		// The int mode is widened to long for the native signature.
		return SetParserMode(parserHandle,mode);
	}
	
	private static native long Initialize();
	private static native long SetParserMode(long Handle,long mode);
	private static native void Destroy(long Handle);
	private static native FrameInfor GetOneFrame(long Handle,ByteBuffer pOutBuffer,FrameInfor tmpFrameInfor);
	private static native int InputData(long Handle,ByteBuffer pInBuffer);
}
