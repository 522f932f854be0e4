package com.RendaLor.MESourceLayer;

import com.RendaLor.MEPlayerLayer.MEPlayerCore;

/**
 * Joins one player core to the DvrProtocol that feeds it.
 */
public class MESourceControl {
	public MEPlayerCore	PlayerCore;
	public int			videoFormatWidth	= 0;
	public int			videoFormatHeight	= 0;
	public DvrProtocol	mDvrProtocol;

	public MESourceControl(MEPlayerCore _obj)
	{
		PlayerCore=_obj;
		mDvrProtocol=new DvrProtocol(this);
	}
}
