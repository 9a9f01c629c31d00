/*
 * Tracks version metadata for a test build of the native library, in the same way as SoInfo but
 * stored under a testSo directory. parseXML fills the version, name, base URL and per-CPU size and
 * MD5 tables once; failures are only logged and leave the parsed flag clear, so the next call
 * reads the file again. getUrl builds the full download address from the parsed base URL.
 * DataManager.isUpgradeTestSo uses the size, MD5 and version from here to decide whether the
 * installed test library is current.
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

public class TestSoInfo {
    private int version = 0;
    private String name = "";
    private String url = "";
    /**
     * Set only after a full parse without exceptions; until then every parseXML call reads the
     * file again.
     */
    private boolean isParsedXml = false;
    private static TestSoInfo instance = null;
    private String path = "";
    private String versionPath = "";             //so版本 文件路径
    private String cpuType = "armeabi-v7a";
    /**
     * Has slashes at both ends, so getSoPath can append the CPU type and getVersionPath the file
     * name directly.
     */
    private String dir = "/testSo/";

    /**
     * Both tables are keyed by the element name found after the info tag; the values are the raw
     * attribute strings and may be null.
     */
    private Map<String, String> sizeMap = new HashMap<>();
    private Map<String, String> md5Map = new HashMap<>();

    private TestSoInfo() {

    }

    public static TestSoInfo getInstance() {
        if (instance == null) {
            instance = new TestSoInfo();
        }
        return instance;
    }

    /**
     * Unlike SoInfo, there is no fallback here; the field keeps its initial value because nothing
     * shown changes it.
     */
    public String getCpuType() {
        return cpuType;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Example: with soUrl "base/" this returns "base/armeabi-v7a/" plus Constants.NATIVE_SO_NAME;
     * before a parse the prefix is empty.
     */
    public String getUrl() {
        return url + getCpuType() + "/" + Constants.NATIVE_SO_NAME;
    }

    public String getSoPath() {
        if (path.equals("")) {
            // this.dir is needed because the local variable dir hides the field.
            String dir = MainApplication.getInstance().getWritablePath() + this.dir + getCpuType();
            FileUtil.createDir(dir);
            path = dir + "/" + Constants.NATIVE_SO_NAME;
        }
        return path;
    }

    public String getVersionPath() {
        if (versionPath.equals("")) {
            String dir = MainApplication.getInstance().getWritablePath() + this.dir;
            FileUtil.createDir(dir);
            versionPath = dir + "SoVerion.xml";
        }
        return versionPath;
    }

    /**
     * Returns 0 for an unknown CPU type; a stored null or non-numeric size throws
     * NumberFormatException. isUpgradeTestSo compares the result with the file length.
     */
    public int getSize(String cpuType) {
        return sizeMap.containsKey(cpuType) ? Integer.parseInt(sizeMap.get(cpuType)) : 0;
    }

    public int getSize() {
        return getSize(getCpuType());
    }

    public String getMD5(String cpuType) {
        return md5Map.containsKey(cpuType) ? md5Map.get(cpuType) : "";
    }

    public String getMD5() {
        return getMD5(getCpuType());
    }

    /**
     * Returns nothing, so callers cannot tell a failed parse from a successful one; they can only
     * check whether the getters still hold their defaults.
     */
    public void parseXML(File file) {
        if (!isParsedXml) {
            try (InputStream inputStream = new FileInputStream(file)) {
                XmlPullParserFactory xmlFactory;
                xmlFactory = XmlPullParserFactory.newInstance();
                xmlFactory.setNamespaceAware(true);
                XmlPullParser pullParser = xmlFactory.newPullParser();
                pullParser.setInput(inputStream, "UTF-8");
                int event = pullParser.getEventType();
                // After the info tag, every later unrecognised start tag is taken as a per-CPU
                // entry until the document ends.
                boolean isSize = false;
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            String name = pullParser.getName();
                            if (name.equals("soVerCode")) {
                                // A non-numeric soVerCode fails the parse (see the catches below).
                                version = Integer.parseInt(pullParser.nextText());
                            } else if (name.equals("soVerName")) {
                                // this.name is needed because the local variable name holds the
                                // tag name.
                                this.name = pullParser.nextText();
                            } else if (name.equals("soUrl")) {
                                url = pullParser.nextText();
                            } else if (name.equals("info")) {
                                isSize = true;
                            } else if (isSize) {
                                String md5 = pullParser.getAttributeValue(null, "md5");
                                String size = pullParser.getAttributeValue(null, "size");
                                sizeMap.put(name, size);
                                md5Map.put(name, md5);
                                Tools.log(name + " = " + md5 + "   " + size);
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                    }
                    event = pullParser.next();
                }
                // Skipped on any exception, so a broken or missing file is read again on the next
                // call.
                isParsedXml = true;
            } catch (XmlPullParserException e) {
                Tools.printExceptionInfo(e);
            } catch (IOException | NumberFormatException e) {
                Tools.printExceptionInfo(e);
            }
        }
    }
}
