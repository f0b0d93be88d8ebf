/*
 * Gives a FragmentActivity the behavior of a list activity: each content change looks up the list
 * and empty views, routes item clicks to an overridable hook and reattaches the stored adapter. If
 * no content has been set yet, getListView and setListAdapter inflate a default layout first. Each
 * content change also posts a focus request to the handler, and onDestroy removes any request
 * still pending.
 */
package com.zalvevik.gba.platform;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalvevik.gbafree.R;

// ListActivity-style base built on FragmentActivity.
public abstract class ListBaseActivity extends FragmentActivity {
    private Handler handler = new Handler();
    private boolean contentReady = false;
    protected ListAdapter adapter;
    protected ListView listView;
    
    /**
     * Runs later on the main thread so the list is offered as focusable only after the new layout
     * is in place.
     */
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            listView.focusableViewAvailable(listView);
        }
    };
    
    private AdapterView.OnItemClickListener itemClickListener =
            new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                long id) {
            onListItemClick((ListView) parent, v, position, id);
        }
    };

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(focusRunnable);
        super.onDestroy();
    }
    
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        View emptyView = findViewById(android.R.id.empty);
        listView = (ListView) findViewById(android.R.id.list);
        
        if (emptyView != null) {
            listView.setEmptyView(emptyView);
        }
        
        listView.setOnItemClickListener(itemClickListener);
        
        // Skipped on the first content change; on later ones the stored adapter is attached to the
        // newly found list view.
        if (contentReady) {
            setListAdapter(adapter);
        }
        
        handler.post(focusRunnable);
        contentReady = true;
    }
    
    public void setListAdapter(ListAdapter adapter) {
        synchronized (this) {
            ensureContent();
            this.adapter = adapter;
            listView.setAdapter(adapter);
        }
    }
    
    public ListView getListView() {
        ensureContent();
        return listView;
    }
    
    private void ensureContent() {
        // Setting the content view triggers onContentChanged, which assigns listView before this
        // method returns.
        if (listView == null) {
            setContentView(R.layout.list_content_simple);
        }
    }
    
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Does nothing by default.
    }
}
