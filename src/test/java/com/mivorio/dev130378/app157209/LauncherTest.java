/*
 * Opens MainActivity, clicks the last entry of its list and checks that an email send intent goes
 * out, with the address, subject and text set.
 */
package com.mivorio.dev130378.app157209;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {


    @Test
    public void emailEntrySendsTheEmailIntentWithItsStrings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Expects the list to be the first child of the content view.
        ListView list = (ListView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int email = list.getCount() - 1;
        assertEquals("Email us", list.getItemAtPosition(email));

        // The view is null; position and id are both the email entry's index.
        list.performItemClick(null, email, email);

        // Robolectric records the started activity instead of launching it.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("radio@mivorio.example", sent.getData().getSchemeSpecificPart());
        assertArrayEquals(new String[] {"radio@mivorio.example"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Mivorio Radio", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello,", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
