/*
 * Shows APK download progress as a percentage label in a no-title dialog. onCreate inflates the
 * layout and resets the label to 0%. setProcess updates it as values arrive, and
 * setDialogWindowAttr sets the background and the scaled window size.
 */
package com.zalvidor.shentu.yqwb.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalvidor.shentu.yqwb.R;
import com.zalvidor.shentu.yqwb.util.DeviceUtil;

public class DownloadApkDialog extends BaseDialog {
	private TextView mTextProcess = null;

	public DownloadApkDialog(Context context) {
		super(context, R.style.DialogNoTitle);
		this.mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_download_apk, null);
		this.setContentView(layout);

		mTextProcess = this.findViewById(R.id.TextProcess);
		// Starts the label at 0% so it is not blank before the first progress value.
		mTextProcess.setText("0%");
	}

	public void setDialogWindowAttr() {
		getWindow().setBackgroundDrawable(getBitMap(R.drawable.launcher_1851400079));

		int width = (int) (1190.8 * DeviceUtil.getScaleWidth());
		int heigth = (int) (237.99999999999997 * DeviceUtil.getScaleHeight());
		getWindow().setLayout(width, heigth);
	}

	/**
	 * Zero and negative values both show "0%", and positive values are printed as-is with no upper
	 * cap, so 150 shows "150%". Calls made before onCreate are ignored because the label is still
	 * null.
	 */
	public void setProcess(int value) {
		if (null != mTextProcess) {
			if (value <= 0) {
				mTextProcess.setText("0%");
			}
			else {
				mTextProcess.setText(String.valueOf(value) + "%");
			}
		}
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
	}
}
