/*
 * Single-method callback that hands a RecyclerView ViewHolder to its implementer to start a drag
 * on that row.
 */
package com.valrebex.notes2019;

import android.support.v7.widget.RecyclerView;

public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
