package com.zalvidor.shentu.yqwb.ui.activity;

import android.app.Activity;

/**
 * The launcher's activities; the manifest's theme gives them a full screen without a title bar.
 */
public class BaseActivity extends Activity {
}
