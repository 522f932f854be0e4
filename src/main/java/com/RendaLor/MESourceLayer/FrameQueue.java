package com.RendaLor.MESourceLayer;

import java.util.LinkedList;

/**
 * Frames between the network threads that fill it and the decode threads that drain it.
 */
public class FrameQueue {
	private final LinkedList<TSourceFrame> mList = new LinkedList<TSourceFrame>();

	public synchronized void enQueue(TSourceFrame frame)
	{
		mList.addLast(frame);
	}

	public synchronized TSourceFrame deQueue()
	{
		return mList.pollFirst();
	}

	public synchronized boolean isEmpty()
	{
		return mList.isEmpty();
	}

	public synchronized int size()
	{
		return mList.size();
	}

	public synchronized void clear()
	{
		mList.clear();
	}
}
