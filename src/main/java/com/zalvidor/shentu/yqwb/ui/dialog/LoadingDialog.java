/*
 * A no-title progress dialog with a single explanatory text line. onCreate inflates the layout and
 * keeps the text view, setExplain changes its message, and setDialogWindowAttr applies the
 * background and a window size scaled to the device.
 */
package com.zalvidor.shentu.yqwb.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalvidor.shentu.yqwb.R;
import com.zalvidor.shentu.yqwb.util.DeviceUtil;

public class LoadingDialog extends BaseDialog {
	private TextView mTextExplain = null;

	public LoadingDialog(Context context) {
		super(context, R.style.DialogNoTitle);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_progress, null);
		this.setContentView(layout);

		mTextExplain = this.findViewById(R.id.TextExplain);
	}

	public void setDialogWindowAttr() {
		getWindow().setBackgroundDrawable(getBitMap(R.drawable.launcher_1851400078));
	
		// 827.2 and 574.2 are multiplied by the device scale factors and truncated; with factors
		// of 1.0 the window is 827 × 574.
		int width = (int) (827.2 * DeviceUtil.getScaleWidth());
		int heigth = (int) (574.2 * DeviceUtil.getScaleHeight());
		getWindow().setLayout(width, heigth);
	}

	public void setExplain(String strValue)
	{
		// Calls made before onCreate binds the view do nothing, so the message must be set after
		// the dialog is created.
		if(mTextExplain != null)
		{
			mTextExplain.setText(strValue);
		}		
	}
	@Override
	public void dismiss() {
		super.dismiss();
	}
}
