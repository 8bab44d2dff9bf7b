/*
 * Opens a mail app on a new message to one address, with subject and body filled in.
 */
package com.mivorio.dev130378.app157209;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class EmailUtils {
    public static void sendEmail(Context context, String to, String subject, String text) {
        // A mailto uri with ACTION_SENDTO lets only email apps answer the intent.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(intent);
    }
}
