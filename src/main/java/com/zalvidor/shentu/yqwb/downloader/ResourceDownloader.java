/*
 * Drives the startup update as a numbered step machine. For each step, preDownload picks a URL and
 * doDownload fetches it through the inherited Downloader; the downloadSuccess and downloadFailure
 * callbacks then dispatch on mDownloadStep to a handler that parses the result and moves on
 * through setDownloadStep. The order is client version (1), library version (2), native library
 * (3), bundled asset unzip, OEM server list (4), official detail list (6), extra detail list (8),
 * official diff files (7), extra diff files (9), and finally step 10, which saves settings and
 * enters the game. Step 4 ends by switching fragments rather than advancing, so update info (5)
 * begins only when setDownloadStep(5) is called. The current step, the last downloaded file and
 * the byte counters all live in this one instance, so steps must run one at a time.
 */
package com.zalvidor.shentu.yqwb.downloader;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;

import com.zalvidor.shentu.yqwb.MainApplication;
import com.zalvidor.shentu.yqwb.constants.Constants;
import com.zalvidor.shentu.yqwb.constants.GlobalStatus;
import com.zalvidor.shentu.yqwb.constants.Language_zh;
import com.zalvidor.shentu.yqwb.db.AppInfo;
import com.zalvidor.shentu.yqwb.db.Config;
import com.zalvidor.shentu.yqwb.db.ExtraFileData;
import com.zalvidor.shentu.yqwb.db.OEMServerList;
import com.zalvidor.shentu.yqwb.db.OfficialFileData;
import com.zalvidor.shentu.yqwb.db.RecentLoginAgentList;
import com.zalvidor.shentu.yqwb.db.SharedPreference;
import com.zalvidor.shentu.yqwb.db.SoInfo;
import com.zalvidor.shentu.yqwb.db.UpdateInfo;
import com.zalvidor.shentu.yqwb.manager.DataManager;
import com.zalvidor.shentu.yqwb.util.FileUtil;
import com.zalvidor.shentu.yqwb.util.MD5Util;
import com.zalvidor.shentu.yqwb.util.Tools;
import com.zalvidor.shentu.yqwb.util.UnzipUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public class ResourceDownloader extends Downloader {
	/**
	 * Single shared instance; destory sets it back to null so the next getInstance starts with
	 * fresh step and counter state.
	 */
	private static ResourceDownloader instance = null;

	/**
	 * Current step, 1 to 10, set before each request and read by every callback to pick its
	 * handler or progress text; 0 until a step is set.
	 */
	private int mDownloadStep = 0;
	private String mZipSavaPath = "/zip";
	/**
	 * Counters for the overall progress bar: mSumSize is the expected total, mAlreadyDownSize the
	 * bytes counted so far across files, and mLastDownSize the previous callback's progress for
	 * the current file, so each callback adds only its delta.
	 */
	private long mAlreadyDownSize = 0;
	private long mSumSize = 0;
	private long mLastDownSize = 0;
	private OfficialFileData mOfficialFileData = new OfficialFileData();
	private ExtraFileData mExtraFileData = new ExtraFileData();
	private String mURL = "";
	private String mDownFileName;
	/**
	 * Expected MD5 of the diff file being fetched, loaded in steps 7 and 9 and checked in
	 * dealDownFile.
	 */
	private String mDownFileMD5 = "";
	/**
	 * Index into the OEM server list URLs; it advances when a downloaded list fails to parse and
	 * is reset to 0 on success or after the last URL.
	 */
	private int mOemDownCout = 0;
	/**
	 * File handed over by the most recent downloadSuccess; the step handlers read it instead of
	 * taking a parameter.
	 */
	private File mDownSuccessFile;
	/**
	 * Consecutive failed downloads: the first triggers a retry, the second an alert, and any
	 * success resets it.
	 */
	private int mFileDownFailureCount = 0;
	private boolean mIsContinueDownloadUpdateInfo;
	/**
	 * Seconds to sleep before a retry.
	 */
	private int mRetryDownSecond = 2;
	/**
	 * Detail list files kept from steps 6 and 8; each is written into the writable path only once
	 * its diff list is empty.
	 */
	private File mOfficialDetailFile;
	private File mExtraDetailFile;
	
	/**
	 * Queue of bundled zip names still to extract; only the head is worked on, and it is removed
	 * on completion.
	 */
	private ArrayList<String> assetsZipFiles = new ArrayList<String>();
	
	public static ResourceDownloader getInstance(){
		if(instance == null){
			instance = new ResourceDownloader();
		}
		return instance;
	}
	
	@Override
	public void destory(){
		super.destory();
		instance = null;
	}
	
	private ResourceDownloader(){
		super();
		mOemDownCout = 0;
	}
	
	/**
	 * Resets all three counters; called at the start of both detail-list handlers.
	 */
	private void initDownSize(){
		mLastDownSize = 0;
		mAlreadyDownSize = 0; 
		mSumSize = 0;
	}
	
	/**
	 * Compares canonical paths so '..' segments are resolved before the check, and the trailing
	 * separator keeps a sibling such as 'w2' from matching base 'w'. Example: base /d/w and path
	 * /d/w/../x resolve to /d/w and /d/x, so the result is false. An IOException counts as
	 * outside.
	 */
	private boolean isInsideDir(String baseDir, String path){
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Stores the downloaded diff file at writable path + curDownPath, verifies it and, for zips
	 * that need it, extracts it. Returns true only when every check passes; each failure shows an
	 * alert and returns false, so the caller does not request the next file.
	 */
	private boolean dealDownFile(String curDownPath){
		boolean result = false;
		String fileName = FileUtil.getFileNameWithSuffix(curDownPath);
		String writablePath = MainApplication.getInstance().getWritablePath();
		String savePath = writablePath+curDownPath;
		
		// Rejects a null path, or one resolving outside the writable directory, before anything is
		// written.
		if(curDownPath == null || !isInsideDir(writablePath, savePath)){
			mMainActivity.showAlertDialog(7
					, "文件更新失败, 请确保网络状态好的情况再试一次。错误码："+Constants.ErrorCode.FILE_SAVE_FAILURE.ordinal());
			return false;
		}
		
		boolean isSuccess = FileUtil.saveFile(mDownSuccessFile, savePath);
		if(!isSuccess){
			mMainActivity.showAlertDialog(7
					, "文件更新失败, 请确保网络状态好的情况再试一次。错误码："+Constants.ErrorCode.FILE_SAVE_FAILURE.ordinal());
		}else{
			File clientFile = new File(savePath);
			if(!clientFile.exists()){
				mMainActivity.showAlertDialog(7
						, "文件更新失败, 请确保网络状态好的情况再试一次。错误码： "+Constants.ErrorCode.FILE_SAVE_FAILURE.ordinal());
			}else{
				String clientMD5 = MD5Util.getFileMD5(clientFile);
				// GameStartSetting.xml is exempt from the MD5 check; every other file must match
				// mDownFileMD5 exactly.
				if(!fileName.equals("GameStartSetting.xml") && !clientMD5.equals(mDownFileMD5)){
					Tools.log("clientMD5 = "+clientMD5);
					Tools.log("serverMD5 = "+mDownFileMD5);
					mMainActivity.showAlertDialog(17
							, "文件更新失败, 请在确保网络状态好的情况再试一次。错误码："+Constants.ErrorCode.RES_MD5_INVAILD.ordinal());
				}else if(!FileUtil.getFileSuffix(curDownPath).equals("zip")){
					result = true;
				}else if(!UnzipUtil.isNeedUnzip(fileName)){
					result = true;
				}else{
					// Extracts into the directory that FileUtil.getLastFileDir derives from the
					// save path; GUIRes.zip goes into a GUIRes subdirectory of it.
					String outputDirectory = MainApplication.getInstance().getWritablePath();
					outputDirectory = FileUtil.getLastFileDir(outputDirectory+curDownPath);
					if(fileName.equals("GUIRes.zip"))
						outputDirectory = outputDirectory+"/GUIRes";
					
					// 资源根目录下解压时不再创建同名目录
					boolean isCreateDir = true;
					String lastFileDirName = FileUtil.getLastFileDirName(outputDirectory);
					if(lastFileDirName.equals("resource") || lastFileDirName.equals("resource2") || lastFileDirName.equals("resource3"))
						isCreateDir = false;
					
					// The zip is deleted whether extraction succeeds or fails, so no archive stays
					// at savePath in either case.
					if(UnzipUtil.unZip(savePath, outputDirectory, isCreateDir)){
						FileUtil.deleteFile(savePath);
						result = true;
					}else {
						FileUtil.deleteFile(savePath);
						mMainActivity.showAlertDialog(6
								,  "文件更新失败 错误码 :"
						+ Constants.ErrorCode.UNZIP_FAILURE.ordinal());
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Adds only the bytes since the previous callback to the running total, then floors both
	 * percentages and clamps them to 0..100. Example: with 3000 bytes counted before,
	 * mLastDownSize 0, progress 512 of total 2048 and mSumSize 10000, the file shows 25 and the
	 * total 35.
	 */
	private void updateDownProcess(String desc1,String desc2,long progress,long total){
		mAlreadyDownSize += (progress-mLastDownSize);
		int curProgressCal = (int)(Math.floor(progress*100.0/total));
		if(curProgressCal <= 0)
			curProgressCal = 0;
		if(curProgressCal > 100)
			curProgressCal = 100;
		
		// If mSumSize is 0, the double division yields NaN or infinity, which the cast and clamps
		// turn into 0 or 100.
		int allProgressCal = (int)(Math.floor(mAlreadyDownSize*100.0/mSumSize));
		if(allProgressCal <= 0)
			allProgressCal = 0;
		if(allProgressCal > 100)
			allProgressCal = 100;
		
		mMainActivity.updateDownloadResourceDialog(desc1,mDownFileName
				,curProgressCal
				,desc2,"进度："
				,allProgressCal);
		// Remembered so the next callback's delta is measured from here; handlers reset it to 0
		// between files.
		mLastDownSize = progress;
	}
	
	@Override
	public void downloadProcess(long progress,long total) {
		// Only the three steps that fetch large files update the progress dialog; the XML steps
		// report nothing.
		if(mDownloadStep == 3){
			updateDownProcess(Language_zh.DOWNLOAD_FULL, Language_zh.DOWNLOAD_SO, progress, total);
		}else if(mDownloadStep == 7){
			updateDownProcess(Language_zh.DOWNLOAD_FULL_LIST, Language_zh.DOWNLOAD_OFFICIAL_FULL, progress, total);
		}else if(mDownloadStep == 9){
			updateDownProcess(Language_zh.DOWNLOAD_FULL_LIST, Language_zh.DOWNLOAD_EXTRA_FULL, progress, total);
		}
		
	}

	@Override
	public void downloadFailure(int statusCode) {
		mFileDownFailureCount++;
		
		mMainActivity.hideAllDialog();
		
		// First failure: sleep on the calling thread, then rerun the same step, whose URL
		// preDownload recomputes.
		if(mFileDownFailureCount == 1){
			Tools.log("downloadfailure retry downloading");
			try {
				// 重试前暂停一下
				Thread.currentThread().sleep(1000*mRetryDownSecond);
			} catch (Exception e) {
				e.printStackTrace();
			}

			setDownloadStep();
		}else{
			// Second failure: reset the counter so a later attempt gets its retry again, and show
			// an alert whose error code names the failed step; an unknown step keeps the generic
			// text.
			mFileDownFailureCount = 0;
			String content = "下载失败";
			switch (mDownloadStep) {
			case 1:
				content = "文件更新失败"+" 错误码 :"+Constants.ErrorCode.CLIENT_VERSION_FAILURE.ordinal();
				break;
			case 2:
				content = "文件更新失败"+" 错误码 :"+Constants.ErrorCode.SO_XML_DOWN_FAILURE.ordinal();
				break;
			case 3:
				content = "文件更新失败"+" 错误码 :"+Constants.ErrorCode.SO_DOWN_FAILURE.ordinal();
				break;
			case 4:
				content = "文件更新失败"+" 错误码 :"+Constants.ErrorCode.OEMSERVERLIST_DOWN_FAILIRE.ordinal();
				break;
			case 5:
				content = "文件更新失败"+" 错误码 :"+Constants.ErrorCode.UPDATEINFO_DOWN_FAILIRE.ordinal();
				break;
			case 6:
				content = "文件更新失败"+" 错误码 :"+Constants.ErrorCode.OFFICIAL_LIST_DOWN_FAILIRE.ordinal();
				break;
			case 7:
				content = "文件更新失败"+" 错误码 :"+Constants.ErrorCode.OFFICIAL_DOWN_FAILIRE.ordinal();
				break;
			case 8:
				content = "文件更新失败"+" 错误码 :"+Constants.ErrorCode.EXTRAL_LIST_DOWN_FAILIRE.ordinal();
				break;
			case 9:		
				content = "文件更新失败"+" 错误码 :"+Constants.ErrorCode.EXTRAL_DOWN_FAILIRE.ordinal();
				break;  
			default:
				break;
			}
			mMainActivity.showAlertDialog(5, content);
		}
	}

	@Override
	public void downloadSuccess(final File downFile) {
		mDownSuccessFile = downFile;
		mFileDownFailureCount = 0;
		switch (mDownloadStep) {
		case 1:
			downloadClientVersionSuccess();
			break;
		case 2:
			downloadSoVersionSuccess();
			break;
		case 3:
			downloadNativeSoSuccess();
			break;
		case 4:
			downloadOEMServerListSuccess();
			break;
		case 5:
			downloadUpdateInfoSuccess();
			break;
		case 6:
			downloadOfficialDetailSuccess();
			break;
		case 7:
			downloadOffcialListSuccess();
			break;
		case 8:
			downloadExtraDetailSuccess();
			break;
		case 9:
			downloadExtraListSuccess();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sets mURL for the current step and returns true when a request is needed. It returns false
	 * when the step finishes locally, and by then it may already have started the next step.
	 */
	private boolean preDownload(){
		mURL = "";
		if(mDownloadStep == 1){
			mURL = Config.getInstance().getClientVersionURL();
			// A missing configured URL causes the config XML to be parsed and the URL read again;
			// it may still be empty, which doDownload reports.
			if(mURL == null || mURL.isEmpty()){
				Config.getInstance().parseXml(mMainActivity);
			}
			mURL = Config.getInstance().getClientVersionURL();
		}else if(mDownloadStep == 2){
			mURL = AppInfo.getInstance().getSoVersionURL();
		}else if(mDownloadStep == 3){
			// Library URL = base URL + CPU type directory + the fixed library name.
			mURL = SoInfo.getInstance().getUrl()+SoInfo.getInstance().getCpuType()+"/" + Constants.NATIVE_SO_NAME;
		}else if(mDownloadStep == 4){
			mURL = AppInfo.getInstance().getOemSvrLstUrl(mOemDownCout);
		}else if(mDownloadStep == 5){
			mURL = OEMServerList.getInstance().getMapInfo("officialupinfo");
		}else if(mDownloadStep == 6){
			mURL = mOfficialFileData.getFileDataURL();
		}else if(mDownloadStep == 7){
			// An empty official diff list means nothing official is left to fetch. The official
			// detail list is saved, with a plain copy as fallback if saveNotDownFile fails, and
			// the chain jumps to the extra files at step 9.
			if(mOfficialFileData.IsDiffListIsEmpty()){
				File destFile = FileUtil.createFile(MainApplication.getInstance().getWritablePath()+mOfficialFileData.getPath());
				boolean isSuccess = mOfficialFileData.saveNotDownFile(mOfficialDetailFile,destFile);
				if(!isSuccess)
					FileUtil.saveFile(mOfficialDetailFile, MainApplication.getInstance().getWritablePath()+mOfficialFileData.getPath());
				// setDownloadStep starts the next step inside this call, so returning false keeps
				// the outer doDownload from sending a request for step 7.
				setDownloadStep(9);
				return false;
			}
			mURL = mOfficialFileData.getDiffFileURL();
			// Each diff file's expected MD5 is loaded with its URL for dealDownFile.
			mDownFileMD5 = mOfficialFileData.getDiffFileMD5();
		}else if(mDownloadStep == 8){
			mURL = mExtraFileData.getFileDataURL();
		}else if(mDownloadStep == 9){
			if(mExtraFileData.IsDiffListIsEmpty()){
				FileUtil.saveFile(mExtraDetailFile, MainApplication.getInstance().getWritablePath()+mExtraFileData.getPath());
				// Quick repair mode ends here, once the extra files are complete.
				if(GlobalStatus.sQuickRepair){
					GlobalStatus.sQuickRepair = false;
					mMainActivity.hideDialog(1);
				}
				setDownloadStep(10);
				return false;
			}
			mURL = mExtraFileData.getDiffFileURL();
			mDownFileMD5 = mExtraFileData.getDiffFileMD5();
		}else if(mDownloadStep == 10){
			mMainActivity.hideDialog(3);
			if(!DataManager.getInstance().saveGameStartSetting()){
				mMainActivity.showAlertDialog(7, "GameStartSetting保存异常，请退出重进");
			}else if(!DataManager.getInstance().saveServerList()){
				mMainActivity.showAlertDialog(7, "ServerList保存异常，请退出重进");
			}else{
				DataManager.getInstance().saveRecentAgentList();
				
				mMainActivity.enterToGameActivity();
			}
			return false;
		}
		return true;
		
	}
	
	public void doDownload(){
		if(preDownload()){
			if(mURL == null || mURL.isEmpty()){
				Tools.log("step = "+mDownloadStep+"; url = "+mURL);
				mMainActivity.showAlertDialog(7, "链接为空或者链接不存在,请截图发给客服。谢谢");
				return;
			}
			// Newlines are stripped, and the file name is taken before the timestamp query is
			// appended so the progress dialog shows the plain name; the query makes every request
			// URL unique.
			mURL = mURL.replaceAll("\n", "");
			mDownFileName = FileUtil.getFileNameWithSuffix(mURL);
			mURL += "?"+String.valueOf(System.currentTimeMillis());
			Tools.log("step = "+mDownloadStep+"; url = "+mURL);
			
			super.doDownload(mURL, mMainActivity.getContext());
		}
	}
	
	public void setContinueDownloadUpdateInfo(boolean isContinueDownloadUpdateInfo){
		mIsContinueDownloadUpdateInfo = isContinueDownloadUpdateInfo;
	}
	
	private void downloadClientVersionSuccess(){
		AppInfo.getInstance().parseXML(mDownSuccessFile);

		mMainActivity.hideDialog(2);
		// Continues to the library version check only when AppDownloader reports no app upgrade;
		// otherwise the chain stops here.
		if(!AppDownloader.getInstance().isNeedUpgrade()){
			mMainActivity.showLoadingDialog("正在检测更新信息");
			setDownloadStep(2);
		}
	}
	
	private void downloadSoVersionSuccess(){
		SoInfo.getInstance().parseXML(mDownSuccessFile);
		mMainActivity.hideDialog(2);
		// When the native library must be upgraded, its size becomes the progress total and step 3
		// fetches it; otherwise bundled asset extraction runs directly.
		if(DataManager.getInstance().isUpgradeSo(mMainActivity)){
			mSumSize = SoInfo.getInstance().getSize();
			mMainActivity.showDownloadResourceDialog();
			mMainActivity.updateDownloadResourceDialog("正在下载so文件","进度：",0, Language_zh.DOWNLOAD_OFFICIAL_FULL, "进度：", 0);
			setDownloadStep(3);
		}else{
			unzipAssetsFile();
		}
	}
	
	/**
	 * Checks only the top level of the assets for an exact match on the trimmed name; a listing
	 * error counts as absent.
	 */
	private boolean isAssetsFileExists(String filename) {
		AssetManager assets = mMainActivity.getAssets();
		String[] names = null;
		try {
			names = assets.list("");
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals(filename.trim())) {
					Tools.log(filename + "存在");
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Tools.log(filename + "不存在");
			return false;
		}
		Tools.log(filename + "不存在");
		return false;
	}
	
	/**
	 * Queues res.zip and downres.zip only if they are bundled and not yet marked as extracted in
	 * shared preferences, so an archive already marked is skipped.
	 */
	public void unzipAssetsFile(){
		Tools.log("unzipAssetsFile");
		mMainActivity.hideDialog(3);
		
		// 收集尚未解压的assets压缩包
		assetsZipFiles.clear();
		if (isAssetsFileExists("res.zip") && !SharedPreference.getInstance().isResUnzip(mMainActivity)) 
			assetsZipFiles.add("res.zip");
		
		if (isAssetsFileExists("downres.zip") && !SharedPreference.getInstance().isDownresUnzip(mMainActivity))
			assetsZipFiles.add("downres.zip");
		
		mMainActivity.showLoadingDialog("正在解压基础资源");
		startUnzipAssertFiles();
	}
	
	/**
	 * Extracts the head of the queue asynchronously. The Handler gets what 1 with the archive name
	 * and calls unzipSuccess, which removes that name and calls back here, so archives go one at a
	 * time until the empty queue starts step 4.
	 */
	public void startUnzipAssertFiles() {
		if (assetsZipFiles.size() > 0) {
			try {
				String name = assetsZipFiles.get(0);
				InputStream inputStream = mMainActivity.getAssets().open(name);
				String outputDirectory = MainApplication.getInstance().getWritablePath() + "/";
				// The no-argument Handler binds to the current thread's Looper, so this method
				// must run on a thread that has one.
				Handler mHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						switch (msg.what) {
						case 1:
							String data = (String) msg.obj;
							Tools.log("handleMessage data = " + data);
							unzipSuccess(100, data);
							break;
						default:
							break;
						}
					}
				};
				UnzipUtil.unZip(inputStream, outputDirectory, name, mHandler);
			} catch (Exception e) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				Tools.log(sw.toString());
			}
		} else {
			setDownloadStep(4);
		}
	}
	
	public void unzipSuccess(int progressValue, String name) {
		Tools.log("unzipSuccess " + progressValue + "  " + name);
		// Only a progress value of 100 counts as completion. If the name is not in the queue,
		// nothing is removed and the current head is extracted again.
		if (progressValue == 100) {
			int index = -1;
			for (int i = 0; i < assetsZipFiles.size(); i++) {
				if (assetsZipFiles.get(i).equals(name)) { 
					index = i;
					break;
				}
			}
			if (index != -1) {
				if (name.equals("res.zip")) {
					SharedPreference.getInstance().setResIsUnzip(mMainActivity, true);
				} else if (name.equals("downres.zip")) {
					SharedPreference.getInstance().setDownresIsUnzip(mMainActivity, true);
				}
				assetsZipFiles.remove(index);
			}
			startUnzipAssertFiles();
		}
	}
	
	private void downloadNativeSoSuccess() {
		/**
		 * 检查本地库文件保存是否成功
		 */
		mMainActivity.hideDialog(3);
		// Saves the native library to its target path and validates it; only a valid library has
		// its version and name persisted before asset extraction continues.
		if (mDownSuccessFile == null) {
		    mMainActivity.showAlertDialog(5,
		        "文件更新失败"+" 错误码 :" + Constants.ErrorCode.SO_DOWN_FAILURE.ordinal());
		} else if (!FileUtil.saveFile(mDownSuccessFile, SoInfo.getInstance().getSoPath())) {
			mMainActivity.showAlertDialog(7,
					"文件更新失败"+" 错误码 :" + Constants.ErrorCode.SO_SAVE_FAILIRE.ordinal());
		} else {
			int soInValidType = SoInfo.getInstance().checkValid();
			// Any invalid result clears the stored version and name to "0". Types 1, 2 and 3
			// append their specific error code; any other nonzero type shows the message without a
			// code.
			if (soInValidType != 0) {
				
				SharedPreference.getInstance().setSoVersion(mMainActivity,"0" );
				SharedPreference.getInstance().setSoName(mMainActivity,"0" );
				
				String alertContent = "文件更新失败， 错误码：";
				int alertType = 12; 
				if (soInValidType == 1) {
					alertContent += Constants.ErrorCode.SO_SIZE_INVALID.ordinal();
				} else if (soInValidType == 2) {
					alertContent += Constants.ErrorCode.SO_NOT_EXISST.ordinal();
				} else if (soInValidType == 3){
					alertContent += Constants.ErrorCode.SO_MD5_INVAILD.ordinal();
				}
				mMainActivity.showAlertDialog(alertType, alertContent);
			} else {  
				int SoCode = SoInfo.getInstance().getVersion();
				SharedPreference.getInstance().setSoVersion(mMainActivity,String.valueOf(SoCode));
				SharedPreference.getInstance().setSoName(mMainActivity,SoInfo.getInstance().getName());
				mMainActivity.updateMainFramentUI();
				unzipAssetsFile();
			}			
		}
	}
	
	private void downloadOEMServerListSuccess() {
		boolean isSuccess = OEMServerList.getInstance().parseXML(mDownSuccessFile);

		// A list that fails to parse is retried with the next OEM URL after the pause. Example:
		// with three URLs, indexes 0, 1 and 2 are tried, and the third failure raises the count to
		// 3 and shows the alert. Network failures go through downloadFailure and do not advance
		// the index.
		if (!isSuccess) {
			 Tools.log("oemseverlist file size = " + mDownSuccessFile.length());
			// 重试前暂停一下
			try {
				Thread.currentThread().sleep(1000*mRetryDownSecond);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mOemDownCout++;
			if (mOemDownCout < AppInfo.getInstance().getOemUrlNum()) {
				setDownloadStep(4);
			} else {
				mOemDownCout = 0;
				mMainActivity.showAlertDialog(
						5, "文件更新失败"
								+ " 错误码 :"
								+ Constants.ErrorCode.OEMSERVERLIST_DOWN_FAILIRE
										.ordinal());
			}
		} else {
			// On success the index is reset, servers missing from the new list are pruned when a
			// recent agent exists, and the UI switches fragment.
			mOemDownCout = 0;
			mMainActivity.hideDialog(2);
			if(RecentLoginAgentList.getInstance().hasRecentAgent()){
				DataManager.getInstance().deleteSeverNotInOEMServerList();
			}
			mMainActivity.changeFragment(1);
		}
	}
	
	private void downloadUpdateInfoSuccess(){	
		UpdateInfo.getInstance().parseXML(mDownSuccessFile.getAbsolutePath());
		
		// The official base URL is the update info URL cut at its last '/', so 'a/b/upinfo.xml'
		// becomes 'a/b', and that base must still contain a '/'. The extra base is the update
		// server plus '/' plus the current server ID, so 'u' and ID 12 give 'u/12'.
		String updateUrl = OEMServerList.getInstance().getMapInfo("officialupinfo");
		int index = updateUrl.lastIndexOf("/");
		if(index < 0){
			mMainActivity.showAlertDialog(5, "文件更新失败"+" 错误码 :"+Constants.ErrorCode.OFFICIALIPINFO.ordinal());
		}else{
			String officialUrl = updateUrl.substring(0,index);
			mOfficialFileData.setURL(officialUrl);
			
			if(officialUrl.lastIndexOf("/") < 0){
				mMainActivity.showAlertDialog(5, "文件更新失败"+" 错误码 :"+Constants.ErrorCode.OFFICIALIPINFO.ordinal());
			}else{
				String updateserver = OEMServerList.getInstance().getMapInfo("updateserver");
				if(!updateserver.endsWith("/"))
					updateserver += "/";
				mExtraFileData.setURL(updateserver+String.valueOf(GlobalStatus.sServerID));
				
				// Quick repair skips the official detail list and starts with the extra one at
				// step 8.
				if(GlobalStatus.sQuickRepair)
					mDownloadStep = 8;
				else
					mDownloadStep = 6;
				
				doDownload();
			}
		}
	}
	
	/**
	 * Keeps the official detail file for saving once its diffs are done, then computes the diff
	 * list and its size. The extra detail list is fetched next, before any official file, so the
	 * total can cover both.
	 */
	private void downloadOfficialDetailSuccess(){
		initDownSize();
		mOfficialDetailFile = mDownSuccessFile;
		mOfficialFileData.calcDiffFileList(mDownSuccessFile);
		mSumSize = mOfficialFileData.calcDownSumSize();
		
		setDownloadStep(8);
	}
	
	private void downloadOffcialListSuccess(){
		// Stores and checks the head diff file; only on success is it removed and the next one
		// requested, with mLastDownSize reset so the new file's progress starts at zero. An empty
		// list makes preDownload move on to step 9.
		if(dealDownFile(mOfficialFileData.getDiffFilePath())){
			mOfficialFileData.removeItemFromDiffList();
			mLastDownSize = 0;
			doDownload();
		}
	}
	
	private void  downloadExtraDetailSuccess(){
		initDownSize();
		mExtraDetailFile = mDownSuccessFile;
		mExtraFileData.calcDiffFileList(mDownSuccessFile);
		// initDownSize cleared mAlreadyDownSize, and the total adds both lists' sizes, so the
		// overall bar spans official and extra files together.
		mSumSize = mExtraFileData.calcDownSumSize() + mOfficialFileData.calcDownSumSize();
		
		// Without Wi-Fi, a nonzero update shows an alert with its size in MB instead of starting
		// step 7; an empty update, or one on Wi-Fi, goes straight on.
		if(mSumSize > 0 && !mMainActivity.isWifi()){
			mMainActivity.showAlertDialog(9, "本次需要更新"+Tools.convertByteToMB(mSumSize)+"M");
		}else{
			setDownloadStep(7);
		}
	}
	
	private void downloadExtraListSuccess(){
		// Same pattern as the official list; an empty list makes preDownload save the extra detail
		// list and go to step 10.
		if(dealDownFile(mExtraFileData.getDiffFilePath())){
			mExtraFileData.removeItemFromDiffList();
			mLastDownSize = 0;
			doDownload();
		}
	}
	
	/**
	 * Removes files that FileUtil.deleteDamageFiles treats as damaged, and any leftover .tmp
	 * files, from the resource2 and resource3 tex directories.
	 */
	public void deleteInvalidFile() {
		FileUtil.deleteDamageFiles(MainApplication.getInstance().getWritablePath()
				+ "/downres/res/resource2/tex");
		FileUtil.deleteDamageFiles(MainApplication.getInstance().getWritablePath()
				+ "/downres/res/resource3/tex");
		
		FileUtil.deleteFileBySuffix(MainApplication.getInstance()
				.getWritablePath() + "/downres/res/resource3/tex", ".tmp");
		FileUtil.deleteFileBySuffix(MainApplication.getInstance()
				.getWritablePath() + "/downres/res/resource2/tex", ".tmp");
	}
	
	public void setDownloadStep(int step){
		// Sets the step and starts it at once.
		mDownloadStep = step;
		doDownload();
	}
	
	public void setDownloadStep(){
		// Reruns the current step with its URL recomputed; this is how the single retry after a
		// failure is made.
		doDownload();
	}
	
	public int getCurDownloadStep() {
		return mDownloadStep;
	}
	
	public void changeServerID(){
		// Resets the extra file data, whose URL embeds the server ID read in step 5.
		if(mExtraFileData != null){
			mExtraFileData.init();
		}
	}
}
