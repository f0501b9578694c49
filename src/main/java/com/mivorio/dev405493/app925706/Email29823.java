/*
 * Reads an address, subject and body from string resources through the application context and
 * passes them, with the caller's own context, to EmailUtils.sendEmail.
 */
package com.mivorio.dev405493.app925706;

import android.content.Context;
import android.content.res.Resources;

public class Email29823 {

    public void runIntent(Context context) {
        Context appContext = context.getApplicationContext();
        Resources res = appContext.getResources();
        String address = res.getString(R.string.Email29823_address);
        String subject = res.getString(R.string.Email29823_subject);
        String text = res.getString(R.string.Email29823_text);

        EmailUtils.sendEmail(context, address, subject, text);
    }
}
