/*
 * Backs a list view of group titles. The first two rows are fixed entries, and addTitle appends
 * further titles after them. getView inflates each row once and reuses it through a holder kept in
 * the view tag. It colours the row at mSelectItemIndex with the highlighted font and background
 * and every other row with the normal ones. clear rebuilds the two fixed rows and drops the
 * highlight.
 */
package com.zalvidor.shentu.yqwb.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvidor.shentu.yqwb.R;

import java.util.ArrayList;

public class AgentGroupListAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<ListItem> mList;
    /**
     * Starts at 2, the first row after the two fixed entries, which is the first title added by
     * addTitle. After clear it is -1, which matches no row.
     */
    private int mSelectItemIndex = 2;

    public AgentGroupListAdapter(Context context) {
        mContext = context;
        mList = new ArrayList<ListItem>();

        ListItem item = new ListItem();
        item.setTitle("最近登录");
        mList.add(item);

        item = new ListItem();
        item.setTitle("所有区服");
        mList.add(item);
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

    private class ListItemView {
        TextView textView;
        ImageView ImageBg;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemView listItemView;
        // Recycled views already carry their holder in the tag, so findViewById runs only when a
        // row is first inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_left, null);
            listItemView = new ListItemView();
            listItemView.textView = convertView.findViewById(R.id.TextTitle);
            listItemView.ImageBg = convertView.findViewById(R.id.ImageBg);
            convertView.setTag(listItemView);
        } else {
            listItemView = (ListItemView) convertView.getTag();
        }

        String title = mList.get(position).getTitle();

        listItemView.textView.setText(title);

        // Both branches set the colour and the background, so a recycled row never keeps the
        // highlight from its previous position.
        if (mSelectItemIndex == position) {
            listItemView.textView.setTextColor(mContext.getResources().getColor(R.color.colorFont2));
            listItemView.ImageBg.setBackgroundResource(R.drawable.launcher_1851400102);
        } else {
            listItemView.textView.setTextColor(mContext.getResources().getColor(R.color.colorFont6));
            listItemView.ImageBg.setBackgroundResource(R.drawable.launcher_1851400101);
        }

        return convertView;
    }

    private class ListItem {
        private String title;

        public String getTitle() {
            return title;
        }

        public void setTitle(String txt) {
            title = txt;
        }
    }

    /**
     * Only stores the index. Rows repaint when the list view next calls getView, for example after
     * notifyDataSetChanged.
     */
    public void setSelectItem(int index) {
        mSelectItemIndex = index;
    }

    public void addTitle(String title) {
        ListItem item = new ListItem();
        item.setTitle(title);
        mList.add(item);
    }

    public void clear() {
        mList.clear();
        mSelectItemIndex = -1;

        ListItem item = new ListItem();
        item.setTitle("最近登录");
        mList.add(item);

        item = new ListItem();
        item.setTitle("所有区服");
        mList.add(item);
    }
}
