/*
 * TextView that sets the Helvetica typeface from TypefacesManager in each of its constructors. In
 * edit mode the typeface is left alone, so the layout editor shows the default font and doesn't
 * need the manager loaded.
 */
package com.oblatia.laputasuegra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.oblatia.laputasuegra.manager.TypefacesManager;

public class HelveticaTextView extends TextView {

    public HelveticaTextView(Context context) {
        super(context);
        myCreate();
    }

    public HelveticaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        myCreate();
    }

    public HelveticaTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        myCreate();
    }

    private void myCreate() {
        if (isInEditMode() == false) {
            setTypeface(TypefacesManager.getTypefaces().get(TypefacesManager.TYPEFACE_HELVETICA));
        }
    }
}
