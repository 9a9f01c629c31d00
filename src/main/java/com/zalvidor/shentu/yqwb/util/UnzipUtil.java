/*
 * Extracts zip archives into a directory, either synchronously from a file path or on a background
 * thread from a stream that reports completion to a Handler. Each file or directory entry's
 * destination goes through entryPath, which rejects names that resolve outside the target
 * directory. isNeedUnzip and isCreateDir check names against two fixed exclusion lists.
 */
package com.zalvidor.shentu.yqwb.util;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipUtil {
	/**
	 * Archive names for which isNeedUnzip returns false.
	 */
	private static final String[] File_NOT_NEED_UNZIP = 
	{
		"map.zip", "map45.zip", "map60.zip", "GUILayout.zip", "GUIScript.zip", "tex.zip"
	};
	
	/**
	 * Names for which isCreateDir returns false.
	 */
	private static final String[] NOT_CREAT_DIR =
	{
		"resource", "resource2", "resource3"
	};
	
	/** 解压缩功能. 
	 * 将srcFile文件解压到outputDirectory目录下. 
	 */
	public static boolean unZip(String srcFile, String outputDirectory, boolean isCreateZipDir)
	{
		// 创建目录
		File file = FileUtil.createDir(outputDirectory);
		// Returns false before opening anything if the output directory cannot be created.
		if(file == null)
		{
			return false;
		}
		
		// 开始解压
		InputStream inputStream = null;
		ZipInputStream zipInputStream = null;
		FileOutputStream fileOutputStream = null;
		try
		{	
			// 读取zip包内容
			inputStream = new FileInputStream(srcFile);
			zipInputStream = new ZipInputStream(inputStream);
			 
			ZipEntry zipEntry = zipInputStream.getNextEntry();
			
			// 创建缓存
			byte[] buffer = new byte[1024 * 1024];
			
			long available = inputStream.available();
			long currentSize = 0;
			
			// The per-archive subfolder is added only when the first entry is a file. An archive
			// that starts with a directory entry extracts directly into outputDirectory.
			if(zipEntry != null && !zipEntry.isDirectory())
			{
				// The substring keeps the leading slash. For example, "/sd/res.zip" yields "/res",
				// so outputDirectory "out" becomes "out/res". A path with no slash makes
				// substring(-1) throw, and the catch turns that into false.
				String fileName = srcFile.substring(srcFile.lastIndexOf("/"));
				String zipDirName = fileName.substring(0, fileName.lastIndexOf("."));
				if(isCreateZipDir)
				{
					outputDirectory += zipDirName;
					if(FileUtil.createDir(outputDirectory) == null)
					{
						return false;
					}
				}
			}
			
			// 写入文件
			while(zipEntry != null)
			{
				
				if(!zipEntry.isDirectory())
				{
					// 写出文件
					file = FileUtil.createFile(entryPath(outputDirectory, zipEntry.getName()));
					
					fileOutputStream = new FileOutputStream(file);
					int count = 0;				 
					// Reads stop at the end of the current entry, so each file gets exactly its
					// own bytes.
					while((count = zipInputStream.read(buffer)) > 0)
					{
						fileOutputStream.write(buffer, 0, count);
					}
					
					fileOutputStream.close();
				}
				else
				{
					// 创建目录
					FileUtil.createDir(entryPath(outputDirectory, zipEntry.getName()));
				}
				
				currentSize += zipEntry.getSize();
				zipEntry = zipInputStream.getNextEntry();
			}
			
			zipInputStream.close();
			inputStream.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Files written before the failure stay on disk.
			return false;
		}
		finally
		{
			// Closed on every path; a failed entry or folder leaves none open.
			FileUtil.close(fileOutputStream);
			FileUtil.close(zipInputStream);
			FileUtil.close(inputStream);
		}
		
		return true;
	}
	
	/**
	 * Returns true as soon as the worker thread starts. Completion is signalled only by a Handler
	 * message with what = 1 and obj = name; a failure sends nothing. The worker closes inputStream
	 * when it finishes.
	 */
	public static boolean unZip(final InputStream inputStream, final String outputDirectory, final String name, final Handler handler)
	{
		// 创建目录
		File file = FileUtil.createDir(outputDirectory);
		if(file == null || inputStream == null)
		{
			return false;
		}
		
		// progressValue is a shared static that is reset on each call.
		progressValue = 0;
		
		// 开始解压
		new Thread(new Runnable(){
			@Override
			public void run()
			{
				ZipInputStream zipInputStream = null;
				FileOutputStream fileOutputStream = null;
				try
				{			
					// 读取zip包内容
					String xx = outputDirectory;
					zipInputStream = new ZipInputStream(inputStream);
					 
					ZipEntry zipEntry = zipInputStream.getNextEntry();
					
					// 创建缓存
					byte[] buffer = new byte[1024 * 1024];
					
					long available = inputStream.available();
					long currentSize = 0;
					
					if(zipEntry != null && !zipEntry.isDirectory())
					{
					}
					
					// 写入文件
					while(zipEntry != null)
					{
						if(!zipEntry.isDirectory())
						{
							// 写出文件
							File outFile = FileUtil.createFile(entryPath(xx, zipEntry.getName()));
							
							fileOutputStream = new FileOutputStream(outFile);
							int count = 0;
							while((count = zipInputStream.read(buffer)) > 0)
							{
								fileOutputStream.write(buffer, 0, count);
							}
							
							fileOutputStream.close();
						}
						else
						{
							// 创建目录
							FileUtil.createDir(entryPath(xx, zipEntry.getName()));
						}
						
						currentSize += zipEntry.getSize();
						
						zipEntry = zipInputStream.getNextEntry();
					}
					
					zipInputStream.close();
					inputStream.close();
					
					// 通知主线程解压完成
		            Message msg = new Message();
		            msg.obj = name;
		            msg.what = 1; 
		            // Sent from the worker thread; the Handler delivers it on its own looper
		            // thread.
		            handler.sendMessage(msg);
				}
				catch(Exception e)
				{
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					
					// Failures are only logged.
					Tools.log(sw.toString());
					e.printStackTrace();
				}
				finally
				{
					FileUtil.close(fileOutputStream);
					FileUtil.close(zipInputStream);
					FileUtil.close(inputStream);
				}
			}
		}).start();
		
		return true;
	}
	
	static public int progressValue = 0;
	
	private static String entryPath(String baseDir, String entryName) throws IOException
	{
		// Example: base "/data/out" with entry "../x" resolves to "/data/x", which lacks the
		// "/data/out/" prefix, so an IOException aborts extraction. When the check passes, the
		// unresolved joined path is returned.
		String path = baseDir + File.separator + entryName;
		String basePath = new File(baseDir + File.separator).getCanonicalPath();
		String targetPath = new File(path).getCanonicalPath();
		// Appending the separator stops a sibling such as "/data/outer" from matching the prefix
		// "/data/out".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if(!targetPath.equals(basePath) && !targetPath.startsWith(prefix))
		{
			throw new IOException("Zip entry is outside of the target directory: " + entryName);
		}
		return path;
	}
	
	public static boolean isNeedUnzip(String fileName)
	{
		// Exact, case-sensitive match on the whole name.
		for(int i = 0; i < File_NOT_NEED_UNZIP.length; i++)
		{
			if(fileName.equals(File_NOT_NEED_UNZIP[i]))
			{
				return false;
			}
		}
		
		return true;
	}
	
	public static boolean isCreateDir(String fileName)
	{
		// Exact, case-sensitive match on the whole name.
		for(int i = 0; i < NOT_CREAT_DIR.length; i++)
		{
			if(fileName.equals(NOT_CREAT_DIR[i]))
			{
				return false;
			}			
		}
		
		return true;
	}
}
