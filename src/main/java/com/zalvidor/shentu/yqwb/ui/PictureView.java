/*
 * Full-screen view that draws one raw image resource, decoding it again on each draw and
 * stretching it to the display's pixel size; deleteBitmap releases the last decoded bitmap and
 * drops the activity reference.
 */
package com.zalvidor.shentu.yqwb.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;

import com.zalvidor.shentu.yqwb.util.FileUtil;

import java.io.InputStream;

public class PictureView extends View {

    private Activity mContext = null;
    private Bitmap   mBitmap  = null;
    private int mPicture;
    
    public PictureView(Activity context, int picture) {
        super(context);
        mContext = context;
        mPicture = picture;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // fullscreen
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // RGB_565 uses two bytes per pixel instead of four; the purgeable options let the platform
        // reclaim pixel memory on older Android versions.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565; //输出格式
        options.inPurgeable = true;
        options.inInputShareable = true;

        InputStream inputStream = mContext.getResources().openRawResource(mPicture);
        mBitmap = BitmapFactory.decodeStream(inputStream, null, options);
        FileUtil.close(inputStream);
        // The target is the whole display, not the view's own bounds, so the image is scaled to
        // fill the screen whatever its aspect ratio.
        RectF rect = new RectF(0, 0, metrics.widthPixels, metrics.heightPixels);
        canvas.drawBitmap(mBitmap, null, rect, null);
    }

    public void deleteBitmap() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        mContext = null;
        System.gc();
    }
}
