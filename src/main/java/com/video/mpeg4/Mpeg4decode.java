package com.video.mpeg4;

import com.video.VideoFrameInfor;
import com.video.h264.H264decode;

import org.jcodec.codecs.mpeg4.MPEG4Decoder;
import org.jcodec.codecs.mpeg4.MPEG4DecodingContext;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;

/** MPEG-4 Part 2 decoder giving RGB_565 pixels, one VOP per call. */
public class Mpeg4decode {
	private MPEG4Decoder decoder=new MPEG4Decoder();
	// The decoder keeps the last picture as reference, so two buffers take turns.
	private byte[][][] yuv=new byte[2][][];
	private int next=0;

	/** Decodes the VOP (with VOL headers before a key frame) between in's position and limit. */
	public VideoFrameInfor DecodeOneFrame(ByteBuffer in, ByteBuffer rgb)
	{
		VideoFrameInfor infor=new VideoFrameInfor();
		try
		{
			ByteBuffer data=in.slice();
			MPEG4DecodingContext vol=MPEG4DecodingContext.readFromHeaders(data.duplicate());
			if(vol!=null&&vol.width>0)
			{
				int w=vol.mbWidth<<4, h=vol.mbHeight<<4;
				if(yuv[0]==null||yuv[0][0].length!=w*h)
					for(int i=0;i<2;i++)
						yuv[i]=Picture.create(w,h,ColorSpace.YUV420).getData();
			}
			if(yuv[0]==null)
				return infor;
			Picture pic=decoder.decodeFrame(data,yuv[next]);
			next^=1;
			if(pic!=null&&H264decode.ToRgb565(pic,rgb,infor))
				infor.DecodeLength=in.remaining();
		}
		catch(Exception e)
		{
			return new VideoFrameInfor();
		}
		return infor;
	}

	/** Drops the decoder state and buffers. */
	public void Cleanup()
	{
		decoder=null;
		yuv=new byte[2][][];
	}
}
