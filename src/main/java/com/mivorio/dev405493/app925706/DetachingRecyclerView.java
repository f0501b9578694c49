/*
 * A RecyclerView that drops its adapter whenever it leaves the window, so a detached list no
 * longer holds the adapter or its views until it is attached again and given an adapter.
 */
package com.mivorio.dev405493.app925706;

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

    public DetachingRecyclerView(Context context,AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true makes RecyclerView remove and recycle the views it already shows instead of
        // keeping them for a later adapter.
        swapAdapter(null, true);
    }
}
