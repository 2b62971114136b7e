// Stand-in for HoloEverywhere (not served): a Fragment showing a ListView, with a progress indicator while the list is hidden.
package org.holoeverywhere.app;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

public class ListFragment extends Fragment {
    private ListAdapter adapter;
    private ListView list;
    private TextView emptyView;
    private View progressContainer;
    private View listContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);

        // Shown instead of the list while setListShown(false) is in effect.
        FrameLayout progress = new FrameLayout(context);
        progress.addView(new ProgressBar(context), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The progress indicator starts hidden and the list shown even before any adapter is set,
        // unlike the support library's ListFragment, which shows its progress until setListAdapter
        // is first called.
        progress.setVisibility(View.GONE);
        root.addView(progress, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout lists = new FrameLayout(context);
        ListView listView = new ListView(context);
        listView.setId(android.R.id.list);
        lists.addView(listView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView empty = new TextView(context);
        empty.setId(android.R.id.empty);
        empty.setGravity(Gravity.CENTER);
        lists.addView(empty, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(lists, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressContainer = progress;
        listContainer = lists;
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = (ListView) view.findViewById(android.R.id.list);
        emptyView = (TextView) view.findViewById(android.R.id.empty);
        // The empty text shows in place of the list while the adapter has no items.
        list.setEmptyView(emptyView);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onListItemClick((ListView) parent, v, position, id);
            }
        });
        // An adapter set before the view existed is handed to the list now.
        if (adapter != null) {
            list.setAdapter(adapter);
        }
    }

    @Override
    public void onDestroyView() {
        list = null;
        emptyView = null;
        progressContainer = null;
        listContainer = null;
        super.onDestroyView();
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    public void setListAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        if (list != null) {
            list.setAdapter(adapter);
        }
    }

    public void setListShown(boolean shown) {
        // Called before onCreateView or after onDestroyView, this throws a NullPointerException in
        // this stub, where the support library's ListFragment throws IllegalStateException.
        progressContainer.setVisibility(shown ? View.GONE : View.VISIBLE);
        listContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    public void setEmptyText(CharSequence text) {
        emptyView.setText(text);
    }
}
