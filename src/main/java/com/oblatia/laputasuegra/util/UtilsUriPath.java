package com.oblatia.laputasuegra.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class UtilsUriPath {

	/**
	 * The file path behind a file Uri or a content Uri of the media store (a gallery video); null
	 * when there is none.
	 */
	public static String getPath(Context context, Uri uri) {
		// A file Uri carries its path, so no query is made.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
		if (cursor != null) {
			// An empty result leaves the path null.
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			// Closed whether or not a row was found.
			cursor.close();
		}
		return path;
	}
}
