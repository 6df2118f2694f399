/*
 * Shows a bottom-anchored picker for one setting category, listing SettingItem rows and
 * highlighting the row whose selected flag is 1 with an icon and an accent text color. Callers
 * fill it through setOptions. It takes either explicit texts, sub ids and flags, or builds the
 * rows from values on PhoneApplication or the BLE device state, and then shows the dialog. The
 * dialog and its SettingAdapter share one items list by reference, so every change is a mutation
 * followed by notifyDataSetChanged. The row click handler is installed in onCreate, so it exists
 * only after the first show.
 */
package com.jaltato.zhlexing.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltato.zhlexing.PhoneApplication;
import com.jaltato.zhlexing.R;
import com.jaltato.zhlexing.utils.DimenUtils;

import java.util.ArrayList;

/**
 * A tap clears all flags, marks the tapped row and reports its main id, sub id and text to the
 * listener. It then dismisses, unless closeAfterSelect is true and the BLE link is down.
 */
public class CustomSetingDialog extends Dialog {
    private ListView listView;
    private TextView cancelView;
    /**
     * Set by the constructor or setCloseAfterSelect and read on every row tap, so it can be
     * changed while the dialog is open.
     */
    private boolean closeAfterSelect = false;
    /**
     * Created lazily by setOptions or setupListView. The same list object is handed to the adapter
     * and is never replaced, only cleared and refilled.
     */
    private ArrayList<SettingItem> items;
    private SettingAdapter adapter;
    /**
     * When null, taps still update the selection and may dismiss, but nothing is reported.
     */
    private SettingDialogActionClickListener clickListener = null;
    /**
     * Window size in dp, read only by applyWindowSize.
     */
    private float heightDp = 210, widthDp = 250;
    private Context context;
    /**
     * showLoading checks this for null before using it.
     */
    private LoadingView loadingView;
    private PhoneApplication app;

    /**
     * Identifies the setting category. setOptions picks its built-in rows by this value, and the
     * click callback passes it back.
     */
    enum ItemMain_ID {
        GANYING_JULI,           //感应距离
        ZHENGD_DONG,            //振动力度
        CAR_STARVOICE,          //开机语音
        CAR_FIND,               //寻车响应
        CAR_LABAYINXIAO,        //喇叭音效
        CAR_START_SPEECHMODE,
        CAR_TCS,
        CAR_CASTOM_COOM,
    }

    /**
     * Identifies a row within a category. The built-in rows of setOptions use ItemSub_ID_1 to
     * ItemSub_ID_3 for the first to third row.
     */
    enum ItemSub_ID {
        ItemSub_ID_1,
        ItemSub_ID_2,
        ItemSub_ID_3,
        ItemSub_ID_4,
        ItemSub_ID_5,
        ItemSub_ID_6,
        ItemSub_ID_ON,
    }

    public final static String onLabel = "开启";
    public final static String offLabel = "关闭";

    /**
     * One row: display text, the category and row ids returned on tap, and selected, where the
     * adapter treats 1 as chosen and any other value as not chosen.
     */
    public static class SettingItem {
        public String text = "";
        public int selected = 0;
        public ItemMain_ID mainId;
        public ItemSub_ID subId;

        public SettingItem(String text, ItemMain_ID mainId, ItemSub_ID subId, int selected) {
            this.text = text;
            this.mainId = mainId;
            this.selected = selected;
            this.subId = subId;
        }
    }

    /**
     * Views are looked up here, before onCreate, so setOptions and the setters work on a dialog
     * that has not been shown yet. The application object must be a PhoneApplication, or the cast
     * throws ClassCastException.
     */
    public CustomSetingDialog(Context context, boolean closeAfterSelect) {
        super(context, R.style.MySettingDialog);
        app = (PhoneApplication) context.getApplicationContext();
        this.context = context;
        this.closeAfterSelect = closeAfterSelect;
        initViews();
    }

    //对话框选项点击事件回调
    public interface SettingDialogActionClickListener {
        /**
         * Called after the tapped row has been marked selected and before the dialog may dismiss.
         * content is the row's display text.
         */
        void onSettingClick(ItemMain_ID mainId, ItemSub_ID subId, String content);
    }

    /**
     * Resets every row to unselected, so that once the tapped row is set to 1 afterwards exactly
     * one row is highlighted. Expects items to be non-null, which setupListView ensures before any
     * tap can reach this.
     */
    private void clearSelection() {
        int i;
        for (i = 0; i < items.size(); i++) {
            items.get(i).selected = 0;
        }
    }

