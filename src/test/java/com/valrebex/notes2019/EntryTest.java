/*
 * Seeds LOG and MEDIA rows with EntrySteps.insert, opens the home screen, and checks what the
 * entry cards do. The tests cover deleting an entry with its media files and queueing its Drive
 * copies, opening the editor of each kind or MoveFile from the long-press sheet, picture and video
 * pages in the card and full-screen pagers, and the pager dots of a search result. GraphicsMode
 * NATIVE makes the JPEGs written by jpeg decode to real 40-pixel-wide bitmaps.
 */
package com.valrebex.notes2019;

import static com.valrebex.notes2019.EntrySteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EntryTest {

    File files() {
        // Media files in these tests are named after their UNIC value plus an extension, such as
        // p1.jpg, a1.3gp and v1.mp4.
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    @Test
    public void deleteRemovesTheEntryItsMediaFilesAndQueuesDriveCopies() throws Exception {
        // Gone is dated later than Kept, and the test expects it as card 0.
        long id = insert("LOG", "VID", 2, "TITLE", "Gone", "NOTE", "", "ID_PARENT", 0, "DAT", "2020-05-01 10:00:00");
        long keep = insert("LOG", "VID", 2, "TITLE", "Kept", "NOTE", "", "ID_PARENT", 0, "DAT", "2019-05-01 10:00:00");
        // Gone owns a photo with DISK drv1 and a voice clip with an empty DISK; Kept's photo drv2
        // must survive the delete.
        insert("MEDIA", "ID_LOG", id, "VID", 1, "F_PATH", "/x.jpg", "UNIC", "p1", "DISK", "drv1");
        insert("MEDIA", "ID_LOG", id, "VID", 4, "F_PATH", "/x.3gp", "UNIC", "a1", "DISK", "");
        insert("MEDIA", "ID_LOG", keep, "VID", 1, "F_PATH", "/y.jpg", "UNIC", "p2", "DISK", "drv2");
        // Local files for Gone's two media rows; both must be gone afterwards.
        File pic = jpeg(new File(files(), "p1.jpg"), 0xff0000ff);
        File voice = new File(files(), "a1.3gp");
        voice.createNewFile();
        ActivityController<MainActivity> main = home();

        card(main, 0).findViewById(R.id.menu).performClick();
        // Sheet row 1 brings up a confirmation whose message is string s33; ok confirms it.
        sheet(1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.s33),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        ok();
        assertEquals(0, count("LOG", "ID=" + id));
        assertEquals(0, count("MEDIA", "ID_LOG=" + id));
        assertFalse(pic.exists());
        assertFalse(voice.exists());
        // Only drv1 is queued: the empty DISK of the voice clip and Kept's drv2 are not.
        assertEquals("drv1", one("SELECT group_concat(DISK) FROM DEL_MEDIA"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main.get()).getBoolean("refresh_drive", false));
        // The delete starts Refresh; once it is built and home is resumed, only the Kept card
        // remains.
        open(main, Refresh.class);
        back(main);
        assertEquals(1, main.get().<android.support.v7.widget.RecyclerView>findViewById(R.id.recycler).getAdapter().getItemCount());
        assertEquals("Kept", ((TextView) card(main, 0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void editOpensTheEditorOfTheEntryKindAndMoveOpensMoveFile() {
        // Dates descend, so cards 0, 1 and 2 are the VID 2, 3 and 4 entries, whose editors are
        // Note2, PaintCanva and List.
        long note = insert("LOG", "VID", 2, "TITLE", "n", "NOTE", "", "ID_PARENT", 0, "DAT", "2020-05-03 10:00:00");
        long paint = insert("LOG", "VID", 3, "TITLE", "p", "NOTE", "", "ID_PARENT", 0, "DAT", "2020-05-02 10:00:00");
        long list = insert("LOG", "VID", 4, "TITLE", "l", "NOTE", "", "ID_PARENT", 0, "DAT", "2020-05-01 10:00:00");
        ActivityController<MainActivity> main = home();
        Object[][] cases = {{note, Note2.class}, {paint, PaintCanva.class}, {list, List.class}};
        for (int i = 0; i < 3; i++) {
            card(main, i).performLongClick();
            // Sheet row 0 starts the editor, passing the entry's row ID as an int extra named id.
            sheet(0);
            Intent edit = shadowOf(main.get()).getNextStartedActivity();
            assertEquals(((Class<?>) cases[i][1]).getName(), edit.getComponent().getClassName());
            assertEquals(((Long) cases[i][0]).intValue(), edit.getIntExtra("id", 0));
        }
        card(main, 1).performLongClick();
        // Sheet row 2 on the VID 3 card starts MoveFile with that entry's ID.
        sheet(2);
        Intent move = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MoveFile.class.getName(), move.getComponent().getClassName());
        assertEquals((int) paint, move.getIntExtra("id", 0));
    }

    @Test
    public void tappedPictureOpensFullScreenAtItsPageAndAVideoPageOpensAPlayer() throws Exception {
        long id = insert("LOG", "VID", 2, "TITLE", "Pics", "NOTE", "", "ID_PARENT", 0, "DAT", "2020-05-01 10:00:00");
        // A VID 2 video, a VID 1 photo and a VID 4 audio row; only the first two become pages, so
        // the count is 2.
        insert("MEDIA", "ID_LOG", id, "VID", 2, "F_PATH", "/gone.mp4", "UNIC", "v1", "DISK", "");
        insert("MEDIA", "ID_LOG", id, "VID", 1, "F_PATH", jpeg().getPath(), "UNIC", "p1", "DISK", "");
        insert("MEDIA", "ID_LOG", id, "VID", 4, "F_PATH", "/a.3gp", "UNIC", "a1", "DISK", "");
        // The card pager's video opens the files-dir v1.mp4 named by UNIC, not the F_PATH stored
        // in the row.
        new File(files(), "v1.mp4").createNewFile();
        ActivityController<MainActivity> main = home();

        ViewPager vp = card(main, 0).findViewById(R.id.vp);
        assertEquals(2, vp.getAdapter().getCount());
        // View0 is the video page; tapping it starts an activity whose data is the file URI of
        // v1.mp4.
        vp.findViewWithTag("View0").findViewById(R.id.imageView).performClick();
        assertEquals(Uri.fromFile(new File(files(), "v1.mp4")), shadowOf(main.get()).getNextStartedActivity().getData());
        // View1 is the picture; ShowImage must open on the same page, index 1.
        vp.findViewWithTag("View1").findViewById(R.id.imageView).performClick();
        ShowImage show = open(main, ShowImage.class).get();
        ViewPager pages = show.findViewById(R.id.vp);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(1, pages.getCurrentItem());
        View video = null;
        for (int i = 0; i < pages.getChildCount(); i++) {
            ImageView page = (ImageView) pages.getChildAt(i);
            // Only the video page has a click listener; every other page must show the
            // 40-pixel-wide decoded picture.
            if (page.hasOnClickListeners()) video = page;
            else assertEquals(40, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
        }
        video.performClick();
        // In ShowImage the video opens through ACTION_VIEW with type video/mp4 and a content URI
        // rather than a file URI.
        Intent play = shadowOf(show).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        assertEquals("content", play.getData().getScheme());
    }

    @Test
    public void swipingTheCardPagerOfASearchResultMovesItsDot() throws Exception {
        // Box is a folder row; Top sits at the top level with one picture, and Cats sits inside
        // Box with two.
        long box = insert("LOG", "VID", 1, "FOLDER", 1, "TITLE", "Box", "ID_PARENT", 0, "ICON", -1, "COLOR", 0, "DAT", "2020-01-01 10:00:00");
        long top = insert("LOG", "VID", 2, "TITLE", "Top", "NOTE", "", "ID_PARENT", 0, "DAT", "2020-05-01 10:00:00");
        long cats = insert("LOG", "VID", 2, "TITLE", "Cats", "NOTE", "", "ID_PARENT", box, "DAT", "2020-05-02 10:00:00");
        insert("MEDIA", "ID_LOG", top, "VID", 1, "F_PATH", jpeg().getPath(), "UNIC", "t1", "DISK", "");
        insert("MEDIA", "ID_LOG", cats, "VID", 1, "F_PATH", jpeg().getPath(), "UNIC", "c1", "DISK", "");
        insert("MEDIA", "ID_LOG", cats, "VID", 1, "F_PATH", jpeg().getPath(), "UNIC", "c2", "DISK", "");
        ActivityController<MainActivity> main = home();
        // Before searching, card 1 must show its rl view.
        assertEquals(View.VISIBLE, card(main, 1).findViewById(R.id.rl).getVisibility());
        SearchView search = (SearchView) ((Toolbar) main.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        search.findViewById(R.id.search_button).performClick();
        ((EditText) search.findViewById(R.id.search_src_text)).setText("cats");

        ((ViewPager) card(main, 0).findViewById(R.id.vp)).setCurrentItem(1);
        // After searching cats, card 0's pager has two pages, one dot each.
        LinearLayout dots = card(main, 0).findViewById(R.id.ll_pager);
        assertEquals(2, dots.getChildCount());
        // Moving to page 1 makes dot 1 wider than dot 0.
        assertTrue(dots.getChildAt(1).getLayoutParams().width > dots.getChildAt(0).getLayoutParams().width);
    }
}
