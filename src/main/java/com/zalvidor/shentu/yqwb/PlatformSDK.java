/*
 * Keeps the last battery level and charging flag in static fields: the setters write them and the
 * getters read them back, and init does nothing with its activity.
 */
package com.zalvidor.shentu.yqwb;

import android.app.Activity;

/**
 * The game-side bridge: keeps the battery state that the game reads.
 */
public class PlatformSDK {
	/**
	 * Reads 0 until setBatteryLevel is first called.
	 */
	private static int sBatteryLevel = 0;
	private static boolean sBatteryIsCharging = false;

	public static void init(Activity activity) {
	}

	public static void setBatteryLevel(int level) {
		sBatteryLevel = level;
	}

	public static int getBatteryLevel() {
		return sBatteryLevel;
	}

	public static void setBatteryIsCharging(boolean isCharging) {
		sBatteryIsCharging = isCharging;
	}

	public static boolean getBatteryIsCharging() {
		return sBatteryIsCharging;
	}
}
