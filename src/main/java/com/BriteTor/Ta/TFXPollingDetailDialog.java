/*
 * Shows a dialog that lists every poll response as a table: a header row, then one row per
 * response with the responder's name, an O under each chosen item and the reply time in seconds.
 * The owner must call setData before the first show, because onCreate builds the list adapter from
 * the list given there. onCreate also sizes the window to 88% of the display's width and 70% of
 * its height. The adapter keeps that list reference, so the refresh button only calls
 * notifyDataSetChanged to show responses added to the list later, and the close button dismisses
 * the dialog.
 */
package com.BriteTor.Ta;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 폴링 결과 상세 정보를 보여주는 다이얼로그 클래스.
 */
public class TFXPollingDetailDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = "TFXPollingDetailDialog";

    /**
     * Only the first itemCount_ of the seven item columns are shown, and the name column gives up
     * 20 px for each of them.
     */
    private int itemCount_;
    private ArrayList<TFXPollData> pollData_;
    private PollDetailItemAdapter pollDetailItemAdapter_;

    // 참여자 이름이 안보여야 할 경우 true 값.
    private boolean anonymous_ = false;

    public TFXPollingDetailDialog(Context context) {
        super(context);
        // The title feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.polling_detail_view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // pollData_ must already be set by setData here; onCreate runs once, on the first show, so
        // this adapter stays bound to the list given then.
        pollDetailItemAdapter_ = new PollDetailItemAdapter(getContext(), R.layout.polling_detail_view_item, pollData_);
        ((ListView) findViewById(R.id.polling_detail_view_list))
                .setAdapter(pollDetailItemAdapter_);

        findViewById(R.id.polling_detail_view_close_btn).setOnClickListener(this);
        findViewById(R.id.polling_detail_view_refresh_btn).setOnClickListener(this);

        Point disp = new Point();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getSize(disp);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        // Example: a 1080 by 1920 display gives a 950 by 1344 window.
        lp.width = (int) (disp.x * 0.88);
        lp.height = (int) (disp.y * 0.7f);

        getWindow().setAttributes(lp);
    }

    public void refreshList() {
        // Before the first show there is no adapter yet, so a refresh then does nothing.
        if (pollDetailItemAdapter_ == null) {
            return;
        }

        pollDetailItemAdapter_.notifyDataSetChanged();
    }

    /**
     * Puts one header row in front of the responses, so list position p shows response p - 1.
     */
    private class PollDetailItemAdapter extends ArrayAdapter<TFXPollData> {

        private ArrayList<TFXPollData> items_;
        private int resourceId_;

        public PollDetailItemAdapter(Context context, int resource, ArrayList<TFXPollData> p_items) {
            super(context, resource, p_items);

            items_ = p_items;
            resourceId_ = resource;
        }

        /**
         * 첫 행(position 0)은 헤더, 이후 행은 참여자별 응답을 표시한다.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            TFXPollData item = null;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(resourceId_, null);
                if (view == null) {
                    return view;
                }
            }

            // Row 0 is the header and leaves item null; every later use of item is guarded by
            // position == 0.
            if (position > 0) {
                item = items_.get(position - 1);
            }

            Rect disp = new Rect();
            view.getDrawingRect(disp);
            if (disp.width() == 0) {
                // A freshly inflated row is not laid out yet, so take the list's inner width.
                disp.set(0, 0, parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight(), 0);
            }

            view.setBackgroundColor(position == 0 ? Color.DKGRAY : Color.LTGRAY);

            // Name.
            {
                TextView nameView = view.findViewById(R.id.polling_detail_view_user_name);
                nameView.setText(position == 0 ?
                        getContext().getString(R.string.ids_polling_user_name) :
                        (anonymous_ ? "-" : item.userName() + "(" + item.userID() + ")"));
                // The name gets what the item columns (20 px each) and the time column (50 px)
                // leave, e.g. a 600 px row with 3 items gives 600 - (60 + 50) = 490 px.
                nameView.setWidth(disp.width() - (itemCount_ * 20 + 50));
            }

            // Seven fixed pairs of column and divider IDs, so at most seven items can be shown.
            int[][] items = {
                    { R.id.polling_detail_view_item_1, R.id.polling_detail_view_item_div_1 },
                    { R.id.polling_detail_view_item_2, R.id.polling_detail_view_item_div_2 },
                    { R.id.polling_detail_view_item_3, R.id.polling_detail_view_item_div_3 },
                    { R.id.polling_detail_view_item_4, R.id.polling_detail_view_item_div_4 },
                    { R.id.polling_detail_view_item_5, R.id.polling_detail_view_item_div_5 },
                    { R.id.polling_detail_view_item_6, R.id.polling_detail_view_item_div_6 },
                    { R.id.polling_detail_view_item_7, R.id.polling_detail_view_item_div_7 },
            };

            // 표용 아이템
            for (int i = 0; i < items.length; ++i) {
                View divView = view.findViewById(items[i][1]);
                TextView textView = (TextView) view.findViewById(items[i][0]);

                if (i >= itemCount_) {
                    // Not using.
                    divView.setVisibility(View.GONE);
                    textView.setVisibility(View.GONE);
                } else {
                    // The header shows the 1-based item number; a data row shows O where that
                    // response chose the item and an empty cell otherwise.
                    textView.setText(position == 0 ? String.valueOf(i + 1) : (item.getItem(i) ? "O" : ""));
                    textView.setWidth(20);
                }
            }

            // Elapse.
            {
                TextView elapseView = view.findViewById(R.id.polling_detail_view_item_sec);
                // Reply time is held in milliseconds, e.g. 1500 is shown as 1.50.
                elapseView.setText(position == 0 ?
                        getContext().getString(R.string.ids_polling_reply_time) :
                        String.format("%.2f", item.elapseTime() / 1000f));
                elapseView.setWidth(50);
            }

            return view;
        }

        @Override
        public int getCount() {
            // One extra row for the header.
            return items_.size() + 1;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.polling_detail_view_close_btn) {
            dismiss();
        } else if (v.getId() == R.id.polling_detail_view_refresh_btn) {
            refreshList();
        }
    }

    /**
     * numberOfItems sets how many columns show, and anonymous replaces every name with "-"; the
     * list is kept by reference, not copied.
     */
    public void setData(boolean anonymous, int numberOfItems, ArrayList<TFXPollData> pollData) {
        anonymous_ = anonymous;
        itemCount_ = numberOfItems;
        pollData_ = pollData;
    }
}
