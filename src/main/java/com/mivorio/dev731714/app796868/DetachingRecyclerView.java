/*
 * A RecyclerView subclass that, whenever it is detached from its window, swaps in a null adapter,
 * so it drops its adapter and recycles its child views.
 */
package com.mivorio.dev731714.app796868;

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
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the existing child views; it runs after the superclass
        // has finished its own detach handling.
        swapAdapter(null, true);
    }
}
