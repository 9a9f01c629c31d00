/*
 * Binds a list of WanCard objects to rows, each with a check box showing the card title and a text
 * view showing its balance, and checks only the row at selectedIndex.
 */
package com.cysavik.wansdk.finance;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.utils.ViewHolder;

import java.text.DecimalFormat;
import java.util.List;

public class WanCardAdapter extends BaseAdapter {

    private Context context;
    private List<WanCard> listOfWanCards;
    /**
     * Starts at 0, so the first card is checked until setSelectedIndex is called; an index outside
     * the list checks no row.
     */
    int selectedIndex = 0;

    public WanCardAdapter(Context context, List<WanCard> listOfWanCards) {
        this.context = context;
        this.listOfWanCards = listOfWanCards;
    }

    @Override
    public int getCount() {
        return listOfWanCards.size();
    }

    @Override
    public WanCard getItem(int i) {
        return listOfWanCards.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Only stores the index; the list shows it once the rows are drawn again, for example after
     * notifyDataSetChanged.
     */
    public void setSelectedIndex(int i) {
        selectedIndex = i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // A recycled row is reused as is; only a new row is inflated from the layout.
        if (convertView == null) {
            convertView = View.inflate(context, ResourceUtils.getLayoutId(context, "wan_card_item"), null);
        }

        CheckBox checkBox = ViewHolder.get(convertView, ResourceUtils.getId(context, "titleCheckBox"));
        TextView textView = ViewHolder.get(convertView, ResourceUtils.getId(context, "wanCardBalanceTextView"));

        WanCard wanCard = listOfWanCards.get(i);
        checkBox.setText("  " + wanCard.getTitle());
        // Balance is kept in hundredths: 1299 shows as "12.99".
        textView.setText(new DecimalFormat("0.00").format(wanCard.getBalance() / 100.0));

        // Both branches are needed because a recycled row keeps the check state of the card it
        // showed before.
        if (selectedIndex == i) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
        return convertView;
    }
}
