/*
 * Gives share code the app's label resource and its text for use when no track is known; resolve's
 * result is meant to be passed to getText.
 */
package com.mivorio.dev405493.app925706;

import android.content.Context;

/**
 * What a share names when no track is known: the app.
 */
public final class ShareDefaults {

    private ShareDefaults() {
    }

    /** The app label's string resource. */
    public static int resolve(Context context) {
        // labelRes is 0 when the manifest label is not a resource, and getText with 0 then throws
        // Resources.NotFoundException.
        return context.getApplicationInfo().labelRes;
    }

    /** The text of the resource that resolve gave. */
    public static CharSequence getText(Context context, int labelRes) {
        return context.getText(labelRes);
    }
}
