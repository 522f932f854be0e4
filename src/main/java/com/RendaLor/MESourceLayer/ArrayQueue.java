package com.RendaLor.MESourceLayer;

/**
 * Ring buffer of received bytes that DvrProtocol demuxes packets from.
 */
public class ArrayQueue {
	// Larger than the biggest packet plus one 8196-byte read.
	public int		size	= 0x40000;
	private byte[]	data	= new byte[size];
	private int		head	= 0;
	private int		count	= 0;

	public synchronized int length()
	{
		return count;
	}

	public synchronized void enqueue(byte[] src, int len)
	{
		for(int i=0;i<len;i++)
		{
			data[(head+count)%size]=src[i];
			count++;
		}
	}

	public synchronized byte dequeue()
	{
		byte b=data[head];
		head=(head+1)%size;
		count--;
		return b;
	}

	public synchronized byte[] dequeue(int len)
	{
		byte[] out=new byte[len];
		for(int i=0;i<len;i++)
		{
			out[i]=dequeue();
		}
		return out;
	}

	/**
	 * Puts back the last len bytes taken.
	 */
	public synchronized void GotoBack(int len)
	{
		head=(head-len+size)%size;
		count+=len;
	}
}
