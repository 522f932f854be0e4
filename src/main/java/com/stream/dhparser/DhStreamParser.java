package com.stream.dhparser;

import java.nio.ByteBuffer;

public class DhStreamParser {

	static {
		// The native library loads once, when the class initializes, before any constructor can
		// call Initialize.
		System.loadLibrary("DhStreamParser");
	}
	
	/**
	 * Native handle from Initialize; every wrapper passes it back, and Cleanup hands it to
	 * Destroy.
	 */
	private long DhStreamParser=0;
	public FrameInfor tmpFrameInfor=new FrameInfor();
	
	public DhStreamParser()
	{
		DhStreamParser=Initialize();
	}
	
	public void Cleanup()
	{
		Destroy(DhStreamParser);
	}
	
	/**
	 * The same tmpFrameInfor object goes to the native call each time. Any exception is printed
	 * and null returned.
	 */
	public FrameInfor GetOneFrame(ByteBuffer pOutBuffer)
	{
		FrameInfor tmpFrantInfor=null;
		try
		{
			tmpFrantInfor=GetOneFrame(DhStreamParser,pOutBuffer,tmpFrameInfor);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return tmpFrantInfor;
	}

	public int InputData(ByteBuffer pInBuffer)
	{
		return InputData(DhStreamParser, pInBuffer);
	}

	public long SetParserMode(int mode)
	{
		return SetParserMode(DhStreamParser,mode);
	}
	
	private static native long Initialize();
	private static native long SetParserMode(long Handle,long mode);
	private static native void Destroy(long Handle);
	private static native FrameInfor GetOneFrame(long Handle,ByteBuffer pOutBuffer,FrameInfor tmpFrameInfor);
	private static native int InputData(long Handle,ByteBuffer pInBuffer);
}
