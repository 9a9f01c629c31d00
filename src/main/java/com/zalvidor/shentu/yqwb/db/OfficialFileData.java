/*
 * Works out which resource files from the server's full.txt listing must be downloaded, and writes
 * files that could not be downloaded back into a listing file. calcDiffFileList fills
 * mDiffFileList in one of two ways: it takes every server entry, or it takes only the per-file
 * differences when the two listings' MD5s differ. The URL and path getters then read the first
 * entry of that list. saveNotDownFile merges notDownlist into a listing and rewrites it as
 * comma-separated lines. calcLocalFileMd5 removes from mDiffFileList any file already on disk with
 * a matching MD5.
 */
package com.zalvidor.shentu.yqwb.db;

import com.zalvidor.shentu.yqwb.MainApplication;
import com.zalvidor.shentu.yqwb.constants.GlobalStatus;
import com.zalvidor.shentu.yqwb.model.FileDetailInfo;
import com.zalvidor.shentu.yqwb.util.FileUtil;
import com.zalvidor.shentu.yqwb.util.MD5Util;
import com.zalvidor.shentu.yqwb.util.Tools;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OfficialFileData extends BaseFileData {
	
	public OfficialFileData() {
		// Relative to the writable path; calcDiffFileList reads the local listing from there.
		mPath = "/res/full.txt";
	}
	
	/**
	 * Only the first pending entry is used; a null or empty list gives "" instead of a path.
	 */
	public String getDiffFilePath() {
		return (mDiffFileList == null || mDiffFileList.size() == 0 ) ? "" : mDiffFileList.get(0).getPath();
	}
	
	@Override
	public String getFileDataURL() {
		return mURL + "/" + UpdateInfo.getInstance().getMainMd5Dir() + "/full.txt";
	}
	
	@Override
	public String getDiffFileURL() {
		// The entry's path is appended straight after getFullResUrl, with no separator added here.
		return (mDiffFileList == null || mDiffFileList.size() == 0 ) ? "" : mURL + "/" + UpdateInfo.getInstance().getFullResUrl() + mDiffFileList.get(0).getPath();
	}
	
	@Override
	public void calcDiffFileList(File serverFile) {
		// Clearing first means that when both listings have the same MD5, the list stays empty (or
		// null if never set), so nothing is queued.
		if (mDiffFileList != null) {
			mDiffFileList.clear();
		}

		File localfile = new File(MainApplication.getInstance().getWritablePath() + mPath);

		// res/full.txt不存在（或需要完整修复），则直接下载服务器所有res文件
		if (!localfile.exists() || GlobalStatus.sCompleteRepair) {
			Tools.log("res/full.txt not exists");
			mDiffFileList = getFileList(serverFile);
		} else {
			// 主干res/full.txt存在

			// 计算参看full文件md5值
			String localMd5 = MD5Util.getFileMD5(localfile);
			String serverMd5 = MD5Util.getFileMD5(serverFile);
			Tools.log("official full.txt localMd5  = " + localMd5);
			Tools.log("official full.txt serverMd5 = " + serverMd5);

			// md5不同，则需要检查每个文件的md5
			if (!localMd5.equalsIgnoreCase(serverMd5)) {
				mDiffFileList = getDiffFileList(localfile, serverFile);
			}
		}
	}
	
	/**
	 * 将无法下载的文件信息合并到文件列表中，并写入目标文件
	 */
	@Override
	public boolean saveNotDownFile(File localfile, File saveFile) {
		Tools.log("GlobalStatus.sResourceType = " + GlobalStatus.sResourceType);
		// False only when there is nothing to merge; the true below is returned even if writing
		// the file throws.
		if (notDownlist == null || notDownlist.size() == 0 ) {
			return false;
		} else {
			ArrayList<FileDetailInfo> remoteFileList = readFile(localfile);
			
			for (int i = 0; i < notDownlist.size(); i++) {
				FileDetailInfo lfile = notDownlist.get(i);
				// Matching is by exact path and only the first match is updated; a notDownlist
				// entry with no match in the listing is dropped, not appended.
				for (int j = 0; j < remoteFileList.size(); j++) {
					FileDetailInfo rfile = remoteFileList.get(j);
					if (lfile.getPath().equals(rfile.getPath())) {
						rfile.setMd5(lfile.getMd5());
						rfile.setSize(lfile.getSize());
						rfile.setStatus(lfile.getStatus());
						break;
					}
				}
			}

			FileWriter fw = null;
			BufferedWriter bw = null;
			try {
				fw = new FileWriter(saveFile);
				bw = new BufferedWriter(fw);
				for (int i = 0; i < remoteFileList.size(); i++) {
					FileDetailInfo detail = remoteFileList.get(i);
					// One line per entry in the form path,size,md5,status with CRLF endings.
					String str = detail.getPath() + "," + detail.getSize() + "," + detail.getMd5() + "," + detail.getStatus() + "\r\n";
					bw.write(str);
					bw.flush();
				}
				fw.close();
				bw.close();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				FileUtil.close(bw);
				FileUtil.close(fw);
			}
			return true;
		}
	}
	
	private void calcLocalFileMd5() {
		String path = MainApplication.getInstance().getWritablePath() + "/zip/res/";
		String removeStr = "zip/res";
		String addStr = "/res";
		Map<String, String> localMap = MD5Util.getDirMD5(path, false, removeStr, addStr);
		// 另外加上当前资源类型对应的res目录
		path = GlobalStatus.sOfficialResourcePath;
		removeStr = "/res/" + GlobalStatus.sResourceType;
		addStr = "/res/" + GlobalStatus.sResourceType;
		Map<String, String> localResMap = MD5Util.getDirMD5(path, false, removeStr, addStr);

		if (localMap != null) {
			if (localResMap != null) {
				// On a duplicate key the resource-type directory wins, because it is merged last.
				localMap.putAll(localResMap);
				localResMap.clear();
			}
		} else {
			if (localResMap != null) {
				localMap = new HashMap<String,String>();
				localMap.putAll(localResMap);
				localResMap.clear();
			}
		}

		if (localMap != null) {
			ArrayList<FileDetailInfo> deList = new ArrayList<FileDetailInfo>();
			for (int i = 0; i < mDiffFileList.size(); i++) {
				String md5 = mDiffFileList.get(i).getMd5();
				String key = mDiffFileList.get(i).getPath();

				// An entry is removed only when a local file with the same path key exists and its
				// MD5 matches ignoring case; files missing on disk stay queued.
				if (localMap.get(key) != null && localMap.get(key).equalsIgnoreCase(md5)) {
					deList.add(mDiffFileList.get(i));
				}
			}

			mDiffFileList.removeAll(deList);
			deList.clear();
			localMap.clear();
		}
	}
}
