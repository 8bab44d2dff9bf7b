/*
 * RecyclerView that drops its adapter as soon as it is detached from its window, recycling the
 * existing item views rather than keeping them attached.
 */
package com.mivorio.dev130378.app157209;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach; passing true asks RecyclerView to remove and recycle
        // the current views while the adapter is cleared.
        swapAdapter(null, true);
    }

}
