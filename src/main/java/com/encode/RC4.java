/*
 * RC4 with the key from setKey, which must come first; encrypt rebuilds its state on every call,
 * so a second pass restores the input.
 */
package com.encode;

/**
 * RC4 stream cipher.
 */
public class RC4 {
	private byte[] key;

	public void setKey(byte[] k)
	{
		key=k;
	}

	public byte[] encrypt(byte[] in)
	{
		int[] s=new int[256];
		for(int i=0;i<256;i++) s[i]=i;
		for(int i=0,j=0;i<256;i++)
		{
			j=(j+s[i]+(key[i%key.length]&0xff))&0xff;
			int t=s[i]; s[i]=s[j]; s[j]=t;
		}
		byte[] out=new byte[in.length];
		for(int n=0,i=0,j=0;n<in.length;n++)
		{
			i=(i+1)&0xff;
			j=(j+s[i])&0xff;
			int t=s[i]; s[i]=s[j]; s[j]=t;
			out[n]=(byte)(in[n]^s[(s[i]+s[j])&0xff]);
		}
		return out;
	}
}
