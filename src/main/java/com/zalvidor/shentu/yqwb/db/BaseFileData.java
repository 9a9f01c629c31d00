/*
 * Compares a local and a server file manifest and tracks which files still have to be downloaded.
 * Each manifest line is path,size,md5,status, and readFile turns those lines into FileDetailInfo
 * entries. getDiffFileList or getFileList build the list of server entries to fetch and move
 * excluded resource entries into notDownlist. Subclasses keep that result in mDiffFileList and
 * consume it from the head through getInfoFromDiffList and removeItemFromDiffList. Finished
 * entries are gathered with addInfoToCompleteList and written back by saveComplteDownFile, and
 * GlobalStatus.sResourceType decides which entries are excluded.
 */
package com.zalvidor.shentu.yqwb.db;

import com.zalvidor.shentu.yqwb.constants.GlobalStatus;
import com.zalvidor.shentu.yqwb.model.FileDetailInfo;
import com.zalvidor.shentu.yqwb.util.Tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public abstract class BaseFileData {
    /**
     * Pending downloads, head first; null until a subclass assigns it, and every reader here
     * treats null like an empty list.
     */
    protected ArrayList<FileDetailInfo> mDiffFileList = null;
    /**
     * Excluded resource and map entries that are not downloaded, gathered by getDiffFileList and
     * getFileList; it grows across calls here, and getFileList resets the md5 of everything in it
     * to "0".
     */
    ArrayList<FileDetailInfo> notDownlist = new ArrayList<FileDetailInfo>();
    /**
     * Entries finished since the last save; saveComplteDownFile merges them into the written
     * manifest and then clears this list.
     */
    protected ArrayList<FileDetailInfo> completeDownlist = new ArrayList<FileDetailInfo>();
    /**
     * Manifest path relative to the app's writable directory, set by subclasses.
     */
    protected String mPath = "";
    protected String mURL = "";

    public String getPath() {
        return mPath;
    }

    public abstract String getFileDataURL();

    public abstract String getDiffFileURL();

    public abstract void calcDiffFileList(File serverFile);

    /**
     * The default writes nothing and reports false.
     */
    public boolean saveNotDownFile(File localfile, File saveFile) {
        return false;
    }

    public void setURL(String url) {
        mURL = url;
    }

    /**
     * Trimmed md5 of the head entry, or an empty string when nothing is pending.
     */
    public String getDiffFileMD5() {
        if (mDiffFileList == null || mDiffFileList.size() == 0) {
            return "";
        }

        return mDiffFileList.get(0).getMd5().trim();
    }

    public boolean removeItemFromDiffList() {
        if (mDiffFileList != null && mDiffFileList.size() > 0) {
            mDiffFileList.remove(0);
            return true;
        } else {
            return false;
        }
    }

    public boolean isDiffListIsEmpty() {
        if (mDiffFileList == null || mDiffFileList.size() <= 0) {
            return true;
        } else {
            return false;
        }
    }

    public void addInfoToCompleteList(FileDetailInfo info) {
        completeDownlist.add(info);
    }

    public void clearCompleteList() {
        completeDownlist.clear();
    }

    public FileDetailInfo getInfoFromDiffList() {
        if (mDiffFileList != null && mDiffFileList.size() > 0) {
            return mDiffFileList.get(0);
        } else {
            return null;
        }
    }

    /**
     * Reads the local manifest, overlays the completed entries by exact path match and writes the
     * merged list to serverFile. A completed entry whose path is not in the local manifest is not
     * written. Returns false only when nothing was completed; a write failure is printed but still
     * returns true, and the complete list is cleared.
     */
    public boolean saveComplteDownFile(File localFile, File serverFile) {
        if (completeDownlist == null || completeDownlist.size() == 0) {
            return false;
        }
        ArrayList<FileDetailInfo> oldFileDetailInfoList = readFile(localFile);

        // Without a usable server file, every local entry is reset to md5 "0", size 0 and status 0
        // before the overlay, so only completed entries keep real values; readFile later skips the
        // reset ones because their size is 0.
        if (serverFile.exists() == false || serverFile.length() == 0) {
            for (int j = 0; j < oldFileDetailInfoList.size(); j++) {
                FileDetailInfo oldFileDetailInfo = oldFileDetailInfoList.get(j);
                oldFileDetailInfo.setMd5("0");
                oldFileDetailInfo.setSize(0);
                oldFileDetailInfo.setStatus(0);
            }
        }

        for (int i = 0; i < completeDownlist.size(); i++) {
            FileDetailInfo newFileDetailInfo = completeDownlist.get(i);

            for (int j = 0; j < oldFileDetailInfoList.size(); j++) {
                FileDetailInfo oldFileDetailInfo = oldFileDetailInfoList.get(j);

                if (oldFileDetailInfo.getPath().equals(newFileDetailInfo.getPath())) {
                    oldFileDetailInfo.setMd5(newFileDetailInfo.getMd5());
                    oldFileDetailInfo.setSize(newFileDetailInfo.getSize());
                    oldFileDetailInfo.setStatus(newFileDetailInfo.getStatus());
                    break;
                }
            }
        }

        try {
            FileWriter fw = new FileWriter(serverFile);
            BufferedWriter bw = new BufferedWriter(fw);
            for (int i = 0; i < oldFileDetailInfoList.size(); i++) {
                FileDetailInfo fileDetailInfo = oldFileDetailInfoList.get(i);

                // Each line uses the comma layout that readFile parses and ends in CRLF, e.g.
                // "/a/b.png,1024,abc,1".
                String newLine = fileDetailInfo.getPath() + ","
                        + fileDetailInfo.getSize() + "," + fileDetailInfo.getMd5() + "," + fileDetailInfo.getStatus() + "\r\n";

                bw.write(newLine);
                bw.flush();
            }

            fw.close();
            bw.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        completeDownlist.clear();

        return true;
    }

    /**
     * Total bytes still to download, summing the sizes of non-null pending entries; 0 when the
     * list is null or empty.
     */
    public long calcDownSumSize() {
        long downFilesSize = 0;

        if (mDiffFileList != null) {
            Tools.log("mDiffFileList size = " + mDiffFileList.size());

            if (mDiffFileList.size() > 0) {

                for (int i = 0; i < mDiffFileList.size(); i++) {

                    if (mDiffFileList.get(i) == null) {
                        continue;
                    }

                    downFilesSize += mDiffFileList.get(i).getSize();
                }
            }
        }

        return downFilesSize;
    }

    /**
     * Returns an empty list when the file is missing or unreadable. A line needs at least four
     * comma fields. Lines are skipped when their size is 0, when their size or status is not an
     * integer, or when their path has a '..' segment.
     */
    public ArrayList<FileDetailInfo> readFile(File file) {
        ArrayList<FileDetailInfo> fileDetailInfoList = new ArrayList<FileDetailInfo>();

        if (file.exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;
                while ((line = br.readLine()) != null) {
                    // an empty line ends the list
                    if (line.equals("")) {
                        break;
                    }
                    String[] fileContent = line.split(",");

                    if (fileContent.length > 3) {
                        try {
                            int num = Integer.parseInt(fileContent[1].trim());
                            if (num != 0) {
                                FileDetailInfo fileDetailInfo = new FileDetailInfo();

                                // Backslashes become slashes before the check, so dir\..\x is
                                // caught as well as dir/../x.
                                String t = fileContent[0].replace("\\", "/");
                                if (!staysBelowBase(t.trim())) {
                                    continue;
                                }
                                fileDetailInfo.setPath(t.trim());
                                fileDetailInfo.setSize(num);
                                fileDetailInfo.setMd5(fileContent[2].trim());
                                fileDetailInfo.setStatus(Integer.parseInt(fileContent[3].trim()));
                                fileDetailInfoList.add(fileDetailInfo);
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                    }
                }

                br.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return fileDetailInfoList;
    }

    /**
     * Rejects a path when any segment is exactly ".." after trimming: "a/../b" fails, while
     * "a/..b" passes.
     */
    private static boolean staysBelowBase(String path) {
        for (String part : path.split("/")) {
            if (part.trim().equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the server entries that must be downloaded. With no local manifest, this is
     * getFileList's result, or null when the server file is missing too. Otherwise an entry is
     * dropped when the local manifest has the same path and md5, and excluded resource and map
     * entries and zero-size entries are dropped too.
     */
    public ArrayList<FileDetailInfo> getDiffFileList(File localFile, File serverFile) {
        ArrayList<FileDetailInfo> diffFileInfoList = null;

        if (localFile.exists() == false) {
            if (serverFile.exists() == true) {
                diffFileInfoList = getFileList(serverFile);
            }
        } else {
            ArrayList<FileDetailInfo> localFileList = readFile(localFile);
            diffFileInfoList = readFile(serverFile);

            ArrayList<FileDetailInfo> deList = new ArrayList<FileDetailInfo>();

            // A path containing removesid or map anywhere is excluded. With sResourceType
            // "resource2" these are "resource3" and "map60.zip"; otherwise they are "resource2"
            // and "map.zip".
            String removesid = "resource2";
            String map="map.zip";

            if ( GlobalStatus.sResourceType.equals("resource2")) {
                removesid = "resource3";
                map="map60.zip";
            }

            // 首先确定所有能改变md5值的文件
            for (int i = 0; i < localFileList.size(); i++) {
                FileDetailInfo file1 = localFileList.get(i);

                for (int j = 0; j < diffFileInfoList.size(); j++) {
                    FileDetailInfo file2 = diffFileInfoList.get(j);

                    // An excluded entry that also exists locally is removed from the list whatever
                    // its md5; when the md5 differs, the local entry goes to notDownlist.
                    if (file2.getPath().indexOf(removesid) != -1) {
                        if (file1.getPath().equals(file2.getPath())) {

                            if (file1.getMd5().trim().equals (file2.getMd5().trim()) == false) {
                                Tools.log("getDiffFileList dont down = " + file2.getPath());
                                notDownlist.add(file1);
                            }
                            deList.add(file2);
                            break;
                        }
                    } else if (file2.getPath().indexOf(map) != -1) {
                        if (file1.getPath().equals(file2.getPath())) {

                            if (file1.getMd5().trim().equals (file2.getMd5().trim()) == false) {
                                Tools.log("getDiffFileList dont down = " + file2.getPath());
                                notDownlist.add(file1);
                            }
                            deList.add(file2);
                            break;
                        }
                    } else {

                        // For an ordinary entry, the first path match decides: an equal md5
                        // removes it, and a different md5 keeps it for download.
                        if (file1.getPath().equals(file2.getPath())) {
                            if (file1.getMd5().trim().equals(file2.getMd5().trim())) {
                                deList.add(file2);
                            }
                            break;
                        }
                    }
                }
            }

            diffFileInfoList.removeAll(deList);
            deList.clear();

            // 对于那些文件大小为未0的需要移动
            for (int i = 0; i < diffFileInfoList.size(); i++) {
                FileDetailInfo file2 = diffFileInfoList.get(i);

                // Excluded entries that the local list lacks are dropped as getFileList drops them.
                if (file2.getPath().indexOf(removesid) != -1 || file2.getPath().indexOf(map) != -1) {
                    file2.setMd5("0");
                    notDownlist.add(file2);
                    deList.add(file2);
                    continue;
                }

                if (diffFileInfoList.get(i).getSize() == 0) {
                    deList.add(diffFileInfoList.get(i));
                }
            }

            diffFileInfoList.removeAll(deList);
            deList.clear();

            localFileList.clear();
        }

        return diffFileInfoList;
    }

    /**
     * First-run list: every server entry except zero-size entries and excluded resource and map
     * entries, which move to notDownlist. Returns null when the server file is missing.
     */
    public ArrayList<FileDetailInfo> getFileList(File sServerFile) {
        ArrayList<FileDetailInfo> fileDetailInfoList = null;
        if (sServerFile.exists() == false) {
            // 没有服务器文件列表，返回null
        } else {
            fileDetailInfoList = readFile(sServerFile);

            String removesid = "resource2";
            String map="map.zip";
            if ( GlobalStatus.sResourceType.equals("resource2")) {
                removesid = "resource3";
                map="map60.zip";
            }
            Tools.log("map = " + map);

            ArrayList<FileDetailInfo> deList = new ArrayList<FileDetailInfo>();
            for (int i = 0; i < fileDetailInfoList.size(); i++) {
                if (fileDetailInfoList.get(i).getPath().indexOf(removesid) != -1) {
                    Tools.log("dont down = " + fileDetailInfoList.get(i).getPath());
                    notDownlist.add(fileDetailInfoList.get(i));
                    deList.add(fileDetailInfoList.get(i));
                }
                else if (fileDetailInfoList.get(i).getPath().indexOf(map) != -1)
                {
                    Tools.log("dont down = " + fileDetailInfoList.get(i).getPath());
                    notDownlist.add(fileDetailInfoList.get(i));
                    deList.add(fileDetailInfoList.get(i));
                }
                else if (fileDetailInfoList.get(i).getSize() == 0) {
                    deList.add(fileDetailInfoList.get(i));
                }
            }

            // 将不下载的文件的md5值设为"0"
            for (int i = 0; i < notDownlist.size(); i++) {
                // This covers every entry in notDownlist, including ones added by earlier calls.
                notDownlist.get(i).setMd5("0");
            }

            fileDetailInfoList.removeAll(deList);
        }

        return fileDetailInfoList;
    }
}
