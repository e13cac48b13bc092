/*
 * Loads three fonts from the app's assets into a static map keyed by the TYPEFACE_ constants,
 * which other code reads through getTypefaces. Each new instance rebuilds the whole map and
 * replaces it. getTypefaces returns null until one instance has been created.
 */
package com.oblatia.laputasuegra.manager;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class TypefacesManager {

    public static final String TYPEFACE_HELVETICA = "TYPEFACE_HELVETICA";

    public static final String TYPEFACE_PIER_BOLD = "TYPEFACE_PIER_BOLD";
    public static final String TYPEFACE_PIER_REGULAR = "TYPEFACE_PIER_REGULAR";

    /**
     * Shared by every instance; the most recent constructor call or setTypefaces wins.
     */
    private static Map<String, Typeface> typefaces;

    public TypefacesManager(Context context) {
        setTypefaces(createTypefaces(context));
    }
    
    private Map<String,Typeface> createTypefaces(Context context) {
        Map<String, Typeface> typefaces = new HashMap<>();

        // createFromAsset throws when no asset has the given file name, so a missing font makes
        // construction fail.
        typefaces.put(TYPEFACE_HELVETICA, Typeface.createFromAsset(context.getAssets(), "HelveticaMed.ttf"));

            typefaces.put(TYPEFACE_PIER_BOLD, Typeface.createFromAsset(context.getAssets(), "pier-bold.otf"));
            typefaces.put(TYPEFACE_PIER_REGULAR, Typeface.createFromAsset(context.getAssets(), "pier-regular.otf"));


        return typefaces;
    }

    public static Map<String, Typeface> getTypefaces() {
        return typefaces;
    }

    public static void setTypefaces(Map<String, Typeface> typefaces) {
        TypefacesManager.typefaces = typefaces;
    }
}
