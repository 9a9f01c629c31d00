/*
 * Holds the version metadata for the native library, read once from an XML file and then served
 * through getters. parseXML fills the version, name, download and test URLs, and per-CPU MD5 and
 * size tables. The path getters build their paths under the app's writable directory on first
 * call, creating the directory, and cache them. getSize and getMD5 look up the current CPU type,
 * which defaults to armeabi-v7a. DataManager.isUpgradeSo compares the parsed version and MD5 with
 * the installed library to decide whether to download.
 */
package com.zalvidor.shentu.yqwb.db;

import com.zalvidor.shentu.yqwb.MainApplication;
import com.zalvidor.shentu.yqwb.constants.Constants;
import com.zalvidor.shentu.yqwb.util.FileUtil;
import com.zalvidor.shentu.yqwb.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * so的版本信息管理
 */
public class SoInfo {

    /**
     * Value of soVerCode; stays 0 until a parse reads it, so an unparsed instance reports version
     * 0.
     */
    private int mVersion = 0;
    private String mName = "";
    private String mUrl = "";
    /**
     * Set only after the whole document is read without an exception; while true, parseXML skips
     * reading and returns true.
     */
    private boolean mIsParsedXml = false;
    private static SoInfo instance = null;
    /**
     * Cached result of getSoPath; the empty string means it has not been computed yet.
     */
    private String mPath = "";
    private String mVersionPath = "";             //so版本 文件路径
    private String mCpuType = "armeabi-v7a";
    private String testSoUrl = "";
    /**
     * Keyed by element name inside the info section, e.g. an element named armeabi-v7a with md5
     * and size attributes; a missing attribute is stored as null.
     */
    private Map<String, String> mMD5Map = new HashMap<>();
    private Map<String, String> mSizeMap = new HashMap<>();

    private SoInfo() {
    }

    public static SoInfo getInstance() {
        if (instance == null) {
            instance = new SoInfo();
        }
        return instance;
    }

    /**
     * Restores the default if the field was cleared, so callers never get an empty CPU type.
     */
    public String getCpuType() {
        if (mCpuType == null || mCpuType.isEmpty()) {
            mCpuType = "armeabi-v7a";
        }

        return mCpuType;
    }

    public String getName() {
        return mName;
    }

    public int getVersion() {
        return mVersion;
    }

    // 始终使用默认的so下载地址
    public String getUrl() {
        mUrl = "";
        if (mUrl == null || mUrl.isEmpty()) {
            mUrl = "https://download.example/so/";
        }
        return mUrl;
    }

    /**
     * The first call creates writable/so/<cpu> and caches the full file path; later calls return
     * the cache without checking that the directory still exists.
     */
    public String getSoPath() {
        if (mPath.equals("")) {
            String dir = MainApplication.getInstance().getWritablePath() + "/so/" + getCpuType();
            FileUtil.createDir(dir);
            mPath = dir + "/" + Constants.NATIVE_SO_NAME;
        }
        return mPath;
    }

    /**
     * The version file sits in the shared so directory, not in a per-CPU subdirectory like the
     * library itself.
     */
    public String getVersionPath() {
        if (mVersionPath.equals("")) {
            String dir = MainApplication.getInstance().getWritablePath() + "/so/";
            FileUtil.createDir(dir);
            mVersionPath = dir + "SoVerion.xml";
        }
        return mVersionPath;
    }

    /**
     * Sizes are stored as text and parsed on every call; an unknown CPU type gives 0, while a
     * stored null or non-numeric size throws NumberFormatException.
     */
    public int getSize(String cpuType) {
        return mSizeMap.containsKey(cpuType) ? Integer.parseInt(mSizeMap.get(cpuType)) : 0;
    }

    public int getSize() {
        return getSize(getCpuType());
    }

    /**
     * An unknown CPU type gives ""; a known type whose element had no md5 attribute gives null.
     */
    public String getMD5(String cpuType) {
        return mMD5Map.containsKey(cpuType) ? mMD5Map.get(cpuType) : "";
    }

    public String getMD5() {
        return getMD5(getCpuType());
    }

    public String getTestSoUrl() {
        return testSoUrl;
    }

    //解析so的版本
    public boolean parseXML(File file) {
        // Also true when the file was already parsed and nothing is read again.
        boolean result = true;
        if (!mIsParsedXml) {
            try (InputStream inputStream = new FileInputStream(file)) {
                XmlPullParserFactory xmlFactory;
                xmlFactory = XmlPullParserFactory.newInstance();
                // With namespaces on, attributes are read with a null namespace, which matches
                // unprefixed attributes.
                xmlFactory.setNamespaceAware(true);
                XmlPullParser pullParser = xmlFactory.newPullParser();
                pullParser.setInput(inputStream, "UTF-8");
                int event = pullParser.getEventType();
                // Becomes true at the info start tag and is never reset, so every unrecognised
                // start tag after it, even outside info, is stored as a CPU entry.
                boolean isSize = false;
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            String name = pullParser.getName();
                            // nextText moves the parser to the matching end tag, so the loop's
                            // next() continues after the element.
                            if (name.equals("soVerCode")) {
                                // A non-numeric soVerCode fails the parse (see the catches below).
                                mVersion = Integer.parseInt(pullParser.nextText());
                            } else if (name.equals("soVerName")) {
                                mName = pullParser.nextText();
                                Tools.log("mName = " + mName);
                            } else if (name.equals("soUrl")) {
                                mUrl = pullParser.nextText();
                            } else if (name.equals("testUrl")) {
                                testSoUrl = pullParser.nextText();
                            } else if (name.equals("info")) {
                                isSize = true;
                            } else if (isSize) {
                                String md5 = pullParser.getAttributeValue(null, "md5");
                                String size = pullParser.getAttributeValue(null, "size");
                                mSizeMap.put(name, size);
                                mMD5Map.put(name, md5);
                                Tools.log(name + " = " + md5 + "   " + size);
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                    }
                    event = pullParser.next();
                }
                // Not reached on any exception, so a failed parse can be retried, though fields
                // set before the failure keep their new values.
                mIsParsedXml = true;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                result = false;
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }
}
