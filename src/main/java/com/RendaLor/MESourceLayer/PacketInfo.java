package com.RendaLor.MESourceLayer;

/**
 * Header fields of one DVR packet and the result ParsePacket draws from it.
 */
public class PacketInfo {
	public int		m_nType;
	public int		m_nLenth;
	public int		m_nResult;
	public Object	m_result;
}
