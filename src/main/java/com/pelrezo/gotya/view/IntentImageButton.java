/*
 * The same attribute-driven Intent launcher as IntentButton, built on the platform ImageButton.
 * The constructor reads action, data, MIME type, category and target class or package, assembles
 * one Intent, and starts it as an activity on every click.
 */
package com.pelrezo.gotya.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.pelrezo.common.R;

public class IntentImageButton extends ImageButton {
	/**
	 * Created once per view; every click starts this same object.
	 */
	protected Intent intent;

	public IntentImageButton(Context context) {
		this(context, null);
	}

	public IntentImageButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public IntentImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IntentImageButton);
		
		ComponentName component = null;
		
		String action = a.getString(R.styleable.IntentImageButton_android_action);
		String data = a.getString(R.styleable.IntentImageButton_android_data);
		String type = a.getString(R.styleable.IntentImageButton_android_mimeType);
		String category = a.getString(R.styleable.IntentImageButton_category);
		String cls = a.getString(R.styleable.IntentImageButton_android_targetClass);
		String pkg = a.getString(R.styleable.IntentImageButton_android_targetPackage);
		
		// The app's own package is the default when only a target class is given.
		if(pkg == null)
			pkg = context.getPackageName();
		
		// No component is set unless a class attribute exists.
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
		
		// When a MIME type is present it is applied together with the data URI, because setData by
		// itself resets the type.
		if(data != null) {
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
		
		// Recycled after all values have been read into locals.
		a.recycle();
	}
}
