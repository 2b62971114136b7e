/*
 * Shows a balloon with the given text and a "got it" button until the user taps that button. After
 * the tap the popup stays dismissed for good. The dismissed flag lives in the "popups"
 * SharedPreferences, under a key built from the text by HashUtils.hash. show checks that flag
 * before opening the balloon, and a tap on the button goes through setDismissed(true), which saves
 * the flag and closes the balloon if it is open.
 */
package com.pelrezo.gotya.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.pelrezo.gotya.utils.HashUtils;
import com.pelrezo.gotyalite.R;

public class GotItPopup {
	private PopupBalloon balloon;
	private PopupPrefs prefs;

	public GotItPopup(Context context, int resId) {
		this(context, context.getString(resId));
	}

	public GotItPopup(Context context, String popupText) {
		prefs = new PopupPrefs(context);
		// The key comes from the text, so popups with identical text share one dismissed flag, and
		// changed text starts undismissed.
		prefs.withKey(HashUtils.hash(popupText));

		balloon = new PopupBalloon(context);
		balloon.inflateContent(R.layout.button_gotit)
			.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setDismissed(true);
				}
			});
		balloon.setText(popupText);
	}

	/**
	 * Returns false without showing once dismissed, so callers can tell whether the balloon
	 * appeared.
	 */
	public boolean show(View anchor) {
		if (isDismissed()) {
			return false;
		} else {
			balloon.show(anchor);
			return true;
		}
	}

	public void hide() {
		balloon.dismiss();
	}

	public boolean isBalloonShowing() {
		return balloon.isShowing();
	}

	public boolean isDismissed() {
		return prefs.isDismissed();
	}

	public void setDismissed(boolean dismissed) {
		prefs.setDismissed(dismissed);

		// Only a true value closes an open balloon; passing false just clears the stored flag.
		if (dismissed && isBalloonShowing()) {
			hide();
		}
	}


	private static class PopupPrefs {
		private final String prefsName = "popups";
		private SharedPreferences preferences;
		private String key;

		public PopupPrefs(Context context) {
			preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		}

		public boolean isDismissed() {
			// Without a key, or with no stored value, the popup counts as not dismissed.
			return key != null && preferences.getBoolean(key, false);
		}

		public void setDismissed(boolean isDismissed) {
			if (key != null) {
				// commit writes to storage before returning, here on the thread that handled the
				// click.
				preferences.edit().putBoolean(key, isDismissed).commit();
			}
		}

		public PopupPrefs withKey(String key) {
			this.key = key;
			return this;
		}
	}
}
