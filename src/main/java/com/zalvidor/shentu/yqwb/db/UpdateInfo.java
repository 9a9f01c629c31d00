/*
 * Reads the game resource update settings from an XML file of data elements, each carrying name
 * and value attributes, into fields exposed by getters. Only the recognised names are stored and
 * other names or tags are ignored. Parsing happens once per process; after a successful read,
 * later parseXML calls do nothing even if the path differs. Until then the getters return empty
 * strings and false.
 */
package com.zalvidor.shentu.yqwb.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 游戏资源版本信息管理
 */
public class UpdateInfo {
    /**
     * Value of m_VerFileMd5; "" until parsed or if the file does not set it.
     */
    private String mMD5 = "";
    private String mPatchDirUrl = "";
    private String mFullResUrl = "";
    private String mMainMd5Dir = "";
    private static UpdateInfo single = null;
    /**
     * Only an exact "true" value sets this; any other value leaves it unchanged, so it stays false
     * unless the file says "true".
     */
    private boolean mUpdateResByMpk = false;
    /**
     * Set after a full read; a failed read leaves it false so a later call tries again.
     */
    private boolean mIsParsedXml = false;
    private String mAPKFileData2Md5 = "";
    private String mAPKFileData3Md5 = "";

    private UpdateInfo() {

    }

    /**
     * UpdateInfo 单例类
     *
     * @return
     */
    public static UpdateInfo getInstance() {
        if (single == null) {
            single = new UpdateInfo();
        }
        return single;
    }

    public String getMD5() {
        return mMD5;
    }

    public String getPatchDirUrl() {
        return mPatchDirUrl;
    }


    public String getFullResUrl() {
        return mFullResUrl;
    }

    public String getMainMd5Dir() {
        return mMainMd5Dir;
    }

    public boolean isUpdateResByMpk() {
        return mUpdateResByMpk;
    }

    public String getAPKFileData2MD5() {
        return mAPKFileData2Md5;
    }

    public String getAPKFileData3MD5() {
        return mAPKFileData3Md5;
    }

    /**
     * 会走资源的XML
     *
     * @param path
     */
    public void parseXML(String path) {
        // Once set, the path argument is ignored, so a different file cannot be loaded into this
        // instance.
        if (!mIsParsedXml) {
            File file = new File(path);
            try (InputStream inputStream = new FileInputStream(file)) {
                XmlPullParserFactory xmlFactory;
                xmlFactory = XmlPullParserFactory.newInstance();
                xmlFactory.setNamespaceAware(true);
                XmlPullParser pullParser = xmlFactory.newPullParser();
                pullParser.setInput(inputStream, "UTF-8");
                int event = pullParser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            String tagName = pullParser.getName();
                            // Only data elements matter; every other start tag, including the
                            // root, passes through.
                            if (tagName.equals("data")) {
                                String keyName = pullParser.getAttributeValue(null, "name");
                                String keyValue = pullParser.getAttributeValue(null, "value");

                                // Each data element needs a name attribute: without one keyName is
                                // null, and the NullPointerException is not one of the caught
                                // exceptions, so it leaves the method.
                                if (keyName.equals("m_VerFileMd5")) {
                                    mMD5 = keyValue;

                                } else if (keyName.equals("m_strPatchDirUrl")) {
                                    mPatchDirUrl = keyValue;

                                } else if (keyName.equals("m_strFullResDir")) {
                                    mFullResUrl = keyValue;

                                } else if (keyName.equals("m_strMainMD5Dir")) {
                                    mMainMd5Dir = keyValue;
                                } else if (keyName.equals("m_APKFileData2MD5")){
                                    //第二个apk包的md5
                                    mAPKFileData2Md5 = keyValue;
                                 }else if (keyName.equals("m_APKFileData3MD5")){
                                    //第三个apk包的md5
                                    mAPKFileData3Md5 = keyValue;
                                } else if (keyName.equals("m_bUpdateResByMPK")) {
                                    // A later "false" entry does not clear a flag already set by
                                    // an earlier "true".
                                    if (keyValue.equals("true"))
                                        mUpdateResByMpk = true;
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                    }
                    event = pullParser.next();
                }
                mIsParsedXml = true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
        }
    }
}