    /**
     * Binds rows from the list it is given. The dialog passes its own items list, so edits made
     * through the dialog show up after notifyDataSetChanged.
     */
    public class SettingAdapter extends BaseAdapter {
        private ArrayList<SettingItem> items;
        private Context context;

        public SettingAdapter(Context context, ArrayList<SettingItem> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, which is what the click listener receives as id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            SettingItem item = items.get(position);
            if (convertView == null) {
                // Inflated without a parent, so the row root's layout parameters are not resolved
                // against the ListView.
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_setting_listview, null);
                holder = new ViewHolder();
                holder.icon = convertView.findViewById(R.id.setdialog_imageView_icon);
                holder.text = convertView.findViewById(R.id.setdialog_text_msg);
                // The holder stored in the tag lets recycled rows skip the findViewById lookups.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Both branches set visibility and color, because a recycled view still carries the
            // styling of the row it showed before.
            holder.text.setText(item.text);
            if (item.selected == 1) {
                holder.icon.setVisibility(View.VISIBLE);
                // Colors are read through the dialog's context. It is the same object the adapter
                // holds, since the dialog passes its own context in.
                holder.text.setTextColor(CustomSetingDialog.this.context.getResources().getColor(R.color.costom_activity_title_bg_bule));
            } else {
                holder.icon.setVisibility(View.GONE);
                holder.text.setTextColor(CustomSetingDialog.this.context.getResources().getColor(R.color.colortext_custom));
            }

            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            TextView text;
        }
    }

