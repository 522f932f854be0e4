package com.video.h264;

import com.video.VideoFrameInfor;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rect;

import java.nio.ByteBuffer;
import java.util.List;

/** H.264 (Annex B) decoder giving RGB_565 pixels. */
public class H264decode {
	private H264Decoder decoder=new H264Decoder();
	private byte[][] yuv=null;

	/** Decodes the frame between in's position and limit into rgb. */
	public VideoFrameInfor DecodeOneFrame(ByteBuffer in, ByteBuffer rgb)
	{
		VideoFrameInfor infor=new VideoFrameInfor();
		try
		{
			ByteBuffer data=in.slice();
			// The SPS gives the coded (macroblock) size; the YUV buffer follows it.
			List<ByteBuffer> sps=H264Utils.getRawSPS(data.duplicate());
			if(!sps.isEmpty())
			{
				SeqParameterSet s=SeqParameterSet.read(sps.get(0));
				int w=(s.picWidthInMbsMinus1+1)<<4, h=SeqParameterSet.getPicHeightInMbs(s)<<4;
				if(yuv==null||yuv[0].length!=w*h)
					yuv=Picture.create(w,h,ColorSpace.YUV420).getData();
			}
			if(yuv==null)
				return infor;
			Picture pic=decoder.decodeFrame(data,yuv);
			if(pic!=null&&ToRgb565(pic,rgb,infor))
				infor.DecodeLength=in.remaining();
		}
		catch(Exception e)
		{
			return new VideoFrameInfor();
		}
		return infor;
	}

	/**
	 * Converts the cropped YUV 4:2:0 picture (BT.601, jcodec's samples are value-128) into
	 * little-endian RGB_565 rows from index 0 of rgb, stopping at its capacity.
	 */
	public static boolean ToRgb565(Picture pic, ByteBuffer rgb, VideoFrameInfor infor)
	{
		Rect crop=pic.getCrop();
		int x0=crop==null?0:crop.getX(), y0=crop==null?0:crop.getY();
		int w=pic.getCroppedWidth(), h=pic.getCroppedHeight();
		int yStride=pic.getPlaneWidth(0), cStride=pic.getPlaneWidth(1);
		byte[] Y=pic.getPlaneData(0), U=pic.getPlaneData(1), V=pic.getPlaneData(2);
		int rows=Math.min(h,rgb.capacity()/2/w), o=0;
		for(int j=y0;j<y0+rows;j++)
			for(int i=x0;i<x0+w;i++)
			{
				int c=(j>>1)*cStride+(i>>1);
				int l=298*(Y[j*yStride+i]+128-16)+128, u=U[c], v=V[c];
				int r=clip((l+409*v)>>8), g=clip((l-100*u-208*v)>>8), b=clip((l+516*u)>>8);
				int px=((r>>3)<<11)|((g>>2)<<5)|(b>>3);
				rgb.put(o++,(byte)px);
				rgb.put(o++,(byte)(px>>8));
			}
		infor.VideoWidth=w;
		infor.VideoHeight=h;
		return w>0&&h>0;
	}

	private static int clip(int x)
	{
		return x<0?0:(x>255?255:x);
	}

	/** Drops the decoder state. */
	public void Cleanup()
	{
		decoder=null;
		yuv=null;
	}

	/** Releases the conversion buffers. */
	public void Freeyuv2rgb()
	{
		yuv=null;
	}
}
