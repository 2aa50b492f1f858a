/*
 * Shows a list of package files, one map per row, with an icon, name, size, install state, an
 * expandable option panel and, when the static checkbox flag is on, a selection checkbox. Checked
 * rows are tracked in mSelectors by their AbsolutePath and mirrored into each map's is_selected
 * entry. Every change rewrites the count on the owning activity's delete-all button. Deleting
 * removes the file on a worker thread, then hands back to mHandler, which drops the row, lowers
 * the activity's AllFileSize and refreshes the summary text. setActivity must be called before
 * rows are bound or any click or message is handled, since all of these reach into the activity's
 * views.
 */
package com.galnovio.gfan.ui.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.util.Utils;
import com.galnovio.gfan.ui.activity.PackageManagementActivity;
import com.galnovio.gfan.ui.dialog.AlertDialogS;
import com.galnovio.gfan.ui.widget.MyPopupWindow;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class PackageManagementAdapter extends BaseAdapter
{
    /**
     * Row maps read here use the keys icon_url (a Drawable), name, app_size (a numeric string),
     * version_type (Integer 0, 1 or 2), fileName and AbsolutePath, plus optional is_selected and
     * is_extanded Booleans. The constructor replaces this initial empty list with the caller's
     * list.
     */
    public ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
    
    /**
     * Holds the AbsolutePath of each checked row. Because it is a set, the same path counts once.
     * Its size is shown on the delete-all button and compared with mData.size() to decide whether
     * to tick the select-all box.
     */
    public HashSet<String>mSelectors = new HashSet<String>();

    private PackageManagementActivity mActivity;

    private LayoutInflater mInflater;

    private Context mContext;

    /**
     * Progress dialog shown while a file is deleted. READY dismisses it, so a READY message should
     * only follow a deletion that created it.
     */
    private ProgressDialog mDaleteDialog;

    private static final int READY = 0;

    private static final String TAG = PackageManagementAdapter.class.getSimpleName();

    /**
     * Static, so the checkbox mode is shared by every instance of this adapter; getView reads it
     * each time a row is bound.
     */
    private static boolean isCheckboxFlag;

    private static final String KEY_POSITION = "position";

    private static final String KEY_VIEW = "view";

    private static final String KEY_EXTANDEDMENU = "is_extanded";

    private MyPopupWindow mPopwindow;

    /**
     * Returning true consumes every touch event delivered to a view that carries this listener.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener()
    {
        public boolean onTouch(View v, MotionEvent event)
        {
            return true;
        }
    };

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the adapter. Deletion results are posted here so that list and view changes happen
     * on that thread.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg)
        {
            // This pattern drops a zero integer part, so 0.5 formats as .50, which is why the
            // below-1 branch prefixes a 0 to give 0.50. A value of 12.3 formats as 12.30.
            DecimalFormat df = new DecimalFormat("###.00");
            switch (msg.what)
            {
            case READY:
                mDaleteDialog.dismiss();
                // When the last row is gone, the activity switches to its empty state and the
                // delete-all bar and summary line are hidden.
                if (mData.size() == 0)
                {
                    mActivity.refreshNoFiles(true);
                    PackageManagementAdapter.this.notifyDataSetChanged();
                    mActivity.manager_down_all_bar.setVisibility(View.GONE);
                    mActivity.mFileAbsolutePath.setVisibility(View.GONE);
                }
                else
                {
                    PackageManagementAdapter.this.notifyDataSetChanged();
                    mActivity.all_delete_button.setText(String.format(
                            mActivity.getString(R.string.all_delete), mSelectors.size()));
                    if (mActivity.AllFileSize < 1)
                    {
                        mActivity.mFileAbsolutePath.setText(mContext.getString(
                                R.string.text_scanning_off, getCount(), "0"
                                        + df.format(mActivity.AllFileSize)));
                    }
                    else
                    {
                        mActivity.mFileAbsolutePath.setText(mContext.getString(
                                R.string.text_scanning_off, getCount(), df
                                        .format(mActivity.AllFileSize)));
                    }
                }
                // Hands the activity the same list object, so later changes made here are seen
                // there too.
                mActivity.mData = mData;

                break;
            // Sent after an install starts; it clears the select-all box and shows a count of 0.
            case 1:
                mActivity.all_delete_cb.setChecked(false);
                mActivity.all_delete_button.setText(String.format(mActivity
                        .getString(R.string.all_delete), 0));
                break;
            }
        };
    };

    public PackageManagementAdapter(ArrayList<HashMap<String, Object>> data, Context context)
    {
        // Keeps the caller's list itself rather than a copy, so rows removed here are also removed
        // from the caller's list.
        mData = data;
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    public static boolean isCheckboxFlag()
    {
        return isCheckboxFlag;
    }

    public static void setCheckboxFlag(boolean isCheckboxFlag)
    {
        PackageManagementAdapter.isCheckboxFlag = isCheckboxFlag;
    }

    public void clearData()
    {
        if (mData != null)
        {
            mData.clear();
            this.notifyDataSetChanged();
        }
    }

    public int getCount()
    {
        // Reports 0 once recycle has set the list to null.
        return mData == null ? 0 : mData.size();
    }

    public Object getItem(int position)
    {
        return mData.get(position);
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent)
    {
        Utils.E(TAG + "  position:" + position);
        ViewHolder holder;
        // A new row is inflated and its child lookups are cached only once; recycled rows reuse
        // the ViewHolder stored in their tag.
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.package_manager_item_layout, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        if (null != mData)
        {
            Map<String, Object> map = mData.get(position);
            holder.mIncoImageView.setBackgroundDrawable((Drawable) map.get("icon_url"));
            holder.mNameTextView.setText(map.get("name").toString());

            Utils.E(TAG + "    getView: map :" + String.valueOf(mData.get(position)));

            // The row index is stored on the checkbox so the listener below finds the map of
            // whichever row the recycled view now shows.
            holder.checkbox_package.setTag(position);
            holder.checkbox_package.setClickable(false);
            System.out.println("isCheckboxFlag()         "+isCheckboxFlag());
            if(isCheckboxFlag())
            {
                holder.checkbox_package.setClickable(true);
                // The old listener is detached before the checked state is restored. Otherwise
                // setChecked would fire it and add or remove a path for a row the user did not
                // touch.
                holder.checkbox_package.setOnCheckedChangeListener(null);
                if(mData.get(position).get("is_selected") == null)
                {
                    holder.checkbox_package.setChecked(false);
                }else {
                    
                  holder.checkbox_package.setChecked((Boolean)mData.get(position).get("is_selected"));
                }
                holder.checkbox_package
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                        {

                            public void onCheckedChanged(CompoundButton buttonView,
                                    boolean isChecked)
                            {
                                // Reports a client event with fixed codes on every toggle, before
                                // the selection is updated.
                                MarketAPI.ClientEventReport(mContext,
                                        12001, 4001, null);
                                int tag = (Integer) buttonView.getTag();
                                Map<String, Object> map = mData.get(tag);
                                map.put("is_selected", isChecked);
                                Utils.E(TAG + "onCheckedChangedm pos:" + tag + "    isChecked:"
                                        + isChecked);
                                if (isChecked)
                                {
                                    mSelectors.add((String) map.get("AbsolutePath"));
                                    System.out.println(TAG+"onCheckedChangedmSelectors:"+mSelectors.size()+"mData.size()"+mData.size());
                                    // All rows count as checked only when the number of distinct
                                    // paths equals the row count, for example 3 of 3; only then is
                                    // the select-all box ticked.
                                    if (mSelectors.size()==mData.size())
                                    {
                                        mActivity.all_delete_cb.setChecked(true);
                                    }
                                    mActivity.all_delete_button
                                            .setText(String.format(mActivity
                                                    .getString(R.string.all_delete),
                                                    mSelectors.size()));
                                }
                                else
                                {
                                    mSelectors.remove((String) map.get("AbsolutePath"));
                                    Utils.E(TAG + "onCheckedChangedmSelectors:"
                                            + mSelectors.size());
                                    // Any uncheck means not every row is selected, so the
                                    // select-all box is cleared.
                                    mActivity.all_delete_cb.setChecked(false);
                                    mActivity.all_delete_button
                                            .setText(String.format(mActivity
                                                    .getString(R.string.all_delete),
                                                    mSelectors.size()));
                                }
                            }
                        });
            }
            // app_size is shown with an M appended; the same string is parsed as a number when the
            // row is deleted.
            holder.mSizeTextView.setText(map.get("app_size").toString()+"M");
           
            ItemListener itemListener = new ItemListener(position);
            // A version_type other than 0, 1 or 2 leaves the recycled row's previous install views
            // unchanged, and a missing value fails on unboxing.
            switch ((Integer) map.get("version_type"))
            {
            case 1:
            case 2:
                // 安装
                holder.iv_operation.setVisibility(View.VISIBLE);
                holder.tv_package_install.setText("未安装");
                holder.tv_package_install.setTextColor(mActivity.getResources().getColor(
                        R.color.orange));
                holder.tv_install_state.setText("安装");
                holder.tv_install_state.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.btn_manager_pop_install_selector, 0, 0);
                holder.tv_install_state.setEnabled(true);
                break;
            case 0:
                // 已安装
                holder.iv_operation.setVisibility(View.INVISIBLE);
                holder.tv_package_install.setText("已安装");
                holder.tv_package_install.setTextColor(mActivity.getResources().getColor(
                        R.color.item_size_textcolor));
                holder.tv_install_state.setText("已安装");
                holder.tv_install_state.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.manager_pop_installed, 0, 0);
                holder.tv_install_state.setEnabled(false);
                break;
            }
            // A row with no is_extanded entry is shown collapsed.
            Object isextanded = map.get(KEY_EXTANDEDMENU);
            isextanded = (isextanded == null ? false : isextanded);
            boolean isextand = (Boolean) isextanded;
            holder.ll_option.setVisibility(isextand ? View.VISIBLE : View.GONE);
            holder.iv_operation
                    .setImageResource(isextand ? R.drawable.up_arrow : R.drawable.down_arrow);
            // One tag map is shared by the arrow, install and delete views. From whichever of them
            // is clicked, ItemListener can find the row index, the option panel to toggle and the
            // file path.
            HashMap<String, Object> extandedMap = new HashMap<String, Object>();
            extandedMap.put(KEY_POSITION, position);
            extandedMap.put(KEY_VIEW, holder.ll_option);
            extandedMap.put("fileName", map.get("fileName"));
            holder.iv_operation.setTag(extandedMap);
            holder.tv_install_state.setTag(extandedMap);
            holder.btn_package_delete.setTag(extandedMap);
            holder.iv_operation.setOnClickListener(itemListener);
            holder.tv_install_state.setOnClickListener(itemListener);
            holder.btn_package_delete.setOnClickListener(itemListener);
        }
        return convertView;
    }

    public void recycle()
    {
        // Afterwards the adapter holds no list, inflater or context; getCount returns 0 until
        // setData supplies a new list.
        mData.clear();
        mData = null;
        mInflater = null;
        mContext = null;
        mDaleteDialog = null;
        
    }

    class ItemListener implements View.OnClickListener
    {
        private int mPosition;

        ItemListener(int position)
        {
            mPosition = position;
        }

        public void onClick(View v)
        {

            // The row index and path come from the tag set in getView, so they match the most
            // recent bind of the clicked view.
            HashMap<String, Object> tag = (HashMap<String, Object>) v.getTag();
            final int position = (Integer) tag.get(KEY_POSITION);
            final String filePath = tag.get("fileName").toString();
            switch (v.getId())
            {
            case R.id.iv_operation:
                //操作按钮
                View view = (View) tag.get(KEY_VIEW);
                switch (view.getVisibility())
                {
                case View.VISIBLE:
                    view.setVisibility(View.GONE);
                    ((ImageView) v).setImageResource(R.drawable.down_arrow);
                    // The open or closed state is saved in the row map so that getView restores it
                    // when the view is recycled.
                    mData.get(position).put(KEY_EXTANDEDMENU, false);
                    break;
                case View.GONE:
                    ((ImageView) v).setImageResource(R.drawable.up_arrow);
                    view.setVisibility(View.VISIBLE);
                    mData.get(position).put(KEY_EXTANDEDMENU, true);
                    break;
                }

                break;
                
            case R.id.btn_package_delete:

                 // Runs only when the confirm button is pressed. It shows the progress dialog,
                 // deletes the file off the calling thread, then posts the list update back to
                 // mHandler.
                 DialogInterface.OnClickListener alerdialog = new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        mDaleteDialog = ProgressDialog.show(
                                mActivity,
                                mActivity
                                        .getString(R.string.progress_dialog_title),
                                mActivity
                                        .getString(R.string.progress_dialog_message));
                        Log.i("delete file", "" + filePath);
                        new Thread(new Runnable() {

                            @Override
                            public void run()
                            {
                                Utils.deleteFile(filePath);
                                mHandler.post(new Runnable() {

                                    @Override
                                    public void run()
                                    {
                                        // Removes the row by the index captured when it was bound;
                                        // this runs on mHandler's thread, where the READY refresh
                                        // also happens.
                                        Map<String, Object> map = (Map<String, Object>)mData.remove(position);
                                        mSelectors.remove((String) map.get("AbsolutePath"));
                                        String str = (String) map.get("app_size");
                                        // AllFileSize drops by this row's size; for example, 40.0
                                        // minus "12.5" leaves 27.5. A non-numeric app_size makes
                                        // Double.valueOf throw NumberFormatException.
                                        mActivity.AllFileSize =mActivity.AllFileSize - Double.valueOf(str);
                                        System.out.println(str);
                                        mHandler.sendEmptyMessage(READY);
                                    }
                                });
                            }
                        }).start();                       
                    }
                };
                
                new AlertDialogS.Builder(mContext).setTitle("温馨提示").setMessage("确定要删除吗？")
                .setPositiveButton("确定", alerdialog)
                .setNegativeButton("取消", null).create().show();
    
        
                break;
                
            case R.id.tv_option_install_state:
                //安装按钮
                Log.i("notinstall", "" + filePath);
                // Installing clears every selection, both in the activity and in mSelectors,
                // before the installer starts; message 1 then resets the select-all controls.
                mActivity.selectAll(false);
                mSelectors.clear();
                Utils.installApk(mContext, new File(filePath));

                mHandler.sendEmptyMessage(1);
                break;

            }
        }
    }

    /**
     * Holds the row's child views, found once at inflation, so rebinding a recycled row needs no
     * lookups.
     */
    public class ViewHolder
    {
        public ImageView mIncoImageView;

        public TextView mNameTextView;

        public ImageView iv_operation;

        public TextView mSizeTextView;

        public LinearLayout ll_option;

        public TextView tv_install_state;

        public TextView tv_package_install;

        public TextView btn_package_delete;

        public CheckBox checkbox_package;

        public ViewHolder(View view)
        {
            mIncoImageView = (ImageView) view.findViewById(R.id.not_common_item_icon);
            mNameTextView = (TextView) view.findViewById(R.id.not_tv_item_name);
            iv_operation = (ImageView) view.findViewById(R.id.iv_operation);
            mSizeTextView = (TextView) view.findViewById(R.id.not_tv_item_size);
            ll_option = (LinearLayout) view.findViewById(R.id.ll_option);
            tv_install_state = (TextView) view.findViewById(R.id.tv_option_install_state);
            tv_package_install = (TextView) view.findViewById(R.id.tv_item_installation_state);
            btn_package_delete = (TextView) view.findViewById(R.id.btn_package_delete);
            checkbox_package = (CheckBox) view.findViewById(R.id.checkbox_package);
        }
    }

    public void setData(ArrayList<HashMap<String, Object>> data)
    {
        // Copies the list, so later changes to the caller's list do not reach the adapter,
        // although the row maps themselves are shared.
        mData = new ArrayList<HashMap<String, Object>>(data);
        notifyDataSetChanged();
    }

    /**
     * Must be called before any row is bound, since getView, the click handlers and mHandler all
     * use the activity's resources and views.
     */
    public void setActivity(PackageManagementActivity activity)
    {
        mActivity = activity;
    }
}
