/*
 * Wraps WallAdapter in the CWAC EndlessAdapter so the wall loads files one page at a time. When
 * the pending row appears, cacheInBackground queries the next page on a background thread using
 * the skip offset and stores it in newFiles; appendCachedData then adds those files on the UI
 * thread to the wrapped adapter, which writes them into the session's file list. appendCachedData
 * relies on cacheInBackground having run first to fill newFiles.
 */
package com.oblatia.laputasuegra.activity.wall;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.manager.ParseManager;
import com.oblatia.laputasuegra.model.FileParse;
import com.oblatia.laputasuegra.model.WeddingUserParse;
import com.parse.ParseException;

import java.util.List;

public class WallEndlessAdapter extends EndlessAdapter {

    private WallAdapter.WallAdapterInterface wallAdapterInterface;
    private WeddingUserParse weddingUserParse;

    private List<FileParse> newFiles;
    /**
     * Offset of the next page; it grows only after a successful query.
     */
    private int skip = 0;

    /**
     * True only while the query runs; public so other code can check whether a page is being
     * fetched.
     */
    public boolean searchInBackground;

    public WallEndlessAdapter(Context context, WallAdapter.WallAdapterInterface wallAdapterInterface, WeddingUserParse weddingUserParse) {
        super(new WallAdapter(context, wallAdapterInterface));

        this.wallAdapterInterface = wallAdapterInterface;
        this.weddingUserParse = weddingUserParse;

        searchInBackground = false;

    }

    @Override
    protected boolean cacheInBackground() {
        boolean result = true;

        newFiles = null;

        searchInBackground = true;
        try {
            newFiles = wallAdapterInterface.getActivitySession().getParseManager().findFiles(skip, weddingUserParse);
            // An exception jumps past this line, so a failed page is asked for again at the same
            // offset; with a page size of N the offsets go 0, N, 2N.
            skip += ParseManager.PAGE_SIZE;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        searchInBackground = false;

        // A page with fewer than 10 files means there is nothing more to load; a failed query
        // (newFiles null) keeps the pending row, so the page is asked for again.
        if (newFiles != null && newFiles.size() != ParseManager.PAGE_SIZE) {
            result = false;
        }

        return result;
    }

    @Override
    protected void appendCachedData() {
        // newFiles is null after a failed query, and then nothing is added.
        if (newFiles != null) {
            WallAdapter adapter = (WallAdapter) getWrappedAdapter();
            for (FileParse cloudfile : newFiles) {
                adapter.add(cloudfile);
            }
        }
    }

    @Override
    protected View getPendingView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_loading, null);
    }
}
