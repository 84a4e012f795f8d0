/*
 * Gives subclasses a list screen: they set a layout containing android.R.id.list, call
 * setListAdapter, and override the empty hook to act on row taps.
 */
package com.galrator.cloudeftpossdk;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * An action-bar screen holding a list, the layout's @android:id/list. A tapped row is handed to
 * onListItemClick.
 */
class BaseListActivity extends BaseActionBarActivity {

    /**
     * Must be called after setContentView with a layout that has android.R.id.list; each call sets
     * a new adapter and listener.
     */
    void setListAdapter(ListAdapter adapter) {
        final ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(listView, view, position, id);
            }
        });
    }

    /**
     * Empty by default, so taps do nothing unless a subclass overrides it.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }
}
