package com.eltavo.monospace;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads the fonts shipped in assets/fonts once and keeps them.
 */
public class TypeFaceProvider {

    private static final HashMap<String, Typeface> sTypefaces = new HashMap<>();

    /** A font from assets/fonts/&lt;name&gt;.ttf, e.g. "RobotoMono-Regular". */
    public static synchronized Typeface getTypeFace(Context context, String name) {
        Typeface typeface = sTypefaces.get(name);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
            sTypefaces.put(name, typeface);
        }
        return typeface;
    }

    /**
     * The editor's font for the "typeface" setting: 0 Roboto Mono (the app's own), 1 the system
     * monospace, 2 sans serif, 3 serif.
     */
    public static Typeface getSpecificTypeFace(Context context, int index, int style) {
        Typeface family;
        switch (index) {
            case 1:
                family = Typeface.MONOSPACE;
                break;
            case 2:
                family = Typeface.SANS_SERIF;
                break;
            case 3:
                family = Typeface.SERIF;
                break;
            default:
                family = getTypeFace(context, "RobotoMono-Regular");
                break;
        }
        return Typeface.create(family, style);
    }
}
