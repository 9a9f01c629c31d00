/*
 * A no-title dialog that only displays the login layout. It has no views of its own to update;
 * setDialogWindowAttr gives its window a background bitmap and a size scaled to the device.
 */
package com.zalvidor.shentu.yqwb.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.zalvidor.shentu.yqwb.R;
import com.zalvidor.shentu.yqwb.util.DeviceUtil;

public class LoginDialog extends BaseDialog {
	
	public LoginDialog(Context context) {
		super(context, R.style.DialogNoTitle);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_login, null);
		this.setContentView(layout);
		
	}

	public void setDialogWindowAttr() {
		getWindow().setBackgroundDrawable(getBitMap(R.drawable.launcher_1850600016));
		
		// The same base size as the alert dialog: with a width factor of 2.0, 930.6 × 2.0 =
		// 1861.2, which truncates to 1861 pixels.
		int width = (int) (930.6 * DeviceUtil.getScaleWidth());
		int heigth = (int) (638 * DeviceUtil.getScaleHeight());
		getWindow().setLayout(width, heigth);
	}
	@Override
	public void dismiss() {
		super.dismiss();
	}

}
