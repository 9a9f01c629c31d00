/*
 * A no-title dialog that shows the check layout. setDialogWindowAttr gives its window a background
 * bitmap and a size scaled by DeviceUtil's width and height factors.
 */
package com.zalvidor.shentu.yqwb.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.zalvidor.shentu.yqwb.R;
import com.zalvidor.shentu.yqwb.util.DeviceUtil;

public class CheckDialog extends BaseDialog {
	public CheckDialog(Context context) {
		super(context, R.style.DialogNoTitle);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_check, null);
		this.setContentView(layout);
	}

	public void setDialogWindowAttr() {
		getWindow().setBackgroundDrawable(getBitMap(R.drawable.launcher_1851400001));
	
		// Base sizes times the device scale factors, truncated toward zero. For example, a width
		// factor of 0.5 gives 1137.4 × 0.5 = 568.7, which becomes 568 pixels.
		int width = (int)(1137.4 * DeviceUtil.getScaleWidth());
		int heigth = (int) (957 * DeviceUtil.getScaleHeight());
		getWindow().setLayout(width, heigth);
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}
}
