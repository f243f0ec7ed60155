package com.evriza.ermin.android.service;

import com.evriza.ermin.HexUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import junit.framework.Assert;

public final class Md5Utils
{
	private static MessageDigest digest;
	
	static
	{
		try
		{
			digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	// Must be called from the main thread since the digest is shared
	public static String md5Hex(String str)
	{
		Assert.assertEquals("MD5 must be called in the main thread",
				AppContext.getMainThread(), Thread.currentThread());
		try
		{
			digest.update(str.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			// Will never happen: UTF-8 is builtin
			throw new RuntimeException(e);
		}
		
		byte[] digestBytes = digest.digest();
		return HexUtil.toHexString(digestBytes);
	}
}
