/*
 * Builds custom views inside a Robolectric activity to check their drawing, their detach behaviour
 * and the manifest's Glide entry. The scrim test lays out a 100 by 100 layout, feeds it insets and
 * samples the drawn pixels. The list test attaches a view to the activity's content frame and then
 * removes it. The last test parses the manifest's Glide module entries.
 */
package com.mivorio.dev130378.app157209;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Canvas draw real pixels into the Bitmap, which the pixel checks
 * depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void scrimIsDrawnOverTheInsetsOnly() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build());
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);

        // Insets of 10 at the top and 20 at the bottom mark the bands y 0 to 10 and y 80 to 100
        // for the scrim, and true means the layout consumed them.
        assertTrue(layout.fitSystemWindows(new Rect(0, 10, 0, 20)));

        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // y 5 lies in the top band, y 90 lies in the bottom band, and y 50 lies between them,
        // where nothing is drawn.
        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertEquals(Color.RED, bitmap.getPixel(50, 90));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
    }

    @Test
    public void recyclerViewLetsGoOfItsAdapterWhenDetached() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 1; }
        });
        FrameLayout content = activity.findViewById(android.R.id.content);
        // Adding the list to the content frame attaches it to the activity's window, so removing
        // it runs the detach path.
        content.addView(list);

        content.removeView(list);

        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsTheConfigurationInTheManifest() {
        // ManifestParser reads the manifest's Glide module meta-data entries, and the first one
        // found must be GlideConfiguration.
        assertTrue(new ManifestParser(activity).parse().get(0) instanceof GlideConfiguration);
    }
}
