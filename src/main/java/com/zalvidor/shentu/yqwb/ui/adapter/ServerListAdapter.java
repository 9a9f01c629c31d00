/*
 * Adapter for a list of server titles with one highlighted row. addTitle appends entries and
 * setSelectItem records a position. getView renders each title, giving the row whose position
 * equals that index the selected color and background bitmap and every other row the normal ones.
 * The selection starts at 0, so the first title added shows as selected, and clear empties the
 * list and sets the index to -1.
 */
package com.zalvidor.shentu.yqwb.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvidor.shentu.yqwb.R;
import com.zalvidor.shentu.yqwb.util.FileUtil;

import java.io.InputStream;
import java.util.ArrayList;

public class ServerListAdapter extends BaseAdapter {
	private Context mContext;

	/**
	 * -1 matches no row; the constructor immediately changes it to 0.
	 */
	private int mSelectItemIndex = -1;
	
	private ArrayList<ListItem> mList;

	public ServerListAdapter(Context context) {
		mContext = context;
		mList = new ArrayList<ListItem>();
		mSelectItemIndex = 0;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView;
		// Only new rows are inflated. Their TextView and ImageView are kept in a holder set as the
		// view's tag, so recycled rows reuse them without another lookup.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.listview_center, null);
			listItemView = new ListItemView();
			listItemView.TextTite = convertView.findViewById(R.id.TextTitle);
			listItemView.ImgBg = convertView.findViewById(R.id.ImageBg);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		String title = mList.get(position).getTitle();
		listItemView.TextTite.setText(title);
		
		// Each branch writes both the color and the background, so a recycled row cannot keep the
		// highlight from a position it showed before.
		if (mSelectItemIndex == position) {
			listItemView.TextTite.setTextColor(mContext.getResources().getColor(R.color.colorFont2));
			listItemView.ImgBg.setBackgroundDrawable(getBitMap(R.drawable.launcher_1851400096));
		}else {
			listItemView.TextTite.setTextColor(mContext.getResources().getColor(R.color.colorFont6));
			listItemView.ImgBg.setBackgroundDrawable(getBitMap(R.drawable.launcher_1851400094));
		}

		return convertView;
	}
	/**
	 * Builds a new BitmapDrawable from the raw resource on every call, so every getView call
	 * decodes again. RGB_565 uses two bytes per pixel and has no alpha channel.
	 */
	private BitmapDrawable getBitMap( int iamgeID)
	{
		BitmapFactory.Options opt=new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;   
		opt.inPurgeable = true;  
		opt.inInputShareable = true;  
		
		InputStream is = mContext.getResources().openRawResource(iamgeID);  
		Bitmap bm = BitmapFactory.decodeStream(is,null,opt); 
		// Safe to close here because decodeStream returns only after reading the image into the
		// bitmap.
		FileUtil.close(is);
		BitmapDrawable bd=new BitmapDrawable(mContext.getResources(), bm);
		
		return bd;
	}
	
	private class ListItemView{
		public TextView TextTite;
		public ImageView ImgBg;
	}
	/**
	 * No redraw is triggered here. Rows pick up the new highlight when the adapter is next
	 * notified of a change and getView runs again.
	 */
	public void setSelectItem(int index) {
		mSelectItemIndex = index;
	}
	
	private class ListItem {
		private String title;

		public String getTitle() {
			return title;
		}

		public void setTitle(String t) {
			title = t;
		}
	}
	
	public void addTitle(String title) {
		ListItem item = new ListItem();
		item.setTitle(title);
		mList.add(item);
	}
	
	/**
	 * After clearing, -1 keeps any newly added titles unhighlighted until setSelectItem chooses
	 * one.
	 */
	public void clear() {
		mSelectItemIndex = -1;
		mList.clear();
	}
}
