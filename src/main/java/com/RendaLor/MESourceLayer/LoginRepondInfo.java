package com.RendaLor.MESourceLayer;

/**
 * What the DVR's login answer carries.
 */
public class LoginRepondInfo {
	public int		m_nChnCount;
	public byte[]	m_registerID	= new byte[4];
}
