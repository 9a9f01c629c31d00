/*
 * A dialog with two progress rows, each made of two title labels, a percentage label and a
 * progress bar. onCreate binds all eight views. update then refreshes both rows in one call,
 * writing each percentage both as text and as the matching bar's progress.
 */
package com.zalvidor.shentu.yqwb.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvidor.shentu.yqwb.R;
import com.zalvidor.shentu.yqwb.util.DeviceUtil;

public class DownloadDialog extends BaseDialog {
	/**
	 * All null until onCreate binds them to the inflated layout.
	 */
	private TextView mTextTitle1=null,mTextTitle2=null,mTextTitle3=null,mTextTitle4=null,mTextProgress1=null,mTextProgress2=null;
	private ProgressBar mProgressBar1=null,mProgressBar2=null;	
	
	public DownloadDialog(Context context) {
		super(context, R.style.DialogNoTitle);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_download, null);
		this.setContentView(layout);

		mTextTitle1 = this.findViewById(R.id.TextTitle1);
		mTextTitle2 = this.findViewById(R.id.TextTitle2);
		mTextTitle3 = this.findViewById(R.id.TextTitle3);
		mTextTitle4 = this.findViewById(R.id.TextTitle4);
		mTextProgress1 = this.findViewById(R.id.TextProcess1);
		mTextProgress2 = this.findViewById(R.id.TextProcess2);
		mProgressBar1 = this.findViewById(R.id.progressBar3);
		mProgressBar2 = this.findViewById(R.id.progressBar4);	
	}

	public void setDialogWindowAttr() {
		getWindow().setBackgroundDrawable(getBitMap(R.drawable.launcher_1850600016));  

		int width = (int) (930.6 * DeviceUtil.getScaleWidth());
		int heigth = (int) (638 * DeviceUtil.getScaleHeight());
		getWindow().setLayout(width, heigth);
	}

	/**
	 * Arguments map in order: text1 and text2 with process1 for the first row, text3 and text4
	 * with process2 for the second. No null checks are made, so the dialog must have been created
	 * first.
	 */
	public void update(String text1,String text2,int process1,String text3,String text4,int process2)
	{
		mTextTitle1.setText(text1);
		mTextTitle2.setText(text2);
		mTextTitle3.setText(text3);
		mTextTitle4.setText(text4);
		// The raw int goes into the text unchanged, so 42 becomes "42%"; the bar below clamps to
		// its own range, but the text does not.
		String str = process1 +"%";
		mTextProgress1.setText(str);
		
		str = process2 +"%";
		mTextProgress2.setText(str);
		
		mProgressBar1.setProgress(process1);
		mProgressBar2.setProgress(process2);

	}
	@Override
	public void dismiss() {
		super.dismiss();
	}
}
