/*
 * Decodes frames from MEPlayerCore's queues on two background threads and plays the results. The
 * video thread takes frames from mPacket, decodes them as MPEG-4 or H.264 into the shared
 * pRGBBuffer, and posts to frameHandler, which copies that buffer into a Bitmap shown in the
 * ImageView. The audio thread takes frames from mPacketaudio, decodes them as G.711A or AMR-NB
 * into pPcmBuffer, and writes the PCM to an 8 kHz mono AudioTrack. Call SetParam before
 * Decode_Start. Both loops run while isTrue holds, and Decode_stop or Release clears it and frees
 * the decoders.
 */
package com.video.h264;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.RendaLor.AndroidV2;
import com.RendaLor.MEPlayerLayer.MEPlayerCore;
import com.RendaLor.MESourceLayer.StreamData;
import com.RendaLor.MESourceLayer.TSourceFrame;
import com.audio.amrnbdec;
import com.audio.g711adec;
import com.video.VideoFrameInfor;
import com.video.mpeg4.Mpeg4decode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class H264Example {
	private MEPlayerCore PlayerCore;
	private ImageView mImageView;
	/**
	 * The decoder thread writes these, and frameHandler reads them to size the Bitmap. The Last*
	 * pair records the size the current Bitmap was created with.
	 */
	private int VideoWidth=352;
	private int VideoHeight=288;
	private int LastVideoWidth=352;
	private int LastVideoHeight=288;
	private H264decode h264Decode=null;
	private Mpeg4decode mpeg4Decode=null;
	private Handler frameHandler = null;
	private byte[] BmpBuffer=null;
	private long StartTime=0;
	private Bitmap bm=null;
	/**
	 * Run flag for both decode loops. Decode_Start sets it, and Decode_stop and Release clear it.
	 */
	private boolean isTrue=false;
	/**
	 * Gates the inner audio drain loop. Decode_Start and onMarkerReached set it to true.
	 */
	private boolean AudioThreadisTrue=false;
	private int FrameRate=9;
	/**
	 * 760*400*3 = 912,000 bytes. Both video decoders write into this one buffer, and frameHandler
	 * reads it on its own thread without a copy; each holds the buffer's lock while it does.
	 */
	private ByteBuffer pRGBBuffer=ByteBuffer.allocate(760*400*3);
	private int CurrentViewID=0;
	private static final String ALBUM_PATH = "/sdcard/snapshot/";
	private AudioTrack audioTrack=null;
	private amrnbdec amrnb_dec=null;
	private g711adec g711a_dec=null;
	/**
	 * 160*2*180 = 57,600 bytes. The audio decoders write PCM here, and AudioDecode reads back the
	 * first Pcmsize bytes from offset 0.
	 */
	private ByteBuffer pPcmBuffer=ByteBuffer.allocate(160*2*180);
	private Thread ThreadDecode = null;
	private Thread auThreadDecode=null;
    /**
     * Built when the object is constructed, so it runs on that thread's Looper. Decode posts to it
     * once on exit to blank the view.
     */
    final Handler clearViewHandler = new Handler() {// handler来实现UI界面的更新
		public void handleMessage(Message msg)
		{
			
		    mImageView.setImageBitmap(null);
	        mImageView.postInvalidate();
	   	
	        super.handleMessage(msg);
	    }			
	};
	
	/**
	 * Must run before Decode_Start, because both worker threads dereference PlayerCore and
	 * mImageView without null checks.
	 */
	public void SetParam(MEPlayerCore _obj,ImageView ImgViewObj,int tempCurrentViewID)
	{
		PlayerCore=_obj;	
		mImageView=ImgViewObj;
		CurrentViewID=tempCurrentViewID;
	}
	/**
	 * Creates all four decoders, then an 8 kHz mono 16-bit streaming AudioTrack, frameHandler and
	 * both threads. The last three are built only when getMinBufferSize succeeds.
	 */
	public void Decode_Start()
	{
		h264Decode=new H264decode();
		mpeg4Decode=new Mpeg4decode();
		
		StartTime = System.currentTimeMillis();
		isTrue=true;
		AudioThreadisTrue=true;	
		amrnb_dec=new amrnbdec();
		g711a_dec=new g711adec();
		
		// Releases a track left from an earlier start so that only one track exists.
		if(audioTrack!=null)
		{				
			audioTrack.release();
			audioTrack=null;	
		}
		 int iMinBufSize  = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		 // getMinBufferSize reports failure with an error code. In that case no track, handler or
		 // thread is created, so nothing is decoded or shown.
		 if (iMinBufSize != AudioTrack.ERROR_BAD_VALUE && iMinBufSize != AudioTrack.ERROR)
	     {
	    	mAudioTrackListener=new AudioTrack.OnPlaybackPositionUpdateListener() 
	    	{
				// When invoked, it re-enables the audio drain loop and sets the notification
				// marker again at frame 100.
				public void onMarkerReached(AudioTrack audiotrack) 
				{
					AudioThreadisTrue=true;								
					audioTrack.setNotificationMarkerPosition(100);
					Log.d("onMarkerReached","onMarkerReached");
				}						
				public void onPeriodicNotification(AudioTrack audiotrack) {
				Log.d("onPeriodicNotification","onPeriodicNotification");
				}
	    	};					
			audioTrack =new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, iMinBufSize, AudioTrack.MODE_STREAM);
			if (audioTrack != null)
			{		
				audioTrack.play();		
			}		
		 
		 // Created inside Decode_Start, so its messages run on the Looper of the thread that
		 // called Decode_Start. The messages carry no data; each one redraws from the shared
		 // fields and pRGBBuffer.
		 frameHandler = new Handler() {
	              public synchronized void handleMessage(Message msg) {
	            	  try
	            	  {
		              // Sizes outside 1..760 in either dimension are skipped without drawing.
		              if(VideoWidth>0&&VideoHeight>0&&VideoWidth<761&&VideoHeight<761)
				      {
		            	if(bm==null)
		            	{
		            		LastVideoWidth=VideoWidth;
		            		LastVideoHeight=VideoHeight;    	
		            		bm = Bitmap.createBitmap(VideoWidth,VideoHeight,Bitmap.Config.RGB_565);    					
		            	}
		            	else
		            	{            	
		            		// The Bitmap is reused while the size is unchanged. When the size
		            		// changes, for example from 352x288 to 704x576, the old Bitmap is
		            		// recycled under its own lock and a new one is created at the new
		            		// size.
		            		if(VideoWidth==LastVideoWidth&&VideoHeight==LastVideoHeight)
		            		{}
		            		else
		            		{
			            		synchronized(bm)
			            		{
			            		if(!bm.isRecycled())
			            		{
			            			bm.recycle();
			            			bm = null;
			            			
			            		}
			            		}
			            		LastVideoWidth=VideoWidth;
			            		LastVideoHeight=VideoHeight; 
			            		bm = Bitmap.createBitmap(VideoWidth,VideoHeight,Bitmap.Config.RGB_565);    				
		            		}            		
		            	}
		        		// Holding pRGBBuffer's lock keeps the decoder thread from overwriting it
		        		// mid-copy. For RGB_565, copyPixelsFromBuffer reads width*height*2 bytes
		        		// from position 0, for example 352*288*2 = 202,752 bytes.
		        		synchronized(pRGBBuffer)
		        		{
		        		pRGBBuffer.position(0); //将缓冲数据的索引指向头 如果不设置就直接调用得到的数值是乱的
		        		if(bm!=null)
		        		{
		        			bm.copyPixelsFromBuffer(pRGBBuffer);
		        		}
		        		}
		        		// Per-view snapshot request. The flag is cleared only after the JPEG is
		        		// written and the scan broadcast is sent, so an IO failure leaves it set
		        		// and the next frame tries again.
		        		if(AndroidV2.mSnapPicture[CurrentViewID]==true)
		        		{
		        			try 
		    				{
		    					// snapshot file: /sdcard/snapshot/Picture_yyyyMMddHHmmss.jpeg
		    					
		    					File dirFile = new File(ALBUM_PATH);
		    						// mkdir creates only the final directory level. The write then
		    						// fails if /sdcard itself is missing.
		    						if(!dirFile.exists())
		    						{
		    						dirFile.mkdir();
		    						}	
		    						Date currentTime = new Date();
		    						SimpleDateFormat formatter=new SimpleDateFormat("yyyyMMddHHmmss"); 
		    						String dateString=formatter.format(currentTime); 
		    						String JpgFilename=ALBUM_PATH + "Picture_" +dateString+ ".jpeg";
		    						File myCaptureFile = new File(JpgFilename);					
		    						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
		    						try
		    						{
		    						bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		    						bos.flush();
		    						}
		    						finally
		    						{
		    						bos.close();
		    						}
		    						
		    						//send a broadcast to system to show the new exist picture in the local album
		    						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		    						Uri uri = Uri.fromFile(new File(JpgFilename));
		    						intent.setData(uri);
		    						StreamData.mContext.sendBroadcast(intent);	
		    							
		    					AndroidV2.mSnapPicture[CurrentViewID]=false;
		    				} 
		    				catch (FileNotFoundException e) 
		    				{
		    					e.printStackTrace();
		    				} 
		    				catch (IOException e) 
		    				{
		    					e.printStackTrace();
		    				}
		    			}
		   	 		// The Bitmap is set only when it is not recycled, checked under the same lock
		   	 		// used when it is recycled.
		   	 		if(bm!=null)
   	 				{
		        		synchronized(bm)
		        		{
		   	 			if(!bm.isRecycled())
		   	 			{
		   	 				
		   	 				mImageView.setImageBitmap(bm); //显示图片
		   	 			}
		        		}
   	 				}	   	
				}
	            	  }
		             catch (Exception e) {
		 				e.printStackTrace();
		 			}     
	            } 	             
		};	
    	// The video thread runs one step below normal priority, and the audio thread runs at
    	// normal priority.
    	ThreadDecode = new Thread(new Runnable() { //开启线程                     
	     public synchronized void run() {
	      		 Log.d("Decoder","run");
	      		Decode();
	               } 	
	           });
    	ThreadDecode.setPriority(Thread.NORM_PRIORITY-1);
    	ThreadDecode.start();
    	
    	auThreadDecode = new Thread(new Runnable() { //开启线程                     
   	     public synchronized void run() {
   	      		 Log.d("auDecoder","run");
   	      		 AudioDecode();   		   		   		            	
   	               } 	
   	           });
    	auThreadDecode.setPriority(Thread.NORM_PRIORITY);
    	auThreadDecode.start();
		 }
    	
	}
	/**
	 * Wakes every 10 ms while isTrue holds and drains mPacketaudio while AudioThreadisTrue holds.
	 * audiotype 0 selects G.711A and 1 selects AMR-NB. Any other type leaves Pcmsize at 0, which
	 * follows the failure path.
	 */
	void AudioDecode()
	{
		while(isTrue)
      	{
      		try 
      		{
				Thread.sleep(10);
			} 
      		catch (Exception e1) 
			{
				e1.printStackTrace();
			}       		
      		while(!PlayerCore.mPacketaudio.isEmpty()&&AudioThreadisTrue)
      		{
      			StartTime = System.currentTimeMillis();
      			TSourceFrame mFrame=PlayerCore.mPacketaudio.deQueue();    	
      			try	   			
      			{		   				   			
      				int Pcmsize=0;
      				ByteBuffer pInBuffer=ByteBuffer.wrap(mFrame.iData,0,mFrame.iLen);	  	
      				pInBuffer.position(0);
      				// While paused, each dequeued frame is discarded after a 10 ms sleep rather
      				// than queued again.
      				if(PlayerCore.voicePause==true)
      				{
      					Thread.sleep(10);
      				}
      				else
      				{  
      				if(PlayerCore.audiotype==0)
      				{   
      					if (g711a_dec==null)
      					{
      						// Returning here ends the audio thread for good, and only a new
      						// Decode_Start restarts it.
      						return;
      					}	   					
      					synchronized(g711a_dec)
      					{
      						Pcmsize= g711a_dec.DecodeOneFrame(pInBuffer,pPcmBuffer);
      					}
      				}
      				else if(PlayerCore.audiotype==1)
      				{			
      					if (amrnb_dec==null)
      					{
      						return;
      					}	   					
      					synchronized(amrnb_dec)
      					{
      						Pcmsize=amrnb_dec.DecodeOneFrame(pInBuffer,pPcmBuffer);
      					}
      				}	   				
      				Log.d("AudioDecode","mPacket_au left "+PlayerCore.mPacketaudio.size());
      				if(pPcmBuffer != null)
      				{
      					// Rewinds pPcmBuffer so that get copies the PCM from offset 0, where the
      					// decoder wrote it.
      					pPcmBuffer.position(0);
      				}
      				
      				byte[] pcmData =new byte[Pcmsize];			
      				pPcmBuffer.get(pcmData, 0, Pcmsize);	   				
      				if(audioTrack!=null)
      				{	   	    	    				
      					audioTrack.write(pcmData, 0, pcmData.length);//用于播放音频流的播放，分别为存放音频流数组，音频流起点，音频流数组大小	      				
      					// A zero Pcmsize marks a failed frame. The G.711A decoder is replaced
      					// directly, while the AMR-NB decoder is cleaned up under its lock before a
      					// new one is made.
      					if(Pcmsize>0)
      					{
      						Thread.sleep(5);
      					}
      					else
      					{
      						// Decoding failed: recreate the decoder.
      						
      						if(PlayerCore.audiotype ==0)
      						{
      							g711a_dec=new g711adec();
      						}
      						else if(PlayerCore .audiotype==1)
      						{	   							
      							if(amrnb_dec!=null)
      							{
      								
									synchronized(amrnb_dec)
									{
										amrnb_dec.Cleanup();
										amrnb_dec=null;
									}
      							}
      							amrnb_dec=new amrnbdec();
      						}
      						Log.d("Audiodecode statu", "Audiodecode fail.........");
      					}
      				}
      				else
      				{
      					// audioTrack becomes null after Decode_stop or Release, so the thread
      					// exits here.
      					return;
      				}
      				}	
      			} catch (Exception e) {
      				e.printStackTrace();
      			}
      		}
      		}
	}

	/**
	 * Synchronized on this object. It runs until isTrue is false, then posts clearViewHandler to
	 * clear the view.
	 */
	synchronized void Decode()
	{
		// Checks isTrue on each pass. On exit it posts clearViewHandler once, then returns, and
		// the thread ends.
		while(true)
		{
			if(!isTrue)
			{
				clearViewHandler.sendMessage(clearViewHandler.obtainMessage());
				break;
			}
          while(!PlayerCore.mPacket.isEmpty()&&isTrue)
      		{
      			StartTime = System.currentTimeMillis();
      			TSourceFrame mFrame=PlayerCore.mPacket.deQueue();
      			
      			try	   			
      			{
      				int DecodeLength=0;
      				ByteBuffer pInBuffer=ByteBuffer.wrap(mFrame.iData,0,mFrame.iLen);
      				pInBuffer.position(0); //将缓冲数据的索引指向头 如果不设置就直接调用得到的数值是乱的
      				VideoFrameInfor tmpFrameInfor;
      				if(pRGBBuffer!=null)
      				{
      					// The decoder writes from offset 0, which is where frameHandler reads
      					// from.
      					pRGBBuffer.position(0); //将缓冲数据的索引指向头 如果不设置就直接调用得到的数值是乱的
      				}
      				if(PlayerCore.videotype ==1)	   				
      				{
      					if(mpeg4Decode!=null)
      					{
	      					// Locks are taken decoder first, then pRGBBuffer. Decode_stop and
	      					// Release lock the same decoder object before cleaning it up, and
	      					// frameHandler takes only pRGBBuffer.
	      					synchronized(mpeg4Decode)
	      					{
	      						synchronized(pRGBBuffer)
	      						{
	      						tmpFrameInfor=mpeg4Decode.DecodeOneFrame(pInBuffer,pRGBBuffer);
	      						}
	      					}
	      					VideoWidth=tmpFrameInfor.VideoWidth;	   						
	      					VideoHeight=tmpFrameInfor.VideoHeight;
	      					// On this MPEG-4 path only, a reported 160x128 frame is shown as
	      					// 160x112.
	      					if(VideoWidth==160 && VideoHeight ==128)
	      					{
	      						VideoHeight = 112;
	      					}
	      					DecodeLength=tmpFrameInfor.DecodeLength;
      					}
      					else
      					{
      						VideoWidth=0;	   						
      						VideoHeight=0;
      					}

      				}
      				else //h264
      				{
      					if(h264Decode!= null)
      					{
      						synchronized(h264Decode)
      						{
      							synchronized(pRGBBuffer)
      							{
      							tmpFrameInfor=h264Decode.DecodeOneFrame(pInBuffer,pRGBBuffer);
      							}
      						}
	      					VideoWidth=tmpFrameInfor.VideoWidth;	   					
	      					VideoHeight=tmpFrameInfor.VideoHeight;
	      					DecodeLength=tmpFrameInfor.DecodeLength;
      					}
      					else
      					{
      						VideoWidth=0;	   						
      						VideoHeight=0;
      					}
      				}  			
      				// While the view is GONE, decoded frames are not posted, and each frame costs
      				// an extra 100 ms sleep.
      				if (mImageView.getVisibility()==View.GONE)
      				{
      					Thread.sleep(100);
      				}
      				else
      				{
      				// A frame is posted only when DecodeLength is above 0 and both sizes are in
      				// 1..760. Otherwise the frame is logged, and for MPEG-4 the decoder is
      				// rebuilt; the H.264 decoder is kept.
      				if(DecodeLength>0&&VideoWidth>0&&VideoHeight>0&&VideoWidth<761&&VideoHeight<761)
      				{
      					frameHandler.sendMessage(frameHandler.obtainMessage()); 
      				}
      				else
      				{
   						if(PlayerCore.videotype==1)
   						{
   							if(mpeg4Decode!=null)
      						{
								synchronized(mpeg4Decode)
								{
									mpeg4Decode.Cleanup();
									mpeg4Decode=null;
								}
      						}
   							mpeg4Decode=new Mpeg4decode();
   						}
   						Log.e("decode statu fail", "decode mFrame.iLen is:"+mFrame.iLen +" DecodeLength is:"+DecodeLength +" "+ VideoWidth +" "+VideoHeight);
   					}
   					}
      				}
      				catch (Exception e) {
      					e.printStackTrace();
      				}	
      			}
      		}
		}
	
	/**
	 * Clears isTrue, then waits 100 ms before freeing anything. All later cleanup sits inside the
	 * h264Decode null check, so it is skipped when h264Decode was already null. The nested null
	 * checks cover a field that became null while waiting for its lock. g711a_dec is left as it
	 * is.
	 */
	public void Decode_stop() throws InterruptedException
	{ 
		isTrue=false;	   		
		if(h264Decode!=null)
		{
			Thread.sleep(100);
			
			synchronized(h264Decode)
      		{
      			if(h264Decode!=null)
      			{
      				h264Decode.Cleanup();
      				h264Decode=null;
      			}
      		}
			if(mpeg4Decode!=null)
      		{
				synchronized(mpeg4Decode)
				{
					if(mpeg4Decode!=null)
					{
						mpeg4Decode.Cleanup();
						mpeg4Decode=null;
					}
				}
      		}
   			if(amrnb_dec!=null)
   			{
				synchronized(amrnb_dec)
				{
					if(amrnb_dec!=null)
					{
						amrnb_dec.Cleanup();				
						amrnb_dec=null;
					}
				}
   			}
   			if(audioTrack!=null)
   			{
				synchronized(audioTrack)
				{
					// stop and release both run while holding the track's lock, and the field is
					// then nulled, which makes AudioDecode return.
					audioTrack.stop();
					audioTrack.release();
					audioTrack=null;			
				}
   			}
		}	
	}

	/**
	 * Clears isTrue and frees each decoder and the track without the 100 ms wait. Each one is
	 * checked on its own, and the H.264 decoder also calls Freeyuv2rgb.
	 */
	public void Release() throws InterruptedException
	{
		isTrue=false;
		if(mpeg4Decode!=null)
  		{
			synchronized(mpeg4Decode)
			{
				if(mpeg4Decode!=null)
				{
					mpeg4Decode.Cleanup();
					mpeg4Decode=null;
				}
			}
  		}
        if(h264Decode!=null)
        {
        	synchronized(h264Decode)
        	{
        		if(h264Decode!=null)
        		{
        			h264Decode.Cleanup();
		   			h264Decode.Freeyuv2rgb();
		   			h264Decode=null;
        		}
        	}	   		
        }
        if(amrnb_dec!=null)
        {
        	synchronized(amrnb_dec)
        	{
        		if(amrnb_dec!=null)
        		{	
        			amrnb_dec.Cleanup();				
        			amrnb_dec=null;
        		}
        	}
        }
        if(audioTrack!=null)
        {
        	synchronized(audioTrack)
        	{
        		audioTrack.stop();
        		audioTrack.release();
        		audioTrack=null;
        	}
        }
	}
	/**
	 * The FrameRate parameter shadows the field. Integer division is used, so iRate=100 and
	 * FrameRate=25 give 100000/25 = 4000, then 4000/100 = 40. A FrameRate of 0 throws
	 * ArithmeticException.
	 */
	public int GetFrameTime(int iRate,int FrameRate)
	{
		return iRate*1000/FrameRate/100;

	}
	public  AudioTrack.OnPlaybackPositionUpdateListener mAudioTrackListener;
	/**
	 * Reads at most 10,240 bytes of /data/test.mp4 into a heap buffer and logs a timing. Open and
	 * read errors are printed rather than thrown, and every path returns 0.
	 */
	public int testMpeg4decode() throws Exception
	{
		int DecodeLength=0;
		 
		File  mpg4file=new File("/data/test.mp4");   		
		try
		{
			InputStream mpg4stream = new FileInputStream(mpg4file);
			ByteBuffer pInBuffer=ByteBuffer.allocate(1024*10);
			pInBuffer.position(0);
			int datalength = mpg4stream.read(pInBuffer.array(),pInBuffer.position(),1024*10);
			mpg4stream.close();
			if(datalength>0)
			{
	    		pInBuffer.position(0);
				long tmpStartTime=System.currentTimeMillis();
				Log.d("Decode","Mpeg4Decode cost time is"+(System.currentTimeMillis()-tmpStartTime));
				return DecodeLength;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    	return 0;
	}
}
