/*
 * Adapter for saved usernames: each row shows one name with a delete icon. The delete listener
 * gets the row's position, and the item listener gets the tapped name. The adapter reads the
 * caller's list directly, so after the caller changes it, notifyDataSetChanged must run to redraw.
 */
package com.zw.mylibrary.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zw.xiyou.R;

import java.util.List;

public class UsernameAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> usernames;
    private final OnDeleteClickListener onDeleteClickListener;
    private final OnItemClickListener onItemClickListener;

    public UsernameAdapter(Context context, List<String> usernames, OnDeleteClickListener onDeleteClickListener, OnItemClickListener onItemClickListener) {
        this.context = context;
        this.usernames = usernames;
        this.onDeleteClickListener = onDeleteClickListener;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getCount() {
        return usernames.size();
    }

    @Override
    public Object getItem(int position) {
        return usernames.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index doubles as the id, so ids shift when an earlier entry is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; a layout is inflated only when no view was passed in.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_with_delete, parent, false);
        }

        TextView usernameText = convertView.findViewById(R.id.usernameText);
        ImageView deleteButton = convertView.findViewById(R.id.deleteButton);

        usernameText.setText(usernames.get(position));

        // Listeners are set again on every bind, so a recycled row reports its current position
        // and name, not those of the row it showed before.
        deleteButton.setOnClickListener(v -> {
            if (onDeleteClickListener != null) {
                onDeleteClickListener.onDeleteClick(position);
            }
        });

        convertView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(usernames.get(position));
            }
        });

        return convertView;
    }

    public interface OnDeleteClickListener {
        void onDeleteClick(int position);
    }

    public interface OnItemClickListener {
        void onItemClick(String username);
    }
}
