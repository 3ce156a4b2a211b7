/*
 * A password preference whose dialog edits the value stored under config_userpwd in the app's
 * default shared preferences. The constructor sets the dialog's texts and layout. onBindDialogView
 * fills the text field from the stored value each time the dialog opens, and onDialogClosed writes
 * the field back only on confirm. pwdText is assigned at bind time, so onDialogClosed relies on
 * the dialog having been bound first.
 */
package com.renlavik.edu;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class MyDailog extends DialogPreference {
	
	SharedPreferences prefs = null;
	TextView pwdText = null;
	
	
	public MyDailog(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The password is read and written through this object directly by key, not through the
		// preference's own persist calls.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		setDefaultValue("admin");
		setPersistent(true);
		setNegativeButtonText("取消");
		setPositiveButtonText("确认");
		setDialogTitle("输入密码");
		setSummary("请输入密码");
		setTitle("密码");
		setDialogLayoutResource(R.layout.password);
	}
	
	@Override
	protected void onBindDialogView(View view){
		super.onBindDialogView(view);
		pwdText = (TextView)view.findViewById(R.id.editTextpwd);
		pwdText.setText(prefs.getString("config_userpwd", ""));
		
		pwdText.addTextChangedListener(new TextWatcher() {
        	
        	@Override
        	public void afterTextChanged(Editable s) {
        		
        		
        	}
        	
        	@Override
        	public void beforeTextChanged(CharSequence s, int start, int count,
        			int after) {
        		
        	}
        	
        	@Override
        	public void onTextChanged(CharSequence s, int start, int before,
        			int count) {
        	}

			
        });
	}
	@Override
	protected void onDialogClosed (boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// only the confirm button stores the entered password
		if (positiveResult) {
			// commit writes synchronously, so the new password is stored before this method
			// returns.
			prefs.edit().putString("config_userpwd",pwdText.getText().toString()).commit();
		}
	}
	
}
