/*
 * Drives the launcher's update sequence as a step machine in which each Constants.DownloadStep
 * names one remote file. doDownload asks preDownload for the current step's URL, checks it, and
 * hands it to DownloadUtil with a local target from getFileDownPath. The listener callbacks reach
 * downloadSuccess, downloadProcess and downloadFailure, which branch on the current step. Most
 * success handlers parse or verify their file and then call setDownloadStep for the next step, so
 * the chain runs as nested calls. The steps cover the client version, the native library, the
 * bundled asset archives, the server list, and then, once UPDATEINFO runs, the official and extra
 * catalogs with their changed files, an optional test library, and the final save. Every step
 * shares one set of fields (current step, last file, expected size and MD5, progress counters), so
 * steps run one at a time.
 */
package com.zalvidor.shentu.yqwb.manager;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.tencent.bugly.crashreport.CrashReport;
import com.zalvidor.shentu.yqwb.MainApplication;
import com.zalvidor.shentu.yqwb.constants.Constants;
import com.zalvidor.shentu.yqwb.constants.GlobalStatus;
import com.zalvidor.shentu.yqwb.constants.Language_zh;
import com.zalvidor.shentu.yqwb.db.AppInfo;
import com.zalvidor.shentu.yqwb.db.Config;
import com.zalvidor.shentu.yqwb.db.ExtraFileData;
import com.zalvidor.shentu.yqwb.db.OEMServerList;
import com.zalvidor.shentu.yqwb.db.OfficialFileData;
import com.zalvidor.shentu.yqwb.db.SharedPreference;
import com.zalvidor.shentu.yqwb.db.SoInfo;
import com.zalvidor.shentu.yqwb.db.TestSoInfo;
import com.zalvidor.shentu.yqwb.db.UpdateInfo;
import com.zalvidor.shentu.yqwb.model.FileDetailInfo;
import com.zalvidor.shentu.yqwb.model.Server;
import com.zalvidor.shentu.yqwb.ui.activity.MainActivity;
import com.zalvidor.shentu.yqwb.util.DownloadUtil;
import com.zalvidor.shentu.yqwb.util.FileUtil;
import com.zalvidor.shentu.yqwb.util.MD5Util;
import com.zalvidor.shentu.yqwb.util.Tools;
import com.zalvidor.shentu.yqwb.util.UnzipUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class DownloadManager {
    /**
     * Created lazily by getInstance and cleared by destory; nothing locks around it.
     */
    private static DownloadManager instance = null;

    /**
     * Target of every dialog, progress and navigation call; it must be set through setActivity
     * before a step runs, because the handlers use it without a null check.
     */
    public MainActivity mMainActivity = null;

    /**
     * Every dispatch method branches on this value, and the starting value NULL matches none of
     * their branches.
     */
    private Constants.DownloadStep mDownloadStep = Constants.DownloadStep.NULL;

    /**
     * Bytes counted toward the overall bar across a batch of files; updateDownProcess grows it by
     * the gain since each previous callback.
     */
    private long mAlreadyDownSize = 0;
    /**
     * Denominator of the overall bar: the library size during a library upgrade, or the summed
     * pending sizes of both file lists.
     */
    private long mSumSize = 0;
    /**
     * Progress of the current file at the previous callback. Resetting it to 0 between files keeps
     * the next file's first gain from being measured against the old file's total.
     */
    private long mLastDownSize = 0;

    private OfficialFileData mOfficialFileData = new OfficialFileData();
    private ExtraFileData mExtraFileData = new ExtraFileData();

    /**
     * Filled by preDownload, then cleaned, checked and stamped with a query in doDownload.
     */
    private String mURL = "";
    /**
     * Name taken from the URL before the timestamp query is added; it is shown in the progress
     * dialog and used for the saved APK.
     */
    private String mDownFileName;
    /**
     * Expected MD5 of the current list file, taken from the head of the diff list and compared in
     * checkOfficialFile and checkExtraFile.
     */
    private String mDownFileMD5 = "";
    /**
     * File from the latest successful download; the step handlers parse or verify this one.
     */
    private File mDownSuccessFile;

    /**
     * Consecutive failures of the current step. It is reset on any success and when the limit is
     * hit, so each alert starts a fresh cycle of attempts.
     */
    private int fileDownloadFailureCount = 0;
    private final int fileDownloadFailureMAXCount = 3;

    /**
     * Size that DownloadUtil reports on success; the checks compare it with the size listed in the
     * catalog or version file.
     */
    private long serverFileSize;

    /**
     * Flipped on each unparseable server list, so each list URL is fetched twice before the next
     * one is tried.
     */
    private boolean mRetryDownOemServerList = false;
    /**
     * Index of the server-list URL passed to AppInfo.getOemSvrLstUrl.
     */
    private int mOemDownCount = 0;
    /**
     * Seconds to pause before an automatic retry. The pause blocks whichever thread delivered the
     * callback.
     */
    private int mRetryDownSecond = 2;

    /**
     * Official catalog kept after its download so the record file at getPath can be written from
     * it later.
     */
    private File mOfficialDetailFile;
    private File mExtraDetailFile;

    /**
     * Size the catalog lists for the current diff file, set in preDownload.
     */
    private long xmlListFileSize;
    /**
     * Length of the file on disk right after a download. Only the two-argument doDownload sets it.
     */
    private long downFileSize;

    private DownloadManager() {
        mOemDownCount = 0;
        fileDownloadFailureCount = 0;
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * Drops the static reference so the next getInstance builds a fresh manager with reset
     * counters; callers that still hold the old object keep using it.
     */
    public void destory() {
        instance = null;
    }

    public void setActivity(Activity activity) {
        mMainActivity = (MainActivity) activity;
    }

    /**
     * Called when each catalog arrives, so the overall bar restarts for the new batch of files.
     */
    private void initDownSize() {
        mLastDownSize = 0;
        mAlreadyDownSize = 0;
        mSumSize = 0;
    }

    /**
     * Maps the current step to the local file the download is written to. Metadata files go under
     * temp in the writable path, and the libraries go to the paths their info objects give. List
     * files go to the writable path plus the head of the diff list, which is the same path
     * dealDownFile verifies later. Steps without a branch, such as FINISH, get an empty string.
     */
    private String getFileDownPath() {
        String path = "";
        if (mDownloadStep == Constants.DownloadStep.CLIENT_VERSION) {
            path = MainApplication.getInstance().getWritablePath() + "/temp/ClientVersion.xml";
        } else if (mDownloadStep == Constants.DownloadStep.APP) {
            path = MainApplication.getInstance().getWritablePath() + "/temp/shentu.apk";
        } else if (mDownloadStep == Constants.DownloadStep.NATIVE_SO_VERSION) {
            path = MainApplication.getInstance().getWritablePath() + "/temp/SoVersion.xml";
        } else if (mDownloadStep == Constants.DownloadStep.NATIVE_SO) {
            path = SoInfo.getInstance().getSoPath();
        } else if (mDownloadStep == Constants.DownloadStep.AGENT_LIST) {
            path = MainApplication.getInstance().getWritablePath() + "/temp/AgentList.xml";
        } else if (mDownloadStep == Constants.DownloadStep.OEMSERVERLIST) {
            path = MainApplication.getInstance().getWritablePath() + "/temp/OemServerList.xml";
        } else if (mDownloadStep == Constants.DownloadStep.UPDATEINFO) {
            path = MainApplication.getInstance().getWritablePath() + "/temp/UpdateInfo.xml";
        } else if (mDownloadStep == Constants.DownloadStep.OFFICIAL_CATALOG) {
            path = MainApplication.getInstance().getWritablePath() + "/temp/full.txt";
        } else if (mDownloadStep == Constants.DownloadStep.OFFICIAL_FILES) {
            path = MainApplication.getInstance().getWritablePath() + mOfficialFileData.getDiffFilePath();
        } else if (mDownloadStep == Constants.DownloadStep.EXTRA_CATALOG) {
            path = MainApplication.getInstance().getWritablePath() + "/temp/filllist.txt";
        } else if (mDownloadStep == Constants.DownloadStep.EXTRA_FILES) {
            path = MainApplication.getInstance().getWritablePath() + mExtraFileData.getDiffFilePath();
        } else if (mDownloadStep == Constants.DownloadStep.TEST_SO_VERSION) {
            path = MainApplication.getInstance().getWritablePath() + "/temp/TestSoVersion.xml";
        } else if (mDownloadStep == Constants.DownloadStep.TEST_SO) {
            path = TestSoInfo.getInstance().getSoPath();
        }

        return path;
    }

    /**
     * Checks the downloaded library in this order: the file exists, the server size equals the
     * size in the version file, that size equals the bytes on disk, and only then the MD5 matches.
     * The first mismatch decides the returned code, and ErrorCode.NULL means every check passed.
     * For example, a listed size of 1000, a server size of 1000 and a file length of 998 give
     * SO_SIZE_SERVER_NOT_EQUAL_DOWN without hashing the file.
     */
    public Constants.ErrorCode checkSo() {
        Constants.ErrorCode code = Constants.ErrorCode.NULL;

        File f = new File(SoInfo.getInstance().getSoPath());
        if (null != f && f.exists()) {
            if (serverFileSize != SoInfo.getInstance().getSize()) {
                code = Constants.ErrorCode.SO_SIZE_SERVER_NOT_EQUAL_LIST;
            } else if (SoInfo.getInstance().getSize() != downFileSize) {
                code = Constants.ErrorCode.SO_SIZE_SERVER_NOT_EQUAL_DOWN;
            } else {
                String md5 = MD5Util.getFileMD5(f);
                if (md5.equals(SoInfo.getInstance().getMD5())) {
                } else {
                    Tools.log("so client md5 = " + md5);
                    Tools.log("so server md5 = " + SoInfo.getInstance().getMD5());
                    code = Constants.ErrorCode.SO_MD5;
                }
            }
        } else {
            code = Constants.ErrorCode.SO_NOT_EXIST;
        }
        return code;
    }

    /**
     * Runs the same checks as checkSo against the test library's info, with the TEST_SO codes.
     */
    public Constants.ErrorCode checkTestSo() {
        Constants.ErrorCode code = Constants.ErrorCode.NULL;

        File f = new File(TestSoInfo.getInstance().getSoPath());
        if (null != f && f.exists()) {
            if (serverFileSize != TestSoInfo.getInstance().getSize()) {
                code = Constants.ErrorCode.TEST_SO_SIZE_SERVER_NOT_EQUAL_LIST;
            } else if (TestSoInfo.getInstance().getSize() != downFileSize) {
                code = Constants.ErrorCode.TEST_SO_SIZE_SERVER_NOT_EQUAL_DOWN;
            } else {
                String md5 = MD5Util.getFileMD5(f);
                if (md5.equals(TestSoInfo.getInstance().getMD5())) {
                } else {
                    Tools.log("so client md5 = " + md5);
                    Tools.log("so server md5 = " + TestSoInfo.getInstance().getMD5());
                    code = Constants.ErrorCode.TEST_SO_MD5;
                }
            }
        } else {
            code = Constants.ErrorCode.TEST_SO_NOT_EXIST;
        }
        return code;
    }

    /**
     * Checks a downloaded official file against the expectations preDownload set.
     * GameStartSetting.xml only has to exist. Any other file must pass, in order, server size
     * against catalog size, bytes on disk against server size, and then MD5. ErrorCode.NULL means
     * all checks passed.
     */
    private Constants.ErrorCode checkOfficialFile(String filename, String saveFilePath) {
        Constants.ErrorCode code = Constants.ErrorCode.NULL;

        File f = new File(saveFilePath);
        if (null != f && f.exists()) {
            if (filename.equals("GameStartSetting.xml")) {
            } else {
                String md5 = MD5Util.getFileMD5(f);
                if (serverFileSize != xmlListFileSize) {
                    code = Constants.ErrorCode.OFFICIAL_SIZE_SERVER_NOT_EQUAL_LIST;
                } else if (downFileSize != serverFileSize) {
                    code = Constants.ErrorCode.OFFICIAL_SIZE_SERVER_NOT_EQUAL_DOWN;
                } else if (!md5.equals(mDownFileMD5)) {
                    Tools.log("clientMD5 = " + md5);
                    Tools.log("serverMD5 = " + mDownFileMD5);
                    code = Constants.ErrorCode.OFFICIAL_MD5;
                }
            }
        } else {
            code = Constants.ErrorCode.OFFICIAL_NOT_EXIST;
        }
        return code;
    }

    /**
     * Uses the same order of size and MD5 checks as checkOfficialFile, with no exempt file and
     * with the EXTRA codes.
     */
    private Constants.ErrorCode checkExtraFile(String fileName, String saveFilePath) {
        Constants.ErrorCode code = Constants.ErrorCode.NULL;

        File f = new File(saveFilePath);
        if (null != f && f.exists()) {
            String md5 = MD5Util.getFileMD5(f);
            if (serverFileSize != xmlListFileSize) {
                code = Constants.ErrorCode.EXTRA_SIZE_SERVER_NOT_EQUAL_LIST;
            } else if (downFileSize != serverFileSize) {
                code = Constants.ErrorCode.EXTRA_SIZE_SERVER_NOT_EQUAL_DOWN;
            } else if (!md5.equals(mDownFileMD5)) {
                Tools.log("clientMD5 = " + md5);
                Tools.log("serverMD5 = " + mDownFileMD5);
                code = Constants.ErrorCode.EXTRA_MD5;
            }
        } else {
            code = Constants.ErrorCode.EXTRA_NOT_EXIST;
        }
        return code;
    }

    /**
     * Verifies the list file just downloaded and, if it is a zip that UnzipUtil marks for
     * unpacking, extracts it. A failed check shows a retry dialog and returns false, and the list
     * loop stays on the same head entry. A file that is not a zip, or is not marked, returns true
     * untouched.
     */
    private boolean dealDownFile(String curDownPath) {
        boolean isSuccess = true;
        String filename = FileUtil.getFileNameWithSuffix(curDownPath);

        // This is the same writable path plus relative path that getFileDownPath used, so the
        // check reads the file just written.
        String saveFilePath = MainApplication.getInstance().getWritablePath() + curDownPath;

        Constants.ErrorCode code = Constants.ErrorCode.NULL;
        if (mDownloadStep == Constants.DownloadStep.OFFICIAL_FILES) {
            code = checkOfficialFile(filename, saveFilePath);
        } else {
            code = checkExtraFile(filename, saveFilePath);
        }

        if (code != Constants.ErrorCode.NULL) {
            // The hint is chosen in order: an unusable network first, then a delay above 300,
            // otherwise a plain retry question.
            String title = "文件更新失败, 错误码：" + code.ordinal();
            if (!GlobalStatus.sNetworkCanUse) {
                title = title + ". 当前网络不可用, 请检查您的网络设置";
            } else if (GlobalStatus.sNetworkDalay > 300.0f) {
                title = title + ". 当前网络延迟较大, 请检查您的网络设置";
            } else {
                title = title + ". 是否要重试";
            }
            mMainActivity.showAlertDialog(Constants.AlertDialogType.RETRY_DOWNLOAD, title);
            isSuccess = false;
        } else {
            // check成功了才解压
            String suffix = FileUtil.getFileSuffix(curDownPath);
            if (suffix.equals("zip") && UnzipUtil.isNeedUnzip(filename)) {
                String destDir = MainApplication.getInstance().getWritablePath();
                destDir = destDir + curDownPath; // fullpath
                // The target directory comes from the file's own full path, so an archive unpacks
                // beside where it was saved; GUIRes.zip gets its own GUIRes folder.
                destDir = FileUtil.getLastFileDir(destDir);
                if (filename.equals("GUIRes.zip")) {
                    destDir = destDir + "/GUIRes";
                }

                String cheakDir = FileUtil.getLastFileDirName(destDir);
                // UnzipUtil decides from the target folder's last name whether unZip checks the
                // directory.
                boolean needCheckDir = UnzipUtil.isCreateDir(cheakDir);

                isSuccess = UnzipUtil.unZip(saveFilePath, destDir, needCheckDir);
                // The archive is deleted whether or not extraction worked, so a retry has to
                // download it again.
                FileUtil.deleteFile(saveFilePath);
                if (!isSuccess) {
                    // The enum is concatenated directly here, so its string form appears rather
                    // than the ordinal used elsewhere.
                    String title = "文件更新失败，错误码：" + Constants.ErrorCode.UNZIP;
                    mMainActivity.showAlertDialog(Constants.AlertDialogType.RETRY_DOWNLOAD, title);
                }
            }
        }
        return isSuccess;
    }

    /**
     * Turns one progress callback into two percentages: cur for the current file and all for the
     * whole batch. mAlreadyDownSize grows by the bytes gained since mLastDownSize. For example,
     * 500 bytes of a 2000-byte file give cur 25, and 3000 of a 10000-byte batch give all 30.
     */
    private void updateDownProcess(String info1, String info3, long alreadyDownload, long sumSize) {
        mAlreadyDownSize += (alreadyDownload - mLastDownSize);
        // The double arithmetic keeps a zero total from throwing. 0/0 gives NaN, which casts to 0,
        // and n/0 gives infinity, which casts to Integer.MAX_VALUE and is then clamped to 100.
        int cur = (int) Math.floor(alreadyDownload * 100.0 / sumSize);
        if (cur <= 0) {
            cur = 0;
        }

        if (cur > 100) {
            cur = 100;
        }

        int all = (int) Math.floor(mAlreadyDownSize * 100.0 / mSumSize);
        if (all <= 0) {
            all = 0;
        }
        if (all > 100) {
            all = 100;
        }

        // The APK dialog shows only the file's own percentage.
        if (mDownloadStep == Constants.DownloadStep.APP) {
            mMainActivity.updateDownloadAppDialog(cur);

        } else {
            mMainActivity.updateDownloadResourceDialog(info1, mDownFileName, cur, info3, "进度：", all);
            // Stored so that the next callback measures its gain from here.
            mLastDownSize = alreadyDownload;
        }
    }

    /**
     * Only the library, list-file and APK steps report progress; the metadata steps show none. The
     * APK step passes the extra-file labels, which its dialog does not display.
     */
    public void downloadProcess(long alreadyDownload, long sumSize) {
        if (mDownloadStep == Constants.DownloadStep.NATIVE_SO) {
            updateDownProcess(Language_zh.DOWNLOAD_FULL, Language_zh.DOWNLOAD_SO, alreadyDownload, sumSize);
        } else if (mDownloadStep == Constants.DownloadStep.OFFICIAL_FILES) {
            updateDownProcess(Language_zh.DOWNLOAD_FULL_LIST, Language_zh.DOWNLOAD_OFFICIAL_FULL, alreadyDownload, sumSize);
        } else if (mDownloadStep == Constants.DownloadStep.EXTRA_FILES) {
            updateDownProcess(Language_zh.DOWNLOAD_FULL_LIST, Language_zh.DOWNLOAD_EXTRA_FULL, alreadyDownload, sumSize);
        } else if (mDownloadStep == Constants.DownloadStep.APP) {
            updateDownProcess(Language_zh.DOWNLOAD_FULL_LIST, Language_zh.DOWNLOAD_EXTRA_FULL, alreadyDownload, sumSize);
        } else if (mDownloadStep == Constants.DownloadStep.TEST_SO) {
            updateDownProcess(Language_zh.DOWNLOAD_FULL, Language_zh.DOWNLOAD_SO, alreadyDownload, sumSize);
        }
    }

    /**
     * Stores the finished file for the step's handler and clears the failure count. AGENT_LIST's
     * handler is empty, so that chain stops here.
     */
    public void downloadSuccess(File file) {
        mDownSuccessFile = file;
        fileDownloadFailureCount = 0;
        Tools.log("successfile size = " + file.length());

        if (mDownloadStep == Constants.DownloadStep.CLIENT_VERSION) {
            downloadClientVersionSuccess();
        } else if (mDownloadStep == Constants.DownloadStep.APP) {
            downloadAppSuccess();
        } else if (mDownloadStep == Constants.DownloadStep.NATIVE_SO_VERSION) {
            downloadSoVersionSuccess();
        } else if (mDownloadStep == Constants.DownloadStep.NATIVE_SO) {
            downloadSoSuccess();
        } else if (mDownloadStep == Constants.DownloadStep.AGENT_LIST) {
            downloadAgentListSuccess();
        } else if (mDownloadStep == Constants.DownloadStep.OEMSERVERLIST) {
            downloadOEMServerListSuccess();
        } else if (mDownloadStep == Constants.DownloadStep.UPDATEINFO) {
            downloadUpdateInfoSuccess();
        } else if (mDownloadStep == Constants.DownloadStep.OFFICIAL_CATALOG) {
            downloadOfficialDetailSuccess();
        } else if (mDownloadStep == Constants.DownloadStep.OFFICIAL_FILES) {
            downloadOffcialListSuccess();
        } else if (mDownloadStep == Constants.DownloadStep.EXTRA_CATALOG) {
            downloadExtraDetailSuccess();
        } else if (mDownloadStep == Constants.DownloadStep.EXTRA_FILES) {
            downloadExtraListSuccess();
        } else if (mDownloadStep == Constants.DownloadStep.TEST_SO_VERSION) {
            downloadTestSoVersionSuccess();
        } else if (mDownloadStep == Constants.DownloadStep.TEST_SO) {
            downloadTestSoSuccess();
        }
    }

    /**
     * Each retry sleeps mRetryDownSecond seconds and then either asks the user, if the network
     * looks bad, or re-runs the same step through setDownloadStep(). With a limit of 3, failures 1
     * and 2 take that path, and the third alerts and resets the count to 0. A user's retry
     * therefore gets two more automatic attempts.
     */
    public void downloadFailure(int statusCode) {
        fileDownloadFailureCount++;
        // The first failures of a download are retried after a pause; the last one alerts.
        if (fileDownloadFailureCount < fileDownloadFailureMAXCount) {
            try {
                // Thread.sleep is static, so calling it through currentThread() still pauses the
                // calling thread.
                Thread.currentThread().sleep(mRetryDownSecond * 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!GlobalStatus.sNetworkCanUse) {
                mMainActivity.showAlertDialog(Constants.AlertDialogType.RETRY_DOWNLOAD, "当前网络不可用, 请检查您的网络设置");
            } else if (GlobalStatus.sNetworkDalay > 300.0f) {
                mMainActivity.showAlertDialog(Constants.AlertDialogType.RETRY_DOWNLOAD, "当前网络延迟较大, 请检查您的网络设置");
            } else {
                setDownloadStep();
            }
        } else {
            fileDownloadFailureCount = 0;

            Constants.ErrorCode code = Constants.ErrorCode.NULL;
            if (mDownloadStep == Constants.DownloadStep.CLIENT_VERSION) {
                code = Constants.ErrorCode.CLIENT_VERSION_DOWN;
            } else if (mDownloadStep == Constants.DownloadStep.APP) {
                code = Constants.ErrorCode.APP_DOWN;
            } else if (mDownloadStep == Constants.DownloadStep.NATIVE_SO_VERSION) {
                code = Constants.ErrorCode.SO_XML_DOWN;
            } else if (mDownloadStep == Constants.DownloadStep.NATIVE_SO) {
                code = Constants.ErrorCode.SO_DOWN;
            } else if (mDownloadStep == Constants.DownloadStep.AGENT_LIST) {
            } else if (mDownloadStep == Constants.DownloadStep.OEMSERVERLIST) {
                code = Constants.ErrorCode.OEMSERVERLIST_DOWN;
            } else if (mDownloadStep == Constants.DownloadStep.UPDATEINFO) {
                code = Constants.ErrorCode.UPDATEINFO_DOWN;
            } else if (mDownloadStep == Constants.DownloadStep.OFFICIAL_CATALOG) {
                code = Constants.ErrorCode.OFFICIAL_LIST_DOWN;
            } else if (mDownloadStep == Constants.DownloadStep.OFFICIAL_FILES) {
                // This is the only step that writes a file before alerting: the kept official
                // catalog and the record file at getPath go to saveComplteDownFile.
                File saveFile = FileUtil.createFile(MainApplication.getInstance().getWritablePath() + mOfficialFileData.getPath());
                mOfficialFileData.saveComplteDownFile(mOfficialDetailFile, saveFile);
                code = Constants.ErrorCode.OFFICIAL_DOWN;
            } else if (mDownloadStep == Constants.DownloadStep.EXTRA_CATALOG) {
                code = Constants.ErrorCode.EXTRA_LIST_DOWN;
            } else if (mDownloadStep == Constants.DownloadStep.EXTRA_FILES) {
                code = Constants.ErrorCode.EXTRA_DOWN;
            } else if (mDownloadStep == Constants.DownloadStep.TEST_SO_VERSION) {
                code = Constants.ErrorCode.TEST_SO_XML_DOWN;
            } else if (mDownloadStep == Constants.DownloadStep.TEST_SO) {
                code = Constants.ErrorCode.TEST_SO_DOWN;
            }

            // The code shows as its ordinal. Unlike dealDownFile, no retry question is added when
            // the network looks fine.
            String title = "文件更新失败，错误码：" + code.ordinal();
            if (!GlobalStatus.sNetworkCanUse) {
                title = title + " 当前网络不可用, 请检查您的网络设置";
            } else if (GlobalStatus.sNetworkDalay > 300.0f) {
                title = title + " 当前网络延迟较大, 请检查您的网络设置";
            }

            mMainActivity.hideAllDialog();
            // AGENT_LIST, and any step without a branch, leaves the code NULL, so its final
            // failure only closes the dialogs.
            if (code != Constants.ErrorCode.NULL) {
                mMainActivity.showAlertDialog(Constants.AlertDialogType.RETRY_DOWNLOAD, title);
            }
        }
    }

    /**
     * Prepares the current step by setting mURL and, for list files, the expected MD5 and size
     * taken from the head of the diff list. It returns false when no fetch is needed here: either
     * it already moved on through setDownloadStep, which re-enters doDownload, or the chain
     * finished or stopped. A step that returns true but leaves mURL empty, as AGENT_LIST does,
     * ends in doDownload's missing-link alert.
     */
    private boolean preDownload() {
        boolean isNext = true;

        // Cleared first so a step that sets nothing cannot reuse the previous step's URL.
        mURL = "";

        if (mDownloadStep == Constants.DownloadStep.CLIENT_VERSION) {
            mURL = Config.getInstance().getClientVersionURL();
            // If the config has not been parsed yet, it is parsed from the activity and the URL is
            // read again.
            if (null == mURL || mURL.isEmpty()) {
                Config.getInstance().parseXml(mMainActivity);
            }
            mURL = Config.getInstance().getClientVersionURL();
        } else if (mDownloadStep == Constants.DownloadStep.APP) {
            mURL = AppInfo.getInstance().getAppUrl();
        } else if (mDownloadStep == Constants.DownloadStep.NATIVE_SO_VERSION) {
            mURL = AppInfo.getInstance().getSoVersionURL();
        } else if (mDownloadStep == Constants.DownloadStep.NATIVE_SO) {
            // Built from the base URL, the CPU type as a folder, and the fixed library name.
            mURL = SoInfo.getInstance().getUrl() + SoInfo.getInstance().getCpuType() + "/" + Constants.NATIVE_SO_NAME;
        } else if (mDownloadStep == Constants.DownloadStep.AGENT_LIST) {
        } else if (mDownloadStep == Constants.DownloadStep.OEMSERVERLIST) {
            mURL = AppInfo.getInstance().getOemSvrLstUrl(mOemDownCount);
        } else if (mDownloadStep == Constants.DownloadStep.UPDATEINFO) {
            // The first of the list's addresses (or the fallback), as the server list step chose it.
            mURL = GlobalStatus.sUpdateInfoURL;
        } else if (mDownloadStep == Constants.DownloadStep.OFFICIAL_CATALOG) {
            mURL = mOfficialFileData.getFileDataURL();
        } else if (mDownloadStep == Constants.DownloadStep.OFFICIAL_FILES) {
            // An empty diff list means no official file is left to fetch.
            if (mOfficialFileData.isDiffListIsEmpty()) {
                File saveFile = FileUtil.createFile(MainApplication.getInstance().getWritablePath() + mOfficialFileData.getPath());
                // saveNotDownFile writes the record at getPath from the catalog; if it returns
                // false, the catalog file itself is copied there instead.
                boolean success = mOfficialFileData.saveNotDownFile(mOfficialDetailFile, saveFile);
                if (!success) {
                    FileUtil.saveFile(mOfficialDetailFile, MainApplication.getInstance().getWritablePath() + mOfficialFileData.getPath());
                }
                isNext = false;
                // Moving to EXTRA_FILES re-enters doDownload, so false stops the outer call.
                setDownloadStep(Constants.DownloadStep.EXTRA_FILES);
            } else {
                mURL = mOfficialFileData.getDiffFileURL();
                // The MD5 and catalog size come from the head of the diff list, the same entry
                // whose path getFileDownPath and dealDownFile use.
                mDownFileMD5 = mOfficialFileData.getDiffFileMD5();
                FileDetailInfo info = mOfficialFileData.getInfoFromDiffList();
                xmlListFileSize = info.getSize();
            }
        } else if (mDownloadStep == Constants.DownloadStep.EXTRA_CATALOG) {
            mURL = mExtraFileData.getFileDataURL();
        } else if (mDownloadStep == Constants.DownloadStep.EXTRA_FILES) {
            if (mExtraFileData.isDiffListIsEmpty()) {
                String filePath = MainApplication.getInstance().getWritablePath() + mExtraFileData.getPath();
                FileUtil.saveFile(mExtraDetailFile, filePath);

                // The selected server decides the last stage: client number 0 finishes, and any
                // other number checks the test library first. A missing server stops the chain
                // with only a log line.
                Server server = OEMServerList.getInstance().getServerById(GlobalStatus.sServerID);
                if (null == server) {
                    Tools.log("server is null");
                    isNext = false;
                } else {
                    Tools.log("server name = " + server.getName() + " clientno = " + server.getClientNo());
                    if (server.getClientNo() == 0) {
                        setDownloadStep(Constants.DownloadStep.FINISH);
                        isNext = false;
                    } else {
                        setDownloadStep(Constants.DownloadStep.TEST_SO_VERSION);
                        isNext = false;
                    }
                }
            } else {
                mURL = mExtraFileData.getDiffFileURL();
                mDownFileMD5 = mExtraFileData.getDiffFileMD5();
                FileDetailInfo info = mExtraFileData.getInfoFromDiffList();
                xmlListFileSize = info.getSize();
            }
        } else if (mDownloadStep == Constants.DownloadStep.TEST_SO_VERSION) {
            mURL = SoInfo.getInstance().getTestSoUrl();
        } else if (mDownloadStep == Constants.DownloadStep.TEST_SO) {
            mURL = TestSoInfo.getInstance().getUrl();
        } else if (mDownloadStep == Constants.DownloadStep.FINISH) {
            // The settings have to save first; only then are the server lists saved and the game
            // entered, otherwise the user is told to exit.
            mMainActivity.hideAllDialog();
            if (DataManager.getInstance().saveGameStartSetting()) { // 保存GameStartSetting
                DataManager.getInstance().saveServerList();
                DataManager.getInstance().saveRecentServerList();
                mMainActivity.enterToGameActivity();
            } else {
                mMainActivity.showAlertDialog(Constants.AlertDialogType.EXIT, "文件保存异常，请退出重进");
            }
            isNext = false;
        }

        return isNext;
    }

    /**
     * On success it records the server size and the file's length before dispatching, because the
     * checks read both fields.
     */
    public void doDownload(String url, File save) {
        DownloadUtil.getInstance().downlod(url, save, new DownloadUtil.OnDownloadListener() {
            @Override
            public void onSuccess(long serverSize) {
                serverFileSize = serverSize;
                downFileSize = save.length();
                downloadSuccess(save);
            }

            @Override
            public void onProcess(long alreadyDownload, long sumSize) {
                downloadProcess(alreadyDownload, sumSize);
            }

            @Override
            public void onFailed() {
                downloadFailure(0);
            }
        });
    }

    /**
     * Passes isJson through to DownloadUtil. Within this class only the agent-list step uses it,
     * and it records the server size but not the file length.
     */
    public void doDownload(String url, File save, boolean isJson) {
        DownloadUtil.getInstance().downlod(url, save, isJson, new DownloadUtil.OnDownloadListener() {
            @Override
            public void onSuccess(long serverSize) {
                serverFileSize = serverSize;
                downloadSuccess(save);
            }

            @Override
            public void onProcess(long alreadyDownload, long sumSize) {
                downloadProcess(alreadyDownload, sumSize);
            }

            @Override
            public void onFailed() {
                downloadFailure(0);
            }
        });
    }

    /**
     * Runs the current step. It rejects a URL that is not http or https, and a list path that
     * would resolve outside the writable directory, with an exit dialog showing the step's
     * ordinal; otherwise it starts the transfer.
     */
    public void doDownload() {
        boolean isNext = preDownload();
        if (!isNext) {
            return;
        }

        if (null != mURL && !mURL.isEmpty()) {
            // Line breaks are stripped before validation and before the name is taken, so neither
            // carries them.
            mURL = mURL.replaceAll("\n","");
            Tools.log("step = " + mDownloadStep + ";   url = " + mURL);
            if (!isValidUrl(mURL)) {
                Tools.log("step = " + mDownloadStep + ";   url = " + mURL);
                mMainActivity.showAlertDialog(Constants.AlertDialogType.EXIT, "链接错误：" + mDownloadStep.ordinal());
                return;
            }

            // The catalog's relative path is joined to the writable path when saving, so a path
            // that escapes through ".." is refused before anything is written.
            if ((mDownloadStep == Constants.DownloadStep.OFFICIAL_FILES
                    && !isInsideWritablePath(mOfficialFileData.getDiffFilePath()))
                    || (mDownloadStep == Constants.DownloadStep.EXTRA_FILES
                    && !isInsideWritablePath(mExtraFileData.getDiffFilePath()))) {
                Tools.log("invalid file path, step = " + mDownloadStep);
                mMainActivity.showAlertDialog(Constants.AlertDialogType.EXIT, "链接错误：" + mDownloadStep.ordinal());
                return;
            }

            // Taken before the query is added, so the timestamp never becomes part of the file
            // name.
            mDownFileName = FileUtil.getFileNameWithSuffix(mURL);
            File save = FileUtil.createFile(getFileDownPath());
            if (mDownloadStep == Constants.DownloadStep.AGENT_LIST) {
                doDownload(mURL, save, true);
            } else {
                // A millisecond timestamp such as "?12345" makes each request URL distinct; the
                // agent-list request keeps its URL unchanged.
                mURL = mURL + "?" + String.valueOf(System.currentTimeMillis());
                doDownload(mURL, save);
            }
        } else {
            // 能走到这里说明前面的下载有问题
            Tools.log("null step = " + mDownloadStep + "; url =  " + mURL);
            mMainActivity.showAlertDialog(Constants.AlertDialogType.EXIT,
                    mDownloadStep.ordinal() + " 文件更新失败,错误码：" + Constants.ErrorCode.LINK_NOT_EXIST.ordinal());
        }
    }

    /**
     * An upgrade asks the user through a DOWNLOAD_NEXT dialog and stops the chain here; otherwise
     * the library version check starts.
     */
    private void downloadClientVersionSuccess() {
        AppInfo.getInstance().parseXML(mDownSuccessFile);
        mMainActivity.hideDialog(Constants.DIALOG_LOADING);
        if (AppInfo.getInstance().isNeedUpgrade()) {
            mMainActivity.showAlertDialog(Constants.AlertDialogType.DOWNLOAD_NEXT, "检测到最新的游戏客户端，是否下载安装");
        } else {
            mMainActivity.showLoadingDialog("正在检测更新信息");
            setDownloadStep(Constants.DownloadStep.NATIVE_SO_VERSION);
        }
    }

    /**
     * Copies the APK to shentu/Download on external storage under the downloaded name, opens the
     * package installer on it, and then ends this process. Each failure branch only logs, and the
     * download dialog stays open.
     */
    private void downloadAppSuccess() {
        String path = Environment.getExternalStorageDirectory() + "/shentu/Download/";
        if (FileUtil.createDir(path) == null) {
            Tools.log("app dir create failure");
        } else {
            String filename = path + mDownFileName;
            boolean success = FileUtil.saveFile(mDownSuccessFile, filename);
            if (!success) {
                Tools.log("app save failure");
            } else {
                File file = new File(filename);
                if (file != null && file.exists()) {
                    mMainActivity.hideDialog(Constants.DIALOG_DOWNLOAD_APP);
                    // 跳转安装
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    mMainActivity.startActivity(intent);
                    android.os.Process.killProcess(android.os.Process.myPid());
                } else {
                    Tools.log("app file not exist");
                }
            }
        }
    }

    private void downloadSoVersionSuccess() {
        SoInfo.getInstance().parseXML(mDownSuccessFile);
        mMainActivity.hideDialog(Constants.DIALOG_LOADING);

        // Crash reports take the library's name as the app version.
        CrashReport.setAppVersion(mMainActivity.getContext(), SoInfo.getInstance().getName());

        if (DataManager.getInstance().isUpgradeSo(mMainActivity)) {
            // The library alone is the whole download, so the overall progress measures it.
            mSumSize = SoInfo.getInstance().getSize();
            // On wifi the library download starts at once; otherwise the user is first asked, with
            // the size given in MB.
            if (mMainActivity.isWifi()) {
                mMainActivity.showDownloadResourceDialog();
                mMainActivity.updateDownloadResourceDialog("正在下载so文件", "进度：", 0, Language_zh.DOWNLOAD_OFFICIAL_FULL, "进度：", 0);
                setDownloadStep(Constants.DownloadStep.NATIVE_SO);
            } else {
                mMainActivity.showAlertDialog(Constants.AlertDialogType.DOWNLOAD_NEXT,
                        "当前非wifi状态， 需要更新" + Tools.convertByteToMB(SoInfo.getInstance().getSize()) + "M. 是否继续");
            }
        } else {
            unzipAssetsFile();
        }
    }

    /**
     * Looks only at the asset root and compares the trimmed name with each entry; any failure to
     * list counts as not found.
     */
    private boolean isAssetsFileExists(String name) {
        int i;
        AssetManager am = mMainActivity.getAssets();
        String[] fileNames = null;
        try{
            fileNames = am.list("");
            for (i = 0; i < fileNames.length; i++){
                if(fileNames[i].equals(name.trim())){//比较当前文件名与路径
                    Tools.log(name + "存在");
                    return true;
                }
            }
            Tools.log(name + "不存在");
            return false;
        }catch(Exception e){
            e.printStackTrace();
            Tools.log(name + "不存在");
            return false;
        }
    }

    /**
     * Queues the bundled archives that preferences do not yet mark as unpacked, res.zip before
     * downres.zip, and starts unpacking them one at a time. Those marks make later calls skip
     * archives already done.
     */
    public void unzipAssetsFile() {
        mMainActivity.hideDialog(Constants.DIALOG_DOWNLOAD_RES); // 隐藏下载资源对话框
        // Cleared so a repeated call cannot queue an archive twice.
        assetsZipFiles.clear();

        /** 资源 **/
        boolean isExistsRes = isAssetsFileExists("res.zip");
        if (isExistsRes && !SharedPreference.getInstance().isResUnzip(mMainActivity)) {
            assetsZipFiles.add("res.zip");
        }

        boolean isExistsDownres = isAssetsFileExists("downres.zip");
        if (isExistsDownres && !SharedPreference.getInstance().isDownresUnzip(mMainActivity)) {
            assetsZipFiles.add("downres.zip");
        }

        mMainActivity.showLoadingDialog("正在解压基础资源");
        startUnzipAssetsFiles();
    }

    /**
     * Names of asset archives still to unpack; the head is the one being unpacked.
     */
    private ArrayList<String> assetsZipFiles = new ArrayList<>();
    /**
     * Starts unpacking the queue's head, or moves on to the server list when the queue is empty.
     * The handler runs on the main looper and acts only on message 1, passing the archive name
     * from obj to unzipSuccess with 100. An exception while opening or starting is only logged,
     * which halts the chain.
     */
    public void startUnzipAssetsFiles() {

        if (assetsZipFiles.size() > 0) {
            try {
                String zipFileName = assetsZipFiles.get(0);
                InputStream fis = mMainActivity.getAssets().open(zipFileName);
                String writeDir = MainApplication.getInstance().getWritablePath() + "/";
                Handler handler = new Handler(mMainActivity.getMainLooper()) {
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
                UnzipUtil.unZip(fis, writeDir, zipFileName, handler);

            } catch (Exception e) {
                Tools.printExceptionInfo(e);
            }
        } else {
            setDownloadStep(Constants.DownloadStep.OEMSERVERLIST);
        }

    }

    /**
     * Only a process value of 100 counts as done. A name found in the queue is marked in
     * preferences and removed, and then the next archive starts; once the queue is empty, that
     * call moves on to the server list.
     */
    public void unzipSuccess(int process, String name) {
        Tools.log("unzipSuccess " + process + "  " + name);
        if (process == 100) {
            int index = -1;
            for (int i=0; i<assetsZipFiles.size(); ++i) {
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

            startUnzipAssetsFiles();
        }
    }

    /**
     * Re-checks the library against the version file. On success it stores the library's version
     * and name in preferences and then unpacks the assets.
     */
    private void downloadSoSuccess() {
        Tools.log("download so success");
        mMainActivity.hideDialog(Constants.DIALOG_DOWNLOAD_RES);

        Tools.log("so path = " + SoInfo.getInstance().getSoPath());
        Tools.log("so local md5 = " + MD5Util.getFileMD5(new File(SoInfo.getInstance().getSoPath())));
        Tools.log("so server md5 = " + SoInfo.getInstance().getMD5());

        Constants.ErrorCode code = checkSo();
        if (code != Constants.ErrorCode.NULL) {
            String title = "文件更新失败， 错误码：" + code.ordinal();
            mMainActivity.showAlertDialog(Constants.AlertDialogType.RETRY_DOWNLOAD, title);
        } else {
            int soVersion = SoInfo.getInstance().getVersion();
            SharedPreference.getInstance().setSoVersion(mMainActivity, String.valueOf(soVersion));
            SharedPreference.getInstance().setSoName(mMainActivity, SoInfo.getInstance().getName());

            unzipAssetsFile();
        }
    }

    /**
     * Works like the library version step but without a wifi prompt; when no upgrade is needed, it
     * goes to FINISH.
     */
    private void downloadTestSoVersionSuccess() {
        TestSoInfo.getInstance().parseXML(mDownSuccessFile);
        mMainActivity.hideDialog(Constants.DIALOG_LOADING);

        if (DataManager.getInstance().isUpgradeTestSo(mMainActivity)) {
            mMainActivity.showDownloadResourceDialog();
            mMainActivity.updateDownloadResourceDialog("正在下载test so文件", "进度：", 0, Language_zh.DOWNLOAD_OFFICIAL_FULL, "进度：", 0);
            setDownloadStep(Constants.DownloadStep.TEST_SO);
        } else {
            setDownloadStep(Constants.DownloadStep.FINISH);
        }
    }

    /**
     * Mirrors downloadSoSuccess for the test library, storing its version and name and then
     * finishing.
     */
    private void downloadTestSoSuccess() {
        Tools.log("download test so success");
        mMainActivity.hideDialog(Constants.DIALOG_DOWNLOAD_RES);

        Tools.log("so path = " + TestSoInfo.getInstance().getSoPath());
        Tools.log("so local md5 = " + MD5Util.getFileMD5(new File(TestSoInfo.getInstance().getSoPath())));
        Tools.log("so server md5 = " + TestSoInfo.getInstance().getMD5());

        Constants.ErrorCode code = checkTestSo();
        if (code != Constants.ErrorCode.NULL) {
            String title = "文件更新失败， 错误码：" + code.ordinal();
            mMainActivity.showAlertDialog(Constants.AlertDialogType.RETRY_DOWNLOAD, title);
        } else {
            int soVersion = TestSoInfo.getInstance().getVersion();
            SharedPreference.getInstance().setTestSoVersion(mMainActivity, String.valueOf(soVersion));
            SharedPreference.getInstance().setTestSoName(mMainActivity, TestSoInfo.getInstance().getName());

            setDownloadStep(Constants.DownloadStep.FINISH);
        }
    }

    private void downloadAgentListSuccess() {
    }

    /**
     * An unparseable list is retried: the toggle makes the first failure on a URL sleep and fetch
     * it again, and the second failure advance to the next URL. With two URLs the attempts use
     * indexes 0, 0, 1, 1 before the alert, which resets the index to 0. On success the update-info
     * URL is chosen and the activity switches to fragment 1.
     */
    private void downloadOEMServerListSuccess() {
        boolean isSuccess = OEMServerList.getInstance().parseXML(mDownSuccessFile);
        if (!isSuccess) {
            Tools.log("oemseverlist file size = " + mDownSuccessFile.length());

            mRetryDownOemServerList = !mRetryDownOemServerList;
            if (mRetryDownOemServerList) {
                try {
                    Thread.currentThread().sleep(mRetryDownSecond * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                mOemDownCount++;
            }

            Tools.log("mOemDownCount = " + String.valueOf(mOemDownCount));

            if (mOemDownCount < AppInfo.getInstance().getOemUrlNum()) {
                setDownloadStep(Constants.DownloadStep.OEMSERVERLIST);
            } else {
                mOemDownCount = 0;
                String title = "文件更新失败，错误码： " + Constants.ErrorCode.OEMSERVERLIST_SIZE_ZERO;
                mMainActivity.showAlertDialog(Constants.AlertDialogType.RETRY_DOWNLOAD, title);
            }
        } else {
            mMainActivity.hideDialog(Constants.DIALOG_LOADING);
            mOemDownCount = 0;

            String info = OEMServerList.getInstance().getMapInfo("officialupinfo");
            if (null == info || info.isEmpty()) {
                // Used when the list has no officialupinfo entry.
                info = "https://cdn.example/mobilegame/mobile/UpdateInfo.XML";
            }

            String addr = "";
            // Only the first ';'-separated address is kept, so "a;b" gives "a". split drops
            // trailing empty strings, so only a value made of separators, such as ";", yields no
            // element and reaches the error dialog.
            String[] ss = info.split(";");
            if (ss.length >= 1) {
                addr = ss[0];
                GlobalStatus.sUpdateInfoURL = addr;

                mMainActivity.hideAllDialog();
                mMainActivity.changeFragment(1);
            } else {
                mMainActivity.showAlertDialog(Constants.AlertDialogType.RETRY_DOWNLOAD, "OEMServerlist中officialinfo 配置错误");
            }
        }
    }

    private void downloadUpdateInfoSuccess() {
        UpdateInfo.getInstance().parseXML(mDownSuccessFile.getAbsolutePath());

        String official = GlobalStatus.sUpdateInfoURL.substring(0, GlobalStatus.sUpdateInfoURL.lastIndexOf("/"));
        mOfficialFileData.setURL(official);

        String extra = OEMServerList.getInstance().getMapInfo("updateserver");
        // Without the entry the extra-files link is invalid, and that step shows the link error.
        if (null == extra) {
            extra = "";
        }
        if (!extra.endsWith("/")) {
            extra += "/";
        }
        mExtraFileData.setURL(extra + String.valueOf(GlobalStatus.sServerID));

        // Setting the field and then calling doDownload does the same as setDownloadStep.
        mDownloadStep = Constants.DownloadStep.OFFICIAL_CATALOG;
        doDownload();
    }

    /**
     * Keeps the catalog, builds the official diff list, and fetches the extra catalog before any
     * official file, so the batch total can include both lists.
     */
    private void downloadOfficialDetailSuccess() {
        initDownSize();

        mOfficialDetailFile = mDownSuccessFile;

        mOfficialFileData.calcDiffFileList(mDownSuccessFile);

        setDownloadStep(Constants.DownloadStep.EXTRA_CATALOG);
    }

    /**
     * A verified file moves from the diff list's head to the complete list, and the next file
     * starts. On failure the head stays in place, so re-running the step fetches the same file.
     */
    private void downloadOffcialListSuccess() {
        boolean success = dealDownFile(mOfficialFileData.getDiffFilePath());
        if (success) {

            FileDetailInfo info = mOfficialFileData.getInfoFromDiffList();
            if (info != null) {
                mOfficialFileData.addInfoToCompleteList(info);
            }
            mOfficialFileData.removeItemFromDiffList();

            mLastDownSize = 0;

            doDownload();
        } else {
            FileUtil.createFile(MainApplication.getInstance().getWritablePath() + mOfficialFileData.getPath());
        }
    }

    /**
     * With both diff lists known, the batch total is their summed pending size. A non-zero total
     * off wifi asks the user first; otherwise the official files start. A total of 0 still passes
     * through OFFICIAL_FILES, which finds its list empty and moves on.
     */
    private void downloadExtraDetailSuccess() {
        initDownSize();

        mExtraDetailFile = mDownSuccessFile;

        mExtraFileData.calcDiffFileList(mDownSuccessFile);

        mSumSize = mExtraFileData.calcDownSumSize() + mOfficialFileData.calcDownSumSize();

        if (mSumSize > 0 && !mMainActivity.isWifi()) {
            mMainActivity.showAlertDialog(Constants.AlertDialogType.DOWNLOAD_NEXT,
                    "当前非wifi状态， 需要更新" + Tools.convertByteToMB(mSumSize) + "M. 是否继续");
        } else {
            setDownloadStep(Constants.DownloadStep.OFFICIAL_FILES);
        }
    }

    /**
     * Extra files are only removed from the diff list; no complete list is kept for them. A failed
     * check leaves the head in place, so re-running the step fetches it again.
     */
    private void downloadExtraListSuccess() {
        boolean success = dealDownFile(mExtraFileData.getDiffFilePath());
        if (success) {
            mExtraFileData.removeItemFromDiffList();
            mLastDownSize = 0;
            doDownload();
        }
    }

    /**
     * Switches the step and runs it at once; the handlers chain steps through this call.
     */
    public void setDownloadStep(Constants.DownloadStep step) {
        mDownloadStep = step;
        doDownload();
    }

    /**
     * Re-runs the current step, as downloadFailure does for automatic retries. Library and
     * list-file steps show the resource progress dialog, and the others show a loading dialog.
     */
    public void setDownloadStep() {
        if (mDownloadStep == Constants.DownloadStep.EXTRA_FILES
                || mDownloadStep == Constants.DownloadStep.OFFICIAL_FILES
                || mDownloadStep == Constants.DownloadStep.NATIVE_SO){
            mMainActivity.showDownloadResourceDialog();
        } else {
            mMainActivity.showLoadingDialog("正在检查更新");
        }

        doDownload();
    }

    /**
     * Advances by the declaration order of DownloadStep, so it depends on that order, and calling
     * it on the last constant throws. The APK step gets its own dialog.
     */
    public void setDownloadNextStep() {
        mDownloadStep = Constants.DownloadStep.values()[mDownloadStep.ordinal() + 1];
        if (mDownloadStep == Constants.DownloadStep.APP) {
            mMainActivity.showDownloadAppDialog();
        } else {
            mMainActivity.showDownloadResourceDialog();
        }

        doDownload();
    }

    public Constants.DownloadStep getDownloadStep() {
        return mDownloadStep;
    }

    /**
     * Resets the extra file data, whose URL downloadUpdateInfoSuccess builds from the selected
     * server ID.
     */
    public void changeServerID() {
        if (null != mExtraFileData) {
            mExtraFileData.init();
        }
    }

    /**
     * Resolves the path against the canonical writable directory and accepts it only if the result
     * lies strictly below that directory. Comparing with a trailing separator stops a sibling such
     * as "/data/app2" from matching the base "/data/app". "../x" resolves outside and fails, and a
     * null path or an I/O error counts as outside.
     */
    private boolean isInsideWritablePath(String relativePath) {
        if (null == relativePath) {
            return false;
        }
        try {
            File base = new File(MainApplication.getInstance().getWritablePath()).getCanonicalFile();
            File target = new File(base, relativePath).getCanonicalFile();
            String basePath = base.getPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return target.getPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private boolean isValidUrl(String url) {
        return null != url && !url.isEmpty() && (url.startsWith("http://")|| url.startsWith("https://"));
    }
}
