/*
 * Reads and writes the launcher's values in the private preferences file named launcher, with one
 * key per value. The singleton caches neither a context nor any value, so every call reopens the
 * preferences through the Context it is given. Each setter commits before returning, so a read
 * straight after a set sees the new value.
 */
package com.zalvidor.shentu.yqwb.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The launcher's preferences: the game library's version and name, the test library's, and
 * whether the bundled res.zip and downres.zip were unpacked.
 */
public class SharedPreference {
	private static SharedPreference instance = null;

	private static final String NAME = "launcher";
	private static final String SO_VERSION = "soVersion";
	private static final String SO_NAME = "soName";
	private static final String TEST_SO_VERSION = "testSoVersion";
	private static final String TEST_SO_NAME = "testSoName";
	private static final String RES_UNZIP = "resUnzip";
	private static final String DOWNRES_UNZIP = "downresUnzip";

	private SharedPreference() {
	}

	public static SharedPreference getInstance() {
		if (instance == null) {
			instance = new SharedPreference();
		}
		return instance;
	}

	private SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	private void put(Context context, String key, String value) {
		// commit() writes before returning, and its success result is not passed back to callers.
		prefs(context).edit().putString(key, value).commit();
	}

	/** null until a version is stored. */
	public String getSoVersion(Context context) {
		return prefs(context).getString(SO_VERSION, null);
	}

	public void setSoVersion(Context context, String version) {
		put(context, SO_VERSION, version);
	}

	/** "0" until a name is stored. */
	public String getSoName(Context context) {
		return prefs(context).getString(SO_NAME, "0");
	}

	public void setSoName(Context context, String name) {
		put(context, SO_NAME, name);
	}

	/**
	 * Like getSoVersion, this reads null until a test version is stored.
	 */
	public String getTestSoVersion(Context context) {
		return prefs(context).getString(TEST_SO_VERSION, null);
	}

	public void setTestSoVersion(Context context, String version) {
		put(context, TEST_SO_VERSION, version);
	}

	public void setTestSoName(Context context, String name) {
		put(context, TEST_SO_NAME, name);
	}

	public boolean isResUnzip(Context context) {
		// Both unzip flags read false until their setters store true, so a fresh install reports
		// neither zip as unpacked.
		return prefs(context).getBoolean(RES_UNZIP, false);
	}

	public void setResIsUnzip(Context context, boolean unzip) {
		prefs(context).edit().putBoolean(RES_UNZIP, unzip).commit();
	}

	public boolean isDownresUnzip(Context context) {
		return prefs(context).getBoolean(DOWNRES_UNZIP, false);
	}

	public void setDownresIsUnzip(Context context, boolean unzip) {
		prefs(context).edit().putBoolean(DOWNRES_UNZIP, unzip).commit();
	}
}
