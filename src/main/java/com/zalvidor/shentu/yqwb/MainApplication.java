package com.zalvidor.shentu.yqwb;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;

/**
 * The launcher's Application: keeps the open activities so that the app can finish them all.
 */
public class MainApplication extends Application {
	private static MainApplication instance = null;

	private ArrayList<Activity> mActivityList = new ArrayList<Activity>();

	public static MainApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/**
	 * The app's files directory, where the game's resources, lists and library are kept.
	 */
	public String getWritablePath() {
		return getFilesDir().getAbsolutePath();
	}

	public void addActivity(Activity activity) {
		if (!mActivityList.contains(activity)) {
			mActivityList.add(activity);
		}
	}

	public void finishActivity(Activity activity) {
		mActivityList.remove(activity);
		activity.finish();
	}

	public void exitApp() {
		for (Activity activity : new ArrayList<Activity>(mActivityList)) {
			activity.finish();
		}
		mActivityList.clear();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
