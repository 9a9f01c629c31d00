package com.zalvidor.shentu.yqwb.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class MD5Util
{
	/**
	 * Lowercase hex MD5 of the file's bytes; "" when it can't be read.
	 */
	public static String getFileMD5(File file)
	{
		try (InputStream in = new FileInputStream(file))
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0)
			{
				digest.update(buffer, 0, count);
			}
			return toHex(digest.digest());
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/** Lowercase hex MD5 of the string's UTF-8 bytes. */
	public static String getStrMD5(String text)
	{
		try
		{
			return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/** The three-argument form; every caller turns upperCase off. */
	public static Map<String, String> getDirMD5(String path, boolean upperCase, String removeStr, String addStr)
	{
		return getDirMD5(path, removeStr, addStr);
	}

	/**
	 * MD5 of every file under the folder, keyed by its path with everything up to and including
	 * removeStr replaced by addStr: "<w>/zip/res/a/b.png" with "zip/res" and "/res" gives
	 * "/res/a/b.png". Returns null when the folder does not exist.
	 */
	public static Map<String, String> getDirMD5(String path, String removeStr, String addStr)
	{
		File dir = new File(path);
		if (!dir.isDirectory())
		{
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		addDirMD5(dir, removeStr, addStr, map);
		return map;
	}

	private static void addDirMD5(File dir, String removeStr, String addStr, Map<String, String> map)
	{
		File[] files = dir.listFiles();
		if (files == null)
		{
			return;
		}
		for (File file : files)
		{
			if (file.isDirectory())
			{
				addDirMD5(file, removeStr, addStr, map);
			}
			else
			{
				String filePath = file.getPath();
				map.put(addStr + filePath.substring(filePath.indexOf(removeStr) + removeStr.length()), getFileMD5(file));
			}
		}
	}

	private static String toHex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
		{
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
