/*
 * RecyclerView that drops its adapter each time it is detached from its window; the three
 * constructors only pass their arguments on.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{

    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the views already shown, so none of them stay bound to
        // the old adapter.
        swapAdapter(null, true);
    }

}
