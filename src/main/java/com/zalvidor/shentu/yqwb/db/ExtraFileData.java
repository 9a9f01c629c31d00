/*
 * Specialises the manifest sync for per-server extra resources kept under /res/extra/<server id>/.
 * calcDiffFileList chooses between the full server list and a diff against the local manifest. The
 * URL and path getters build addresses for the head of the pending list from mURL and
 * GlobalStatus.sServerID.
 */
package com.zalvidor.shentu.yqwb.db;

import com.zalvidor.shentu.yqwb.MainApplication;
import com.zalvidor.shentu.yqwb.constants.GlobalStatus;
import com.zalvidor.shentu.yqwb.model.FileDetailInfo;
import com.zalvidor.shentu.yqwb.util.FileUtil;
import com.zalvidor.shentu.yqwb.util.MD5Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class ExtraFileData extends BaseFileData {

	public ExtraFileData() {
		mPath = "/res/extra/" + String.valueOf(GlobalStatus.sServerID) + "/filelist.txt";
	}

	public void init()
	{
		// Recomputes the path, since the server ID may have changed after this object was built.
		mPath = "/res/extra/" + String.valueOf(GlobalStatus.sServerID) + "/filelist.txt";
	}
	
	public String getDiffFilePath() {

		if (mDiffFileList == null || mDiffFileList.size() == 0) {
			return "";
		}

		// The entry path is appended with no separator, so manifest paths need their own leading
		// '/'.
		return "/res/extra/" + String.valueOf(GlobalStatus.sServerID) +  mDiffFileList.get(0).getPath();
	}
	
	public String getFileDataURL() {
		return mURL + "/filelist.txt";
	}
	
	public String getDiffFileURL() {
		
		if ( mDiffFileList == null || mDiffFileList.size() == 0) {
			return "";
		}
		
		return mURL + mDiffFileList.get(0).getPath();
	}
	
	// 读取差异文件列表
	public void calcDiffFileList(File serverFile) {

		// Clearing first means that when both manifests have the same md5, the pending list ends
		// up empty, or stays null if it was never assigned.
		if (mDiffFileList != null) {
			mDiffFileList.clear();
		}

		String localFilePath = MainApplication.getInstance().getWritablePath() + mPath;
		File localfile = new File(localFilePath);
		
		// Either repair flag or a missing local manifest forces the full server list; otherwise a
		// whole-file md5 match skips the entry-by-entry diff.
		if(localfile.exists()==true && GlobalStatus.sCompleteRepair==false && GlobalStatus.sQuickRepair==false)
		{
			String localMd5 = MD5Util.getFileMD5(localfile);
			String serverMd5 = MD5Util.getFileMD5(serverFile);
			
			if ( localMd5.equalsIgnoreCase(serverMd5) == false ) {
				mDiffFileList = getDiffFileList(localfile, serverFile);
			}
		}
		else
		{
			mDiffFileList = getFileList(serverFile);
		}
	}

	/**
	 * Drops pending entries whose file under zip/res/extra/<server id> already has the manifest's
	 * md5. It reads mDiffFileList without a null check, so a list must be assigned whenever any
	 * local file is found.
	 */
	private void calcLocalFileMd5() {

		String extraPath = MainApplication.getInstance().getWritablePath() + "/zip/res/extra/" + String.valueOf(GlobalStatus.sServerID);

		FileUtil.createDir(extraPath);

		Map<String, String> localMap = MD5Util.getDirMD5(extraPath,"zip/res/extra/" + String.valueOf(GlobalStatus.sServerID),"");

		if ( localMap != null && localMap.size() != 0) {
			String md5;
			String key;

			ArrayList<FileDetailInfo> deList = new ArrayList<FileDetailInfo>();
			for ( int i = 0; i < mDiffFileList.size(); i++ ) {

				md5 = mDiffFileList.get(i).getMd5();
				key = mDiffFileList.get(i).getPath();

				if(localMap.get(key) != null)
				{
					if ( localMap.get(key).equals(md5) ) {

						deList.add(mDiffFileList.get(i));
					}
				}
			}

			mDiffFileList.removeAll(deList);
			deList.clear();

			localMap.clear();
		}
	}
}
