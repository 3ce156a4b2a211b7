/*
 * Fills a TableLayout with one label-and-value row per key of the chosen table type's label map.
 */
package com.renlavik.edu.utils;

import android.content.Context;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.renlavik.edu.LoginActivity;
import com.renlavik.edu.business.LableMap;

import java.util.Map;

public class Tools {
	public static enum TableType {
		ABOUT
	}

	/**
	 * 按标签表生成表格：每行为标签和对应的值
	 */
	public static void MakeTableLayout(Context context, TableType type, Map<String, String> infoMap,
			TableLayout table) {
		LableMap lableMap = null;
		// ABOUT is the only type; its label map decides which keys appear and in what order.
		switch (type) {
		case ABOUT:
			lableMap = new LoginActivity.AboutLableMap(context);
			break;
		}
		for (String key : lableMap.getLableList()) {
			TableRow row = new TableRow(context);
			TextView lable = new TextView(context);
			lable.setText(lableMap.getLable(key));
			TextView value = new TextView(context);
			// A key missing from infoMap gives null. Rows are appended, so rows already in the
			// table stay.
			value.setText(infoMap.get(key));
			row.addView(lable);
			row.addView(value);
			table.addView(row);
		}
	}
}
