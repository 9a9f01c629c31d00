/*
 * Backs a list view of text titles in which one row is drawn as selected. addTitle appends entries
 * and setSelectItem stores the highlighted position. getView picks the text color and background
 * bitmap for each row by comparing its position with that stored index. The constructor sets the
 * selection to 0, so the first title added is highlighted. clear resets it to -1, so no row
 * matches until a new index is set.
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

public class AgentListAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * -1 never equals a row position, so it means "nothing highlighted"; the constructor replaces
	 * it with 0.
	 */
	private int mSelectItemIndex = -1;
	private ArrayList<ListItem> mList;

	public AgentListAdapter(Context context) {
		mContext = context;

		mSelectItemIndex = 0;
		
		mList = new ArrayList<ListItem>();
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
		// The holder pattern: a new row is inflated and its two child views are cached in the tag
		// once. Recycled rows reuse that holder and skip the findViewById lookups.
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

		// Both branches set the color and the background because a recycled row may still show the
		// other state from its previous position.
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
	 * Each call decodes the raw resource again into a new BitmapDrawable, so every getView call
	 * decodes one bitmap. RGB_565 stores two bytes per pixel instead of four, with no alpha.
	 */
	private BitmapDrawable getBitMap( int iamgeID)
	{
		BitmapFactory.Options opt=new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;   
		opt.inPurgeable = true;  
		opt.inInputShareable = true;  
		
		InputStream is = mContext.getResources().openRawResource(iamgeID);  
		Bitmap bm = BitmapFactory.decodeStream(is,null,opt); 
		// decodeStream has already read the whole image into the bitmap, so closing the stream
		// here does not affect the drawable built next.
		FileUtil.close(is);
		BitmapDrawable bd=new BitmapDrawable(mContext.getResources(), bm);
		
		return bd;
	}
	private class ListItemView { // 自定义控件集合
		public TextView TextTite;
		public ImageView ImgBg;
	}
	
	/**
	 * Only stores the index; rows redraw with the new highlight after the adapter is notified of a
	 * data change. An index outside 0..getCount()-1 highlights no row.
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
	 * The selection goes to -1, not the constructor's 0, so titles added after clear show no
	 * highlight until setSelectItem is called.
	 */
	public void clear() {
		mSelectItemIndex = -1;
		mList.clear();
	}
}
