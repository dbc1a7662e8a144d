/*
 * Extends RecyclerView so that removing the view from its window also drops its adapter and
 * recycles its item views. The list therefore keeps no adapter once it has been taken off screen.
 */
package com.lantatro.draw.iron.flash;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs,
                                 int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The superclass detach runs first, so the adapter is swapped out only after the view has
        // left the window.
        super.onDetachedFromWindow();
        // Remove the adapter and recycle the existing item views
        swapAdapter(null, /* removeAndRecycleExistingViews */ true);
    }
}
