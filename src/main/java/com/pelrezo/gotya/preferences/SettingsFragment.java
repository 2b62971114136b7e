package com.pelrezo.gotya.preferences;

/**
 * The settings panel behind the main screen's sliding menu; all the settings there are, the Drive
 * settings.
 */
public class SettingsFragment extends PreferenceScreenFragment {
}
