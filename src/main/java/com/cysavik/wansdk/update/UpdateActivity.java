/*
 * Reads its settings from the launching Intent once in onCreate and looks its views up by name
 * through ResourceUtils. A tap on update disables the button and starts a background thread that
 * streams the response into update.apk. That thread posts progress to the UI thread for each
 * chunk, then hands the file to the installer on the UI thread. Any failure comes back as a toast
 * and a re-enabled button. In required mode both the back button and the back key are turned off.
 */
package com.cysavik.wansdk.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.view.Toaster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Shows the update note ("note" extra); the update button downloads the APK at the "url" extra
 * into the progress bar and starts the installer. With "absolute" = 1 the update is required: the
 * screen can't be left without it.
 */
public class UpdateActivity extends Activity implements View.OnClickListener {

    private boolean absolute;
    private String url;
    private Button updateButton;
    private ImageButton backButton;
    private ProgressBar downloadProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_update"));

        Intent intent = getIntent();
        // Only the value 1 makes the update required; a missing extra reads as 0, so the update is
        // optional.
        absolute = intent.getIntExtra("absolute", 0) == 1;
        url = intent.getStringExtra("url");

        TextView updateNotesTextView = ResourceUtils.findView(this, "updateNotesTextView");
        updateNotesTextView.setText(intent.getStringExtra("note"));
        downloadProgressBar = ResourceUtils.findView(this, "downloadProgressBar");
        updateButton = ResourceUtils.findView(this, "updateButton");
        updateButton.setOnClickListener(this);
        backButton = ResourceUtils.findView(this, "backButton");
        backButton.setOnClickListener(this);
        // Hidden in required mode, which with onBackPressed below leaves the update button as the
        // only way on.
        backButton.setVisibility(absolute ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Without calling super the back key does nothing, so the required update can't be
        // dismissed.
        if (!absolute) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == backButton.getId()) {
            finish();
        } else if (v.getId() == updateButton.getId()) {
            // Disabled so a second tap can't start a second download into the same file; it is
            // re-enabled only on failure.
            updateButton.setEnabled(false);
            download();
        }
    }

    private void download() {
        // Always the same file name, so each download overwrites the previous APK.
        final File apk = new File(getExternalFilesDir(null), "update.apk");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs off the main thread because execute blocks until the response arrives,
                    // and Android rejects network calls on the main thread.
                    Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
                    if (!response.isSuccessful()) {
                        // A non-success status reaches the catch below, whose message becomes the
                        // toast.
                        throw new Exception("下载失败：" + response.code());
                    }
                    // contentLength is -1 when the server sends no length; progress then stays 0
                    // until the final 100.
                    long total = response.body().contentLength();
                    try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(apk)) {
                        byte[] buffer = new byte[8192];
                        long sum = 0;
                        int count;
                        while ((count = in.read(buffer)) > 0) {
                            out.write(buffer, 0, count);
                            sum += count;
                            // Worked case: total 4,000,000 bytes and sum 1,000,000 give 1,000,000
                            // * 100 / 4,000,000 = 25; the product is computed in long.
                            final int progress = total > 0 ? (int) (sum * 100 / total) : 0;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    downloadProgressBar.setProgress(progress);
                                }
                            });
                        }
                    }
                    // Posted only after the try block has closed the streams, so the installer
                    // gets the complete file.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadProgressBar.setProgress(100);
                            install(apk);
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toaster.show(UpdateActivity.this, e.getMessage());
                            updateButton.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }

    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the installer run as its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The archive MIME type makes the system pick the package installer for this file.
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        startActivity(intent);
    }
}
