/*
 * A dialog offering resource repair actions. onCreate inflates the repair layout and makes this
 * dialog the click listener of its fast-repair, full-repair and check buttons. setDialogWindowAttr
 * gives the window a background bitmap and a size scaled by DeviceUtil.
 */
package com.zalvidor.shentu.yqwb.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.zalvidor.shentu.yqwb.R;
import com.zalvidor.shentu.yqwb.util.DeviceUtil;

public class RepairDialog extends BaseDialog implements View.OnClickListener {

	public RepairDialog(Context context) {
		super(context, R.style.DialogNoTitle);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_repair_res, null);
		this.setContentView(layout);

		// One local variable is reused for all three lookups; only the listener registration
		// matters, and no button reference is kept.
		Button btn = this.findViewById(R.id.BtnRepairFast);
		btn.setOnClickListener(this);

		btn = this.findViewById(R.id.BtnRepairFull);
		btn.setOnClickListener(this);

		btn = this.findViewById(R.id.BtnCheck);
		btn.setOnClickListener(this);
	}

	public void setDialogWindowAttr() {
		getWindow().setBackgroundDrawable(getBitMap(R.drawable.launcher_1850600016));
		// The width base is wider than the other dialogs, while the height base of 638 matches the
		// alert dialog; both are truncated after scaling.
		int width = (int) (1034 * DeviceUtil.getScaleWidth());
		int heigth = (int) (638 * DeviceUtil.getScaleHeight());
		getWindow().setLayout(width, heigth);
	}
	@Override
	public void onClick(View v) {
	}
	public void startRepair() {

	}
	
	@Override
	public void dismiss() {
		super.dismiss();
	}
}
