/*
 * Shows a fixed-width popup that lists four dismiss options, each a title with a description, and
 * marks the chosen one. The constructor inflates the content, sizes the window and binds an
 * OptionAdapter. Tapping a row stores its index as the selection, redraws the list so only that
 * row carries the mark, and then notifies the listener.
 */
package com.dorrevik.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorrevik.ui.PageHost;
import com.dorrevik.util.PrefsUtil;
import com.dorrevik.util.R;

public final class DismissOptionPopup extends PopupWindow {

    private Context context;
    private PageHost owner;
    private LayoutInflater inflater;
    private View contentView;
    private int itemWidth;
    private ListView listView;
    private BaseAdapter adapter;
    /**
     * These are parallel arrays: the row count comes from the titles, and each row reads the
     * description at the same index, so both must keep the same length.
     */
    public static final String optionTitles[] = {"暂时消失一小会儿", "关一天禁闭", "关一周禁闭", "永久雪藏"};
    public static final String optionDescriptions[] = {"下次进入游戏后重新显示", "24小时浮标不会主动显示", "7天内浮标不会主动显示", "您将错过平台所有活动，请谨慎选择"};
    /**
     * Index of the marked row, seeded from defOption; a value outside 0 to 3 leaves every row
     * unmarked.
     */
    private int selected = 0;
    private OptionSelectListener listener;

    /**
     * Width is 215dp converted to pixels; the height wraps the content.
     */
    public DismissOptionPopup(PageHost host, Context context, OptionSelectListener l, int defOption) {
        this.owner = host;
        this.context = context;
        this.listener = l;
        selected = defOption;
        // Inflation uses the host's context, while the width conversion below uses the context
        // argument.
        inflater = LayoutInflater.from(host.getContext());
        contentView = inflater.inflate(R.layout.dismiss_option_popup, null, false);

        setContentView(contentView);
        itemWidth = PrefsUtil.dpToPx(this.context, 215);
        setWidth(itemWidth);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        listView = contentView.findViewById(R.id.dismiss_option_list);
        adapter = new OptionAdapter();
        listView.setAdapter(adapter);
    }

    private void refreshAdapter() {
        // Binds a fresh adapter, so every row is rebuilt from the current selected index.
        listView = contentView.findViewById(R.id.dismiss_option_list);
        adapter = new OptionAdapter();
        listView.setAdapter(adapter);
    }


    public final class OptionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return optionTitles.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            String title = optionTitles[position];
            String description = optionDescriptions[position];
            // A new row is inflated on every call rather than reusing convertView, and its width
            // is forced to the popup width.
            convertView = inflater.inflate(R.layout.dismiss_option_item, parent, false);
            convertView.getLayoutParams().width = itemWidth;
            TextView titleView = convertView.findViewById(R.id.dismiss_option_title);
            TextView descriptionView = convertView.findViewById(R.id.dismiss_option_desc);
            View optionMark=convertView.findViewById(R.id.dismiss_option_mark);
            titleView.setText(title);
            descriptionView.setText(description);
            // Only the last row, position 3 of 4, gets the accent colour on its description.
            if (position ==this.getCount() - 1) {
                descriptionView.setTextColor(Color.parseColor("#FF7800"));
            }
            if(selected==position){
                optionMark.setVisibility(View.VISIBLE);
            }else{
                optionMark.setVisibility(View.GONE);
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is stored before notifyDataSetChanged so the redraw moves the
                    // mark. The listener gets no argument and runs after the redraw.
                    selected=position;
                    notifyDataSetChanged();
                    if(listener!=null){
                        listener.onSelected();
                    }
                }
            });
            return convertView;
        }
    }
    public static interface OptionSelectListener{
        public void onSelected();
    }
}
