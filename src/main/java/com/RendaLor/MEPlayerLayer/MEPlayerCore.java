package com.RendaLor.MEPlayerLayer;

import android.widget.ImageView;

import com.RendaLor.MESourceLayer.ArrayQueue;
import com.RendaLor.MESourceLayer.DvrProtocol;
import com.RendaLor.MESourceLayer.FrameQueue;
import com.RendaLor.MESourceLayer.MESourceControl;
import com.video.h264.H264Example;

/**
 * One pane's player: the source that receives the DVR's stream and the decoder that shows it.
 */
public class MEPlayerCore {
	public int			UserNameErrorIndex	= 0;
	public int			videotype			= 0;
	public int			audiotype			= 0;
	public boolean		voicePause			= false;
	public FrameQueue	mPacket				= new FrameQueue();
	public FrameQueue	mPacketaudio		= new FrameQueue();
	public ArrayQueue	mQueue				= new ArrayQueue();
	public ArrayQueue	mQueuecmd			= new ArrayQueue();

	private MESourceControl	mSource		= new MESourceControl(this);
	private DvrProtocol		mProtocol	= mSource.mDvrProtocol;
	private H264Example		mDecoder	= new H264Example();

	public void Init(String address, int port, String user, String password)
	{
		mProtocol.SetDvrInfo(address, port, user, password);
	}

	/**
	 * Restarts the pane on the channel. The decoder starts on the calling thread, whose looper
	 * shows the pictures; the connect runs on a thread of its own.
	 */
	public void Player_Start(int channel, ImageView view, int pane)
	{
		Player_Stop();
		mPacket.clear();
		mPacketaudio.clear();
		mQueue = new ArrayQueue();
		mQueuecmd = new ArrayQueue();
		mProtocol.SetCurChanel(channel);
		mDecoder.SetParam(this, view, pane);
		mDecoder.Decode_Start();
		new Thread(new Runnable()
		{
			public void run()
			{
				mProtocol.Network_Start();
			}
		}, "NetworkStart").start();
	}

	public void Player_Stop()
	{
		mProtocol.Network_Stop();
		try
		{
			mDecoder.Decode_stop();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	public void Player_Realse()
	{
		mProtocol.Network_Stop();
		try
		{
			mDecoder.Release();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	public int GetPlayerState()
	{
		return mProtocol.GetSourceState();
	}

	public int Get_ChanelNum()
	{
		return mProtocol.GetChanelnum();
	}

	public void SetPtz(int PtzCmd, int LastPtzcmd)
	{
		mProtocol.SetPtz(PtzCmd, LastPtzcmd);
	}

	public void PauseVoice()
	{
		voicePause = true;
	}

	public void ResumeVoice()
	{
		voicePause = false;
	}
}
