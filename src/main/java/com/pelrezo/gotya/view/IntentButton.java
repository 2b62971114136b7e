/*
 * A button that builds an Intent once, in its constructor, from layout attributes: action, data,
 * MIME type, category, target class and target package. It starts that Intent as an activity on
 * each click. Absent attributes are skipped, so a button with none of them starts an empty Intent.
 */
package com.pelrezo.gotya.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.pelrezo.common.R;

import org.holoeverywhere.widget.Button;

public class IntentButton extends Button {
	/**
	 * Built in the constructor and read by the click listener when it fires.
	 */
	protected Intent intent;

	public IntentButton(Context context) {
		this(context, null);
	}

	public IntentButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public IntentButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IntentButton);
		
		ComponentName component = null;
		
		String action = a.getString(R.styleable.IntentButton_android_action);
		String data = a.getString(R.styleable.IntentButton_android_data);
		String type = a.getString(R.styleable.IntentButton_android_mimeType);
		String category = a.getString(R.styleable.IntentButton_category);
		String cls = a.getString(R.styleable.IntentButton_android_targetClass);
		String pkg = a.getString(R.styleable.IntentButton_android_targetPackage);
		
		// A target class given without a package resolves against the app's own package.
		if(pkg == null)
			pkg = context.getPackageName();
		
		// A component is created only when a class is given; a package on its own does not produce
		// one.
		if(cls != null)
			component = new ComponentName(pkg, cls);
		
		if(action != null)
			intent = new Intent(action);
		else
			intent = new Intent();
		
		if(component != null)
			intent.setComponent(component);
		
		if(category != null)
			intent.addCategory(category);
		
		if(data != null) {
			// Data and type are set together here because Intent.setData alone clears any type.
			if(type != null)
				intent.setDataAndType(Uri.parse(data), type);
			else
				intent.setData(Uri.parse(data));
		}
		
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getContext().startActivity(intent);
			}
		});
		
		// The attribute array is released only after every value has been read; the listener does
		// not use it.
		a.recycle();
	}
}
