/*
 * Separates RecyclerView rows with a thin line. getItemOffsets reserves a strip of height pixels
 * under every row, and onDraw paints that strip for each attached child except the last. The strip
 * moves with the child's translation, so lines follow rows while they animate.
 */
package com.valrebex.notes2019;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a one-dp grey line below every row except the last.
 */
public class Divider extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int height;

    public Divider(Context context) {
        // density is the pixels-per-dp factor, and truncating it gives 1 px on a 1.0 screen and 2
        // px on a 2.0 screen. The max keeps at least 1 px when density is below 1, for example
        // 0.75.
        height = Math.max(1, (int) context.getResources().getDisplayMetrics().density);
        paint.setColor(ContextCompat.getColor(context, R.color.md_grey_400));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, height);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View v = parent.getChildAt(i);
            int top = v.getBottom() + (int) v.getTranslationY();
            c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + height, paint);
        }
    }
}
