/*
 * Binds a list of AppInfo entries into compatibility_item rows, each showing an icon, a label and
 * a sublabel. getView inflates a row only when no recycled view is offered. It keeps the row's
 * child views in a ViewHolder stored as the view's tag, so recycled rows skip findViewById.
 */
package com.oppo.ota.compability;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oppo.ota.R;

import java.util.List;

public class CompatibilityAdapter extends BaseAdapter {

    private Context mContext;
    private List<AppInfo> mAppInfos;


    public CompatibilityAdapter(Context cxt,List<AppInfo> appInfos) {
        super();
        mContext = cxt;
        mAppInfos = appInfos;
    }


    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list never asks getItem or getView for a
        // position.
        return mAppInfos == null ? 0 : mAppInfos.size();
    }
    @Override
    public AppInfo getItem(int position) {
        return mAppInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.compatibility_item, parent, false);
            holder = new ViewHolder();
            holder.mIcon = (ImageView) convertView.findViewById(R.id.iv_compatibility_item_icon);
            holder.mLabel = (TextView) convertView.findViewById(R.id.tv_compatibility_item_label);
            holder.mSublabel = (TextView) convertView.findViewById(R.id.tv_compatibility_item_sublabel);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AppInfo data = getItem(position);
        holder.mIcon.setImageDrawable(data.icon);
        holder.mLabel.setText(data.label);
        holder.mSublabel.setText(data.sublabel);

        return convertView;
    }


    private class ViewHolder {
        ImageView mIcon;
        TextView mLabel;
        TextView mSublabel;
    }


}
