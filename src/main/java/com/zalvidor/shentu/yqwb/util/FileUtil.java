package com.zalvidor.shentu.yqwb.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil
{
	/**
	 * Creates the folder and its parents. Returns null when it can't be made.
	 */
	public static File createDir(String path)
	{
		File dir = new File(path);
		if (!dir.isDirectory() && !dir.mkdirs())
		{
			return null;
		}
		return dir;
	}

	/**
	 * Creates the file, and its folder, when it is missing. Returns null when it can't be made.
	 */
	public static File createFile(String path)
	{
		File file = new File(path);
		try
		{
			File parent = file.getParentFile();
			if (parent != null && createDir(parent.getPath()) == null)
			{
				return null;
			}
			if (!file.exists() && !file.createNewFile())
			{
				return null;
			}
		}
		catch (Exception e)
		{
			Tools.printExceptionInfo(e);
			return null;
		}
		return file;
	}

	/** "a/b/c.zip" gives "c.zip". */
	public static String getFileNameWithSuffix(String path)
	{
		return path.substring(path.lastIndexOf("/") + 1);
	}

	/** "a/b/c.zip" gives "zip"; a name without a dot gives "". */
	public static String getFileSuffix(String path)
	{
		String name = getFileNameWithSuffix(path);
		int dot = name.lastIndexOf(".");
		return dot == -1 ? "" : name.substring(dot + 1);
	}

	/** "a/b/c.zip" gives "a/b". */
	public static String getLastFileDir(String path)
	{
		int slash = path.lastIndexOf("/");
		return slash == -1 ? "" : path.substring(0, slash);
	}

	/** "a/b" gives "b". */
	public static String getLastFileDirName(String dir)
	{
		return getFileNameWithSuffix(dir);
	}

	/**
	 * Copies src to the path, replacing what is there.
	 */
	public static boolean saveFile(File src, String destPath)
	{
		File dest = createFile(destPath);
		if (src == null || !src.exists() || dest == null)
		{
			return false;
		}
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest))
		{
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, count);
			}
			return true;
		}
		catch (Exception e)
		{
			Tools.printExceptionInfo(e);
			return false;
		}
	}

	public static boolean deleteFile(String path)
	{
		File file = new File(path);
		return file.exists() && file.delete();
	}

	/**
	 * Closes the stream if there is one; a failure to close is only printed.
	 */
	public static void close(Closeable closeable)
	{
		if (closeable != null)
		{
			try
			{
				closeable.close();
			}
			catch (IOException e)
			{
				Tools.printExceptionInfo(e);
			}
		}
	}
}
