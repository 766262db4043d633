// Stand-in for the DrawView library's DrawView: a small working replacement written from this app's callers.
// Each touch stroke is kept as a move and onDraw replays the moves over the background picture.
package com.byox.drawview.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.byox.drawview.enums.BackgroundScale;
import com.byox.drawview.enums.BackgroundType;
import com.byox.drawview.enums.DrawingCapture;
import com.byox.drawview.enums.DrawingMode;
import com.byox.drawview.enums.DrawingTool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DrawView extends View {

    public interface OnDrawViewListener {
        void onStartDrawing();

        void onEndDrawing();

        void onClearDrawing();

        void onRequestText();

        void onAllMovesPainted();
    }

    private static class Move {
        DrawingTool tool;
        Paint paint;
        Path path = new Path();
        float x0, y0, x1, y1;
    }

    // moves past count are the undone ones that redo brings back.
    private final List<Move> moves = new ArrayList<>();
    private int count;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DrawingMode mode = DrawingMode.DRAW;
    private DrawingTool tool = DrawingTool.PEN;
    private Bitmap background;
    private Matrix backgroundMatrix;
    private OnDrawViewListener listener;

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(4);
        paint.setColor(Color.BLACK);
    }

    public Paint getCurrentPaintParams() {
        return paint;
    }

    public void setDrawColor(int color) {
        paint.setColor(color);
    }

    public void setDrawWidth(int width) {
        paint.setStrokeWidth(width);
    }

    public DrawView setDrawingMode(DrawingMode drawingMode) {
        mode = drawingMode;
        return this;
    }

    public DrawView setDrawingTool(DrawingTool drawingTool) {
        tool = drawingTool;
        return this;
    }

    public void setOnDrawViewListener(OnDrawViewListener onDrawViewListener) {
        listener = onDrawViewListener;
    }

    public boolean canUndo() {
        return count > 0;
    }

    public boolean canRedo() {
        return count < moves.size();
    }

    public void undo() {
        if (canUndo()) count--;
        invalidate();
    }

    public void redo() {
        if (canRedo()) count++;
        invalidate();
    }

    // CENTER_INSIDE: shrunk if larger than width x height, and centred in that box.
    public void setBackgroundImage(Object image, BackgroundType type, BackgroundScale scale, int width, int height) {
        Bitmap bitmap = decode(image, type);
        Matrix matrix = new Matrix();
        if (bitmap != null) {
            float s = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
            matrix.setScale(s, s);
            matrix.postTranslate((width - bitmap.getWidth() * s) / 2, (height - bitmap.getHeight() * s) / 2);
        }
        setBackground(bitmap, matrix);
    }

    public void setBackgroundImage(Object image, BackgroundType type, MyMatrix matrix, int width, int height) {
        setBackground(decode(image, type), matrix);
    }

    public Object[] createCapture(DrawingCapture capture) {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        draw(canvas);
        return new Object[]{bitmap};
    }

    private static Bitmap decode(Object image, BackgroundType type) {
        return type == BackgroundType.FILE ? BitmapFactory.decodeFile(((File) image).getPath()) : (Bitmap) image;
    }

    private void setBackground(Bitmap bitmap, Matrix matrix) {
        background = bitmap;
        backgroundMatrix = matrix;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Move move = new Move();
            move.paint = new Paint(paint);
            move.tool = tool;
            if (mode == DrawingMode.ERASER) {
                move.tool = DrawingTool.PEN;
                move.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            }
            move.path.moveTo(x, y);
            move.x0 = move.x1 = x;
            move.y0 = move.y1 = y;
            while (moves.size() > count) moves.remove(moves.size() - 1);
            moves.add(move);
            count++;
            if (listener != null) listener.onStartDrawing();
        } else if (count > 0) {
            Move move = moves.get(count - 1);
            move.path.lineTo(x, y);
            move.x1 = x;
            move.y1 = y;
            int action = event.getActionMasked();
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && listener != null) {
                listener.onEndDrawing();
            }
        }
        invalidate();
        return true;
    }

    // The moves go on a layer of their own, so the eraser clears strokes but not the background.
    @Override
    protected void onDraw(Canvas canvas) {
        if (background != null) canvas.drawBitmap(background, backgroundMatrix, null);
        int layer = canvas.saveLayer(null, null);
        for (int i = 0; i < count; i++) paintMove(canvas, moves.get(i));
        canvas.restoreToCount(layer);
        if (listener != null) listener.onAllMovesPainted();
    }

    private static void paintMove(Canvas canvas, Move m) {
        RectF box = new RectF(m.x0, m.y0, m.x1, m.y1);
        box.sort();
        switch (m.tool) {
            case PEN:
                canvas.drawPath(m.path, m.paint);
                break;
            case LINE:
                canvas.drawLine(m.x0, m.y0, m.x1, m.y1, m.paint);
                break;
            case ARROW:
                double angle = Math.atan2(m.y1 - m.y0, m.x1 - m.x0);
                float head = 20 + 2 * m.paint.getStrokeWidth();
                canvas.drawLine(m.x0, m.y0, m.x1, m.y1, m.paint);
                for (double side : new double[]{angle + 2.6, angle - 2.6}) {
                    canvas.drawLine(m.x1, m.y1, m.x1 + head * (float) Math.cos(side), m.y1 + head * (float) Math.sin(side), m.paint);
                }
                break;
            case RECTANGLE:
                canvas.drawRect(box, m.paint);
                break;
            case CIRCLE:
                canvas.drawCircle(m.x0, m.y0, (float) Math.hypot(m.x1 - m.x0, m.y1 - m.y0), m.paint);
                break;
            case ELLIPSE:
                canvas.drawOval(box, m.paint);
                break;
        }
    }
}
