/*
 * Backs a list view that starts with one fixed title and draws at most one row as selected.
 * addTitle appends further titles, and setSelectItem stores the position that getView compares
 * against to choose the highlighted text color and background bitmap. The initial selection index
 * is 2, so the seeded entry at position 0 is drawn unselected; a third row, once added, is
 * highlighted. clear removes every entry, including the seeded one, and sets the index to -1.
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

public class LoginListAdapter extends BaseAdapter {
	private Context mContext;

	/**
	 * Compared directly with row positions in getView. With only the seeded item at position 0,
	 * this value matches no row until two more titles are added.
	 */
	private int mSelectItemIndex = 2;

	private ArrayList<ListItem> mList;

	public LoginListAdapter(Context context) {
		this.mContext = context;
		this.mList = new ArrayList<ListItem>();

		// The list is never empty after construction: getCount returns 1 before any addTitle call.
		ListItem item = new ListItem();
		item.setTitle("最近登录");
		this.mList.add(item);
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
		// Inflates and caches the child views in a tag-held holder only for brand-new rows.
		// Recycled rows reuse the holder and skip the lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.listview_center, null);
			listItemView = new ListItemView();
			listItemView.textView = convertView.findViewById(R.id.TextTitle);
			listItemView.ImageBg = convertView.findViewById(R.id.ImageBg);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		String title = mList.get(position).getTitle();
		listItemView.textView.setText(title);


		// Both the color and the background are reassigned in each branch, because a recycled view
		// keeps whatever state its last position gave it.
		if (mSelectItemIndex == position) {
			listItemView.textView.setTextColor(mContext.getResources().getColor(R.color.colorFont2));
			listItemView.ImageBg.setBackgroundDrawable(getBitMap(R.drawable.launcher_1851400096));
		}else {
			listItemView.textView.setTextColor(mContext.getResources().getColor(R.color.colorFont6));
			listItemView.ImageBg.setBackgroundDrawable(getBitMap(R.drawable.launcher_1851400094));
		}
		
		return convertView;
	}
	/**
	 * Decodes the resource afresh on every call, so each row bind builds a new bitmap. RGB_565
	 * halves memory per pixel against ARGB_8888 but drops alpha.
	 */
	private BitmapDrawable getBitMap( int iamgeID)
	{
		BitmapFactory.Options opt=new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;   
		opt.inPurgeable = true;  
		opt.inInputShareable = true;  
		
		InputStream is = mContext.getResources().openRawResource(iamgeID);  
		Bitmap bm = BitmapFactory.decodeStream(is,null,opt); 
		// The bitmap is fully decoded at this point, so closing the stream first is harmless to
		// the drawable.
		FileUtil.close(is);
		
		BitmapDrawable bd=new BitmapDrawable(mContext.getResources(), bm);
		return bd;
	}
	private class ListItemView { // 自定义控件集合
		public TextView textView;
		ImageView ImageBg;
	}
	
	/**
	 * Stores the index only; the list shows the new highlight after the adapter is notified that
	 * its data changed.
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
	 * Also drops the seeded title. Positions restart at 0 with the next addTitle, and -1 leaves
	 * every row unselected.
	 */
	public void clear() {
		mList.clear();
		mSelectItemIndex = -1;
	}
}
