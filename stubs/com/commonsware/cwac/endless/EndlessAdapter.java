package com.commonsware.cwac.endless;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/*
 * Stand-in for the CWAC EndlessAdapter, which no registry serves: shows a wrapped adapter's rows
 * and, while more may come, a pending row last. Showing that row runs cacheInBackground() off the
 * main thread, then appendCachedData() on it; the pending row stays only while
 * cacheInBackground() returned true.
 */
public abstract class EndlessAdapter extends BaseAdapter {

    private final ListAdapter mWrapped;
    /**
     * Only a finished load changes this here; the CWAC adapter also has stopAppending and
     * restartAppending.
     */
    private boolean mKeepOnAppending = true;
    private boolean mLoading;

    public EndlessAdapter(ListAdapter wrapped) {
        mWrapped = wrapped;
        // The list watches this adapter, so changes of the wrapped one are passed on.
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    protected abstract boolean cacheInBackground();

    protected abstract void appendCachedData();

    protected abstract View getPendingView(ViewGroup parent);

    public ListAdapter getWrappedAdapter() {
        return mWrapped;
    }

    @Override
    public int getCount() {
        return mWrapped.getCount() + (mKeepOnAppending ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return position < mWrapped.getCount() ? mWrapped.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position < mWrapped.getCount() ? mWrapped.getItemId(position) : -1;
    }

    @Override
    public int getViewTypeCount() {
        return mWrapped.getViewTypeCount();
    }

    /**
     * The pending row is never recycled into a wrapped row.
     */
    @Override
    public int getItemViewType(int position) {
        return position < mWrapped.getCount() ? mWrapped.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < mWrapped.getCount()) {
            return mWrapped.getView(position, convertView, parent);
        }
        if (!mLoading) {
            mLoading = true;
            new AppendTask().execute();
        }
        return getPendingView(parent);
    }

    private class AppendTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return cacheInBackground();
        }

        @Override
        protected void onPostExecute(Boolean keepOnAppending) {
            appendCachedData();
            mKeepOnAppending = keepOnAppending;
            mLoading = false;
            notifyDataSetChanged();
        }
    }
}
