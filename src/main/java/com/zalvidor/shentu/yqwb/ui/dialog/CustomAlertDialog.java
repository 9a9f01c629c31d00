/*
 * A two-button alert whose answers are routed to the DialogManager singleton. The caller sets the
 * message, optionally relabels the buttons and tags the dialog with an AlertDialogType. A click on
 * OK or Cancel hides the dialog and passes that tag to the manager, which is how one dialog
 * instance can serve different prompts. The views exist only after onCreate, so the setters depend
 * on the dialog having been created.
 */
package com.zalvidor.shentu.yqwb.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvidor.shentu.yqwb.R;
import com.zalvidor.shentu.yqwb.constants.Constants;
import com.zalvidor.shentu.yqwb.manager.DialogManager;
import com.zalvidor.shentu.yqwb.util.DeviceUtil;

public class CustomAlertDialog extends BaseDialog implements View.OnClickListener{
	private TextView mTextContent = null;
	/**
	 * Passed back to DialogManager on every click; it stays NULL unless setAlertType is called
	 * before the user answers.
	 */
	private Constants.AlertDialogType mAlertType = Constants.AlertDialogType.NULL;
	public CustomAlertDialog(Context context) {
		super(context, R.style.DialogNoTitle);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_custom_alert, null);
		this.setContentView(layout);

		mTextContent = this.findViewById(R.id.TextContent);

		Button BtnCancel = this.findViewById(R.id.BtnCancel);
		BtnCancel.setOnClickListener(this);

		Button BtnOk = this.findViewById(R.id.BtnOk);
		BtnOk.setOnClickListener(this);
	}

	public void setDialogWindowAttr() {
		getWindow().setBackgroundDrawable(getBitMap(R.drawable.launcher_1851400001));
		
		// Width and height scale independently; a factor of 1.0 for both gives a 930 × 638 window.
		int width = (int) (930.6 * DeviceUtil.getScaleWidth());
		int heigth = (int) (638 * DeviceUtil.getScaleHeight());
		getWindow().setLayout(width, heigth);
	}
	
	public void setContent(String strValue) {
		// Before onCreate, the text view is still null and the message is silently dropped.
		if( null != mTextContent) {
			mTextContent.setText(strValue);
		}		
	}
	
	/**
	 * Looks the buttons up on every call rather than caching them, so the content view must
	 * already be set by onCreate.
	 */
	public void setOkAndCancelBtnText(String okStr, String cancelStr)
	{
		Button btnOk = this.findViewById(R.id.BtnOk);
		btnOk.setText(okStr);
		
		Button btnCancel = this.findViewById(R.id.BtnCancel);
		btnCancel.setText(cancelStr);
	}

	public void setAlertType(Constants.AlertDialogType type) {
		mAlertType = type;
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.BtnCancel) {
			// hide keeps the dialog and its views alive, so the same instance can be shown again
			// with new content and type. It is hidden before the manager is told which button was
			// pressed.
			this.hide();
			DialogManager.getInstance().clickAlertDialogCancel(mAlertType);
		} else if (id == R.id.BtnOk) {
			this.hide();
			DialogManager.getInstance().clickAlertDialogOK(mAlertType);
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}
}
