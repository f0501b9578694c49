/*
 * Builds an ACTION_SENDTO intent with a mailto URI, so only mail apps handle it. It fills in the
 * address, subject and body extras, then starts the intent.
 */
package com.mivorio.dev405493.app925706;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a message to the user's mail app.
 */
public final class EmailUtils {

    private EmailUtils() {
    }

    /**
     * Starts a mail intent to the address with the subject and text, from the given context.
     */
    public static void sendEmail(Context context, String address, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A context that is not an activity has no task to start the mail app in.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // startActivity throws ActivityNotFoundException when no app handles mailto; the exception
        // is not caught here.
        context.startActivity(intent);
    }
}
