// Stand-in for HoloEverywhere (not served): the framework ArrayAdapter under the HoloEverywhere name.
package org.holoeverywhere.widget;

import android.content.Context;

public class ArrayAdapter<T> extends android.widget.ArrayAdapter<T> {

    public ArrayAdapter(Context context, int resource) {
        super(context, resource);
    }
}
