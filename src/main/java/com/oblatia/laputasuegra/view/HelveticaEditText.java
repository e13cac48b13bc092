/*
 * EditText that applies the Helvetica typeface from TypefacesManager's shared map in each of its
 * constructors. The lookup is skipped in edit mode, so layout previews render with the default
 * font and don't need the manager.
 */
package com.oblatia.laputasuegra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.oblatia.laputasuegra.manager.TypefacesManager;

public class HelveticaEditText extends EditText {

    public HelveticaEditText(Context context) {
        super(context);
        myCreate();
    }

    public HelveticaEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        myCreate();
    }

    public HelveticaEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        myCreate();
    }

    private void myCreate() {
        if (isInEditMode() == false) {
            setTypeface(TypefacesManager.getTypefaces().get(TypefacesManager.TYPEFACE_HELVETICA));
        }
    }
}
