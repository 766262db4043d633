/*
 * Robolectric tests of the List screen, started from MainActivity through the EntrySteps helpers
 * and checked against the LIST and LOG tables and the home card. Items are added by tapping
 * add_item and typing into the newest row. Ticking, deleting and leaving the screen then decide
 * what is stored. The card shows ticked items with ✔ and unticked ones with ✖ in its R.id.knife
 * text.
 */
package com.valrebex.notes2019;

import static com.valrebex.notes2019.EntrySteps.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ListTest {

    /**
     * Returns the i-th child of R.id.rows, where each child is one item row.
     */
    static View item(List list, int i) {
        return ((ViewGroup) list.findViewById(R.id.rows)).getChildAt(i);
    }

    static String text(View card) {
        // Collapses runs of whitespace and U+2002 en spaces into a single space and trims, so for
        // example "✔milk  ✖eggs " compares as "✔milk ✖eggs".
        return ((TextView) card.findViewById(R.id.knife)).getText().toString().replaceAll("[\\s\\u2002]+", " ").trim();
    }

    @Test
    public void newChecklistIsStoredWithItsTicksAndShownOnHome() {
        ActivityController<MainActivity> main = home();
        List list = create(main, 1, List.class).get();
        ((EditText) list.findViewById(R.id.title)).setText("Shop");
        // The third item is only a blank, and the stored result below leaves it out.
        for (String s : new String[]{"milk", "eggs", " "}) {
            list.findViewById(R.id.add_item).performClick();
            ((EditText) item(list, ((ViewGroup) list.findViewById(R.id.rows)).getChildCount() - 1).findViewById(R.id.text)).setText(s);
        }
        item(list, 0).findViewById(R.id.check).performClick();
        up(list);
        assertTrue(list.isFinishing());

        // Each item is stored as TITLE:CH, so only milk is ticked (1) and the blank item has no
        // row.
        assertEquals("milk:1,eggs:0", one("SELECT group_concat(TITLE||':'||CH) FROM LIST WHERE ID_LOG=(SELECT ID FROM LOG WHERE VID=4 AND TITLE='Shop')"));
        back(main);
        View card = card(main, 0);
        assertEquals("Shop", ((TextView) card.findViewById(R.id.title)).getText().toString());
        assertEquals("✔milk ✖eggs", text(card));
    }

    @Test
    public void editingAChecklistReplacesItsItemsAndAnEmptyOneIsNotSaved() {
        // Seeds a checklist with "call" ticked and "write" unticked.
        long id = insert("LOG", "VID", 4, "TITLE", "Todo", "ID_PARENT", 0, "DAT", "2020-05-01 10:00:00");
        insert("LIST", "ID_LOG", id, "TITLE", "call", "CH", 1);
        insert("LIST", "ID_LOG", id, "TITLE", "write", "CH", 0);
        ActivityController<MainActivity> main = home();
        card(main, 0).performClick();
        List list = open(main, List.class).get();
        assertEquals("Todo", ((EditText) list.findViewById(R.id.title)).getText().toString());
        assertTrue(((CheckBox) item(list, 0).findViewById(R.id.check)).isChecked());
        assertFalse(((CheckBox) item(list, 1).findViewById(R.id.check)).isChecked());
        // Unticks call and deletes write; the back button then stores the new items in place of
        // the old ones, which leaves one LIST row.
        item(list, 0).findViewById(R.id.check).performClick();
        item(list, 1).findViewById(R.id.del).performClick();
        list.onBackPressed();
        back(main);
        assertEquals("✖call", text(card(main, 0)));
        assertEquals(1, count("LIST", null));

        // A new list left untouched adds no LOG row, so the count stays at 1.
        create(main, 1, List.class).get().onBackPressed();
        assertEquals(1, count("LOG", null));
    }
}
