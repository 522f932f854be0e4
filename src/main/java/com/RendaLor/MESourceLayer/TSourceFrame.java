package com.RendaLor.MESourceLayer;

/**
 * One demuxed frame on its way from DvrProtocol to the decoders.
 */
public class TSourceFrame {
	public byte[]	iData;
	public int		iLen;
	public int		iPTS;
	public byte		Framekind;
}
