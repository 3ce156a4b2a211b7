/*
 * Lists messages in a ListView, showing each message's title in the row view that ArrayAdapter
 * inflates from the given layout.
 */
package com.renlavik.edu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renlavik.edu.business.MessageStatus;

import java.util.List;

/**
 * 消息列表：每行显示一条消息的标题
 */
public class DeviceArrayAdapter extends ArrayAdapter<MessageStatus> {

	public DeviceArrayAdapter(Context context, int resource, List<MessageStatus> messages) {
		super(context, resource, messages);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast works only when the row layout is a bare TextView; the title then replaces
		// ArrayAdapter's default toString text.
		TextView row = (TextView) super.getView(position, convertView, parent);
		row.setText(getItem(position).getTitle());
		return row;
	}
}