    /**
     * Called from onCreate. It reuses any list and adapter that setOptions already created, so
     * rows filled before the first show are kept.
     */
    private void setupListView() {
        if (items == null) {
            items = new ArrayList<SettingItem>();
        }
        if (adapter == null) {
            adapter = new SettingAdapter(context, items);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selection is changed before the callback, so the listener and the redrawn list
                // agree on which row is chosen.
                clearSelection();
                SettingItem item = items.get(position);
                item.selected = 1;
                adapter.notifyDataSetChanged();
                if (clickListener != null) {
                    clickListener.onSettingClick(
                            item.mainId, item.subId, item.text);
                }
                // With closeAfterSelect false the dialog always closes. With it true, the dialog
                // closes only while the BLE link reports connected; when disconnected it stays
                // open with the new row highlighted.
                if (!closeAfterSelect) {
                    dismiss();
                } else {
                    if (app.getBleTools().isConnected()) {
                        dismiss();
                    }
                }

            }
        });

    }

    private void initViews() {
        setContentView(R.layout.dialog_setting);
        // Anchors the window to the bottom. With bottom gravity, params.y is an offset of 20
        // pixels up from the bottom edge.
        getWindow().setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.y = 20;
        getWindow().setAttributes(params);
        listView = findViewById(R.id.dialog_listView);
        cancelView = findViewById(R.id.dialog_text_quxiao);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }

        });
        loadingView = findViewById(R.id.dialog_loding);
    }

    /**
     * Converts the stored dp sizes through DimenUtils.dp2px and writes them as the window's width
     * and height, overriding the layout's own sizing.
     */
    public void applyWindowSize() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = DimenUtils.dp2px(getContext(), widthDp);
        params.height = DimenUtils.dp2px(getContext(), heightDp);
        window.setAttributes(params);
    }


    public void setCloseAfterSelect(boolean closeAfterSelect) {
        this.closeAfterSelect = closeAfterSelect;
    }


    public void setClickListener(SettingDialogActionClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * setOptions calls this with false once the rows are in place.
     */
    public void showLoading(boolean show) {
        if (loadingView == null) {
            return;
        }
        if (show) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces all options and shows the dialog if it is hidden. With `optionTexts` given,
     * `subIds` and `selectedFlags` must be at least as long, or indexing throws. `selectedFlags` 1
     * selects an option, and any other value leaves it unselected. With `optionTexts` null, the list
     * is built from current app or device state.
     */
    public void setOptions(ItemMain_ID mainId, String[] optionTexts, ArrayList<ItemSub_ID> subIds, int[] selectedFlags) {
        if (items == null) {
            items = new ArrayList<SettingItem>();
        }
        // Cleared in place rather than replaced, because the adapter holds a reference to this
        // same list.
        items.clear();
        // Needed when setOptions runs before the first show, because onCreate has not yet called
        // setupListView and no adapter exists.
        if (adapter == null) {
            adapter = new SettingAdapter(context, items);
            listView.setAdapter(adapter);
        }
        // When optionTexts is null and mainId has no branch below, such as CAR_TCS or
        // CAR_CASTOM_COOM, the list ends up empty.
        if (optionTexts != null) {
            for (int i = 0; i < optionTexts.length; ++i) {
                // Each explicit row takes its text, sub id and flag from the same index, and every
                // row shares mainId.
                items.add(new SettingItem(optionTexts[i],
                        mainId, subIds.get(i), selectedFlags[i] == 1 ? 1 : 0));
            }
        } else { //用于无配置项描述值，根据具体界面赋值
            // `startVoice` 0, 1, 2 selects the first, second or third option. Any other value
            // leaves the list empty.
            if (mainId == ItemMain_ID.CAR_STARVOICE) {
                int startVoice = app.startVoice;
                if (startVoice == 0) {
                    items.add(new SettingItem("默认",
                            mainId, ItemSub_ID.ItemSub_ID_1, 1));
                    items.add(new SettingItem("欢迎语",
                            mainId, ItemSub_ID.ItemSub_ID_2, 0));
                    items.add(new SettingItem("跑车",
                            mainId, ItemSub_ID.ItemSub_ID_3, 0));
                } else if (startVoice == 1) {
                    items.add(new SettingItem("默认",
                            mainId, ItemSub_ID.ItemSub_ID_1, 0));
                    items.add(new SettingItem("欢迎语",
                            mainId, ItemSub_ID.ItemSub_ID_2, 1));
                    items.add(new SettingItem("跑车",
                            mainId, ItemSub_ID.ItemSub_ID_3, 0));
                } else if (startVoice == 2) {
                    items.add(new SettingItem("默认",
                            mainId, ItemSub_ID.ItemSub_ID_1, 0));
                    items.add(new SettingItem("欢迎语",
                            mainId, ItemSub_ID.ItemSub_ID_2, 0));
                    items.add(new SettingItem("跑车",
                            mainId, ItemSub_ID.ItemSub_ID_3, 1));
                }
            } else if (mainId == ItemMain_ID.CAR_LABAYINXIAO) {
                // `hornSound` 0, 1, 2 selects the first, second or third option. Any other value
                // leaves the list empty.
                int hornSound = app.hornSound;
                if (hornSound == 0) {
                    items.add(new SettingItem("默认",
                            mainId, ItemSub_ID.ItemSub_ID_1, 1));
                    items.add(new SettingItem("大小姐",
                            mainId, ItemSub_ID.ItemSub_ID_2, 0));
                    items.add(new SettingItem("喇叭",
                            mainId, ItemSub_ID.ItemSub_ID_3, 0));
                } else if (hornSound == 1) {
                    items.add(new SettingItem("默认",
                            mainId, ItemSub_ID.ItemSub_ID_1, 0));
                    items.add(new SettingItem("大小姐",
                            mainId, ItemSub_ID.ItemSub_ID_2, 1));
                    items.add(new SettingItem("喇叭",
                            mainId, ItemSub_ID.ItemSub_ID_3, 0));
                } else if (hornSound == 2) {
                    items.add(new SettingItem("默认",
                            mainId, ItemSub_ID.ItemSub_ID_1, 0));
                    items.add(new SettingItem("大小姐",
                            mainId, ItemSub_ID.ItemSub_ID_2, 0));
                    items.add(new SettingItem("喇叭",
                            mainId, ItemSub_ID.ItemSub_ID_3, 1));
                }
            } else if (mainId == ItemMain_ID.CAR_START_SPEECHMODE) {
                // The high four bits of deviceState[1]; the mask keeps the result in 0..15. For
                // example, 0x25 gives 2 and selects the second row. Unlike the other categories,
                // any value other than 1, 2 or 3 still lists all three rows, with none selected.
                int speedMode = (app.getBleTools().deviceState[1] >> 4) & 0x0F;
                if (speedMode == 1) {
                    items.add(new SettingItem("节能",
                            mainId, ItemSub_ID.ItemSub_ID_1, 1));
                    items.add(new SettingItem("经济",
                            mainId, ItemSub_ID.ItemSub_ID_2, 0));
                    items.add(new SettingItem("运动",
                            mainId, ItemSub_ID.ItemSub_ID_3, 0));
                } else if (speedMode == 2) {
                    items.add(new SettingItem("节能",
                            mainId, ItemSub_ID.ItemSub_ID_1, 0));
                    items.add(new SettingItem("经济",
                            mainId, ItemSub_ID.ItemSub_ID_2, 1));
                    items.add(new SettingItem("运动",
                            mainId, ItemSub_ID.ItemSub_ID_3, 0));
                } else if (speedMode == 3) {
                    items.add(new SettingItem("节能",
                            mainId, ItemSub_ID.ItemSub_ID_1, 0));
                    items.add(new SettingItem("经济",
                            mainId, ItemSub_ID.ItemSub_ID_2, 0));
                    items.add(new SettingItem("运动",
                            mainId, ItemSub_ID.ItemSub_ID_3, 1));
                } else {
                    items.add(new SettingItem("节能",
                            mainId, ItemSub_ID.ItemSub_ID_1, 0));
                    items.add(new SettingItem("经济",
                            mainId, ItemSub_ID.ItemSub_ID_2, 0));
                    items.add(new SettingItem("运动",
                            mainId, ItemSub_ID.ItemSub_ID_3, 0));
                }
            } else if (mainId == ItemMain_ID.CAR_FIND) {
                // 0 or 1 selects the first or second of two rows. Any other value leaves the list
                // empty.
                int findCarResponse = app.findCarResponse;
                if (findCarResponse == 0) {
                    items.add(new SettingItem("默认",
                            mainId, ItemSub_ID.ItemSub_ID_1, 1));
                    items.add(new SettingItem("欢迎语",
                            mainId, ItemSub_ID.ItemSub_ID_2, 0));
                } else if (findCarResponse == 1) {
                    items.add(new SettingItem("默认",
                            mainId, ItemSub_ID.ItemSub_ID_1, 0));
                    items.add(new SettingItem("欢迎语",
                            mainId, ItemSub_ID.ItemSub_ID_2, 1));
                }
            } else if (mainId == ItemMain_ID.GANYING_JULI) {
                // Values 1 to 3 select the first to third row. 0 or any other value leaves the
                // list empty.
                int sensingDistance = app.sensingDistance;
                if (sensingDistance == 1) {
                    items.add(new SettingItem("近",
                            mainId, ItemSub_ID.ItemSub_ID_1, 1));
                    items.add(new SettingItem("中",
                            mainId, ItemSub_ID.ItemSub_ID_2, 0));
                    items.add(new SettingItem("远",
                            mainId, ItemSub_ID.ItemSub_ID_3, 0));
                } else if (sensingDistance == 2) {
                    items.add(new SettingItem("近",
                            mainId, ItemSub_ID.ItemSub_ID_1, 0));
                    items.add(new SettingItem("中",
                            mainId, ItemSub_ID.ItemSub_ID_2, 1));
                    items.add(new SettingItem("远",
                            mainId, ItemSub_ID.ItemSub_ID_3, 0));
                } else if (sensingDistance == 3) {
                    items.add(new SettingItem("近",
                            mainId, ItemSub_ID.ItemSub_ID_1, 0));
                    items.add(new SettingItem("中",
                            mainId, ItemSub_ID.ItemSub_ID_2, 0));
                    items.add(new SettingItem("远",
                            mainId, ItemSub_ID.ItemSub_ID_3, 1));
                }
            } else if (mainId == ItemMain_ID.ZHENGD_DONG) {
                // The mapping is not in row order: 1 selects the first row, 0 the second and 2 the
                // third. Other values leave the list empty.
                int vibrationLevel = app.vibrationLevel;
                if (vibrationLevel == 1) {
                    items.add(new SettingItem("低",
                            mainId, ItemSub_ID.ItemSub_ID_1, 1));
                    items.add(new SettingItem("中",
                            mainId, ItemSub_ID.ItemSub_ID_2, 0));
                    items.add(new SettingItem("高",
                            mainId, ItemSub_ID.ItemSub_ID_3, 0));
                } else if (vibrationLevel == 0) {
                    items.add(new SettingItem("低",
                            mainId, ItemSub_ID.ItemSub_ID_1, 0));
                    items.add(new SettingItem("中",
                            mainId, ItemSub_ID.ItemSub_ID_2, 1));
                    items.add(new SettingItem("高",
                            mainId, ItemSub_ID.ItemSub_ID_3, 0));
                } else if (vibrationLevel == 2) {
                    items.add(new SettingItem("低",
                            mainId, ItemSub_ID.ItemSub_ID_1, 0));
                    items.add(new SettingItem("中",
                            mainId, ItemSub_ID.ItemSub_ID_2, 0));
                    items.add(new SettingItem("高",
                            mainId, ItemSub_ID.ItemSub_ID_3, 1));
                }
            }
        }
        // Redraws with the new rows. On first use, show() runs onCreate, which installs the click
        // handler on this same adapter.
        adapter.notifyDataSetChanged();
        if (!this.isShowing()) {
            show();
        }
        // Hides the loading view once the rows are shown, whether or not a caller had turned it
        // on.
        showLoading(false);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tapping outside the window cancels the dialog.
        setCanceledOnTouchOutside(true);
        setupListView();
    }
}
