package com.zalvidor.shentu.yqwb.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.InputStream;

/**
 * Parent of the launcher's dialogs: a Dialog built with a theme that keeps its Context.
 */
public class BaseDialog extends Dialog {
	protected Context mContext;

	public BaseDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	/**
	 * Decodes the image resource as an RGB_565 bitmap, the way the list adapters decode theirs.
	 */
	protected BitmapDrawable getBitMap(int imageID) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = mContext.getResources().openRawResource(imageID);
		Bitmap bm = BitmapFactory.decodeStream(is, null, opt);
		return new BitmapDrawable(mContext.getResources(), bm);
	}
}
