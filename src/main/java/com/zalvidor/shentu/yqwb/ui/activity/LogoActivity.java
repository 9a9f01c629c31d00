/*
 * Splash screen: shows the logo full screen, then after two seconds, on a timer thread, parses the
 * configuration, starts MainActivity with CLEAR_TOP and finishes itself through MainApplication's
 * activity list, where onCreate also registered it.
 */
package com.zalvidor.shentu.yqwb.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.zalvidor.shentu.yqwb.MainApplication;
import com.zalvidor.shentu.yqwb.R;
import com.zalvidor.shentu.yqwb.db.Config;
import com.zalvidor.shentu.yqwb.ui.PictureView;

import java.util.Timer;
import java.util.TimerTask;

public class LogoActivity extends Activity {

    private PictureView view;
    // timer
    private Timer timer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Log.d("cocos2dx", "create logo activity");

        MainApplication.getInstance().addActivity(this);

        view = new PictureView(this, R.drawable.logo);
        setContentView(view);

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The timer was scheduled to repeat every second, so cancelling it first makes
                // this task run only once; the current run still completes.
                timer.cancel();

                // parse config
                Config.getInstance().parseXml(LogoActivity.this);

                // These steps run on the timer thread, not the UI thread, and parseXml finishes
                // before MainActivity is started.
                Intent intent = new Intent(LogoActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent); 
                                
                MainApplication.getInstance().finishActivity(LogoActivity.this);
            }
        };
        // Daemon timer, so it does not keep the process alive.
        timer = new Timer(true);
        timer.schedule(task, 2000, 1000);
    }
    
    @Override
    protected void onDestroy() {
        // Leaving before the two seconds are up cancels the move to the main screen.
        timer.cancel();
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // no reaction on KEY DOWN
        return false;
    }
}
