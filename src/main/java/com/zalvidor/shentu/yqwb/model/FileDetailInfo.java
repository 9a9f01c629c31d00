/*
 * Mutable record for one file's path, size, MD5 text and status code, filled and read through
 * plain getters and setters with no checks and no derived values.
 */
package com.zalvidor.shentu.yqwb.model;

public class FileDetailInfo {
	
	private String mPath;
	private int mSize;
	private String mMD5;
	private int mStatus;

	public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		this.mPath = path;
	}

	public int getSize() {
		return mSize;
	}

	public void setSize(int size) {
		this.mSize = size;
	}

	public String getMd5() {
		return mMD5;
	}

	public void setMd5(String md5) {
		this.mMD5 = md5;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		this.mStatus = status;
	}
}
