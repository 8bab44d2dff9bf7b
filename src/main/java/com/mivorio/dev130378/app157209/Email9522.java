/*
 * Sends one fixed email whose recipient, subject and body all come from string resources.
 */
package com.mivorio.dev130378.app157209;

import android.content.Context;
import android.content.res.Resources;

public class Email9522 {
    public void runIntent(Context context) {
        Context appContext = context.getApplicationContext();
        Resources resources = appContext.getResources();

        String to = resources.getString(R.string.Email9522_address);
        String subject = resources.getString(R.string.Email9522_subject);
        String text = resources.getString(R.string.Email9522_text);
        // The original context, not the application context, goes to EmailUtils.
        EmailUtils.sendEmail(context, to, subject, text);
    }
}
