/*
 * Robolectric tests of the PaintCanva drawing screen, opened from MainActivity through the
 * EntrySteps helpers. They draw with synthetic touches and read pixels back from the view or from
 * the saved JPEG. tool() taps a toolbar position and stroke() draws a straight three-event line.
 * seen() renders the view into a bitmap, and near() compares colours with a tolerance, so JPEG
 * loss and anti-aliasing don't fail the checks. Saving is checked through LOG and MEDIA rows and
 * the file named by name_file.
 */
package com.valrebex.notes2019;

import static com.valrebex.notes2019.EntrySteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Native graphics give real pixels for seen() and for the decoded JPEGs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintTest {

    static void tool(PaintCanva p, int pos) {
        row((RecyclerView) p.findViewById(R.id.recycler_view), pos).performClick();
    }

    /**
     * Sends DOWN at the start, MOVE at the midpoint and UP at the end (t = 0, 0.5, 1). For 50,300
     * to 250,300 the x values are 50, 150 and 250, at event times 0, 1 and 2 ms.
     */
    static void stroke(PaintCanva p, float x0, float y0, float x1, float y1) {
        View v = p.findViewById(R.id.draw_view);
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            float t = i / 2f;
            v.dispatchTouchEvent(MotionEvent.obtain(0, i, actions[i], x0 + (x1 - x0) * t, y0 + (y1 - y0) * t, 0));
        }
    }

    /** The colour the screen shows at x, y. */
    static int seen(PaintCanva p, int x, int y) {
        View v = p.findViewById(R.id.draw_view);
        // Needs the view laid out, because a zero width or height makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(x, y);
    }

    static void near(int expected, int actual) {
        // Sums the red, green and blue differences and ignores alpha. For example, an error of 10
        // in each channel scores 30, which passes under 40.
        int d = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected), d < 40);
    }

    /**
     * RED is the colour picked from the first colour row below, and GREY is what blank canvas
     * areas show in these checks.
     */
    static final int RED = Color.parseColor("#F44336"), GREY = Color.parseColor("#F5F5F5");

    @Test
    public void newDrawingIsSavedAsJpegWithLogAndMediaRowsAndShownOnHome() throws Exception {
        ActivityController<MainActivity> main = home();
        PaintCanva paint = create(main, 2, PaintCanva.class).get();
        // Position 5 opens a colour dialog and position 4 opens a width dialog whose seek bar is
        // set to 20.
        tool(paint, 5);
        row((RecyclerView) dialog().findViewById(R.id.recycler), 0).performClick();
        tool(paint, 4);
        ((SeekBar) dialog().findViewById(R.id.seekBar)).setProgress(20);
        ok();
        // A horizontal stroke at y 300; the checks below sample inside the stroke and below its
        // width.
        stroke(paint, 50, 300, 250, 300);
        // The title dialog's title and description end up in LOG's TITLE and NOTE columns.
        menu(paint, R.id.title);
        ((EditText) dialog().findViewById(R.id.title)).setText("Cat");
        ((EditText) dialog().findViewById(R.id.descr)).setText("my cat");
        ok();
        // Back asks whether to save (save_file), and OK writes the file and the rows.
        paint.onBackPressed();
        assertEquals(paint.getString(R.string.save_file), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        ok();
        assertTrue(paint.isFinishing());

        Bitmap saved = BitmapFactory.decodeFile(new File(paint.getFilesDir(), paint.name_file + ".jpg").getPath());
        near(RED, saved.getPixel(150, 308));
        near(GREY, saved.getPixel(150, 330));
        assertEquals("Cat|my cat|3", one("SELECT TITLE||'|'||NOTE||'|'||VID FROM LOG"));
        // The MEDIA row's UNIC is the name_file used for the saved JPEG.
        assertEquals(paint.name_file + "|1", one("SELECT UNIC||'|'||VID FROM MEDIA WHERE ID_LOG=(SELECT ID FROM LOG)"));
        back(main);
        View card = card(main, 0);
        assertEquals("Cat", ((TextView) card.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.rl).getVisibility());
    }

    @Test
    public void undoRedoEraserAndShapesChangeTheCanvasAndCancelKeepsNothing() {
        ActivityController<MainActivity> main = home();
        PaintCanva paint = create(main, 2, PaintCanva.class).get();
        int black = Color.BLACK;
        stroke(paint, 50, 300, 250, 300);
        // Strokes start black by default; position 0 takes the stroke away and position 1 brings
        // it back.
        near(black, seen(paint, 150, 300));
        tool(paint, 0);
        near(GREY, seen(paint, 150, 300));
        tool(paint, 1);
        near(black, seen(paint, 150, 300));
        // After position 2 and width 30, the vertical stroke at x 140 clears the black line there
        // but leaves x 200 black.
        tool(paint, 2);
        tool(paint, 4);
        ((SeekBar) dialog().findViewById(R.id.seekBar)).setProgress(30);
        ok();
        stroke(paint, 140, 250, 140, 350);
        near(GREY, seen(paint, 140, 300));
        near(black, seen(paint, 200, 300));
        // With position 8, the stroke from 60,100 to 260,200 leaves the edge at y 100 black and
        // the middle at y 150 grey.
        tool(paint, 8);
        stroke(paint, 60, 100, 260, 200);
        near(black, seen(paint, 160, 100));
        near(GREY, seen(paint, 160, 150));
        // With position 7, the stroke from 160,400 to 160,440 marks 200,400 black and leaves
        // 160,400 grey.
        tool(paint, 7);
        stroke(paint, 160, 400, 160, 440);
        near(black, seen(paint, 200, 400));
        near(GREY, seen(paint, 160, 400));

        paint.onBackPressed();
        // The negative button in the save dialog discards the drawing, so no LOG row is left.
        button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(paint.isFinishing());
        assertEquals(0, count("LOG", null));
    }

    @Test
    public void editingADrawingShowsItTakesABackgroundPictureAndDateAndRewritesTheSameFile() throws Exception {
        long id = insert("LOG", "VID", 3, "TITLE", "Old", "NOTE", "", "ID_PARENT", 0, "DAT", "2020-05-01 10:00:00");
        insert("MEDIA", "ID_LOG", id, "VID", 1, "F_PATH", "/x.jpg", "UNIC", "d1", "DISK", "");
        // The seeded drawing's file is d1.jpg, which is solid green, and it is shown when the
        // editor opens.
        File file = jpeg(new File(RuntimeEnvironment.getApplication().getFilesDir(), "d1.jpg"), Color.GREEN);
        ActivityController<MainActivity> main = home();
        card(main, 0).performClick();
        PaintCanva paint = open(main, PaintCanva.class).get();
        near(Color.GREEN, seen(paint, 10, 10));

        // Position 6 starts a picker, and the JPEG it returns fills the canvas centre with blue.
        tool(paint, 6);
        Intent pick = shadowOf(paint).getNextStartedActivity();
        shadowOf(paint).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg())));
        View v = paint.findViewById(R.id.draw_view);
        near(Color.BLUE, seen(paint, v.getWidth() / 2, v.getHeight() / 2));
        pickDate(paint);
        // up() brings up the save dialog, and OK confirms it.
        up(paint);
        ok();

        // The same d1.jpg is written again, now with blue at the centre, and there is still only
        // one MEDIA row.
        near(Color.BLUE, BitmapFactory.decodeFile(file.getPath()).getPixel(v.getWidth() / 2, v.getHeight() / 2));
        assertEquals("Old|2021-03-04 07:30:00", one("SELECT TITLE||'|'||DAT FROM LOG"));
        assertEquals(1, count("MEDIA", null));
    }
}
