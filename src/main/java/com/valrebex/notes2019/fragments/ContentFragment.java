/*
 * Shows the diary as a folder browser. load() reads LOG rows into the shared items list, either
 * the entries whose ID_PARENT matches the current folder or every entry matching the search text,
 * and MainAdapter renders them as folder, entry or back rows. Opening a folder pushes its ID and
 * title onto tree and tree_title, and the back row or the back key pops them; load() always
 * rebuilds from the top of that stack. Password-protected folders go through dialog_pin first.
 * Entries with media get a CustomPagerAdapter that pages images and videos through Fresco, and
 * taps start the editor activity chosen by the entry's VID.
 */
package com.valrebex.notes2019.fragments;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrebex.notes2019.ArrayResource;
import com.valrebex.notes2019.DB;
import com.valrebex.notes2019.Divider;
import com.valrebex.notes2019.List;
import com.valrebex.notes2019.MainActivity;
import com.valrebex.notes2019.Note2;
import com.valrebex.notes2019.PaintCanva;
import com.valrebex.notes2019.R;
import com.valrebex.notes2019.ShowImage;
import com.valrebex.notes2019.TypeMain;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.github.curioustechizen.ago.RelativeTimeTextView;

import io.github.mthli.knife.KnifeText;

import java.io.File;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ContentFragment extends Fragment {
    /**
     * Host activity, set in onAttach and used to show bottom sheets and to reach the search
     * service.
     */
    MainActivity activity;
    View root;
    private LinearLayoutManager mManager;
    /**
     * Current search text. Empty means browse the folder in parent; anything else makes load()
     * search all entries. It is set only for texts longer than two characters and reset to empty
     * when a folder is opened or the search view closes.
     */
    public String mquery = "";
    private SharedPreferences sp;
    private RecyclerView mRecycler;
    private MainAdapter adapter;
    DB db;
    Context ctx;
    Menu menu;
    private SearchView searchView;
    /**
     * Model list shared with MainAdapter. load() clears and refills it and then notifies the
     * adapter, and the click listeners look up rows in it by position at click time.
     */
    ArrayList<TypeMain> items = new ArrayList<>();

    /**
     * ID of the folder being shown, 0 at the top level. load() derives it from tree each time, and
     * it is passed to the add-menu sheet.
     */
    int parent = 0;
    /**
     * Stack of opened folder IDs, deepest last. tree_title holds the matching titles at the same
     * indexes, so both are always pushed and popped together.
     */
    ArrayList<Integer> tree = new ArrayList<>();
    ArrayList<String> tree_title = new ArrayList<>();
    /**
     * Writable handle opened in onCreateView, closed in onDestroyView, and used by load() and by
     * the folder password lookups.
     */
    SQLiteDatabase database;
    private View dialogView;
    private String filter;
    int visibleItemCount;
    int totalItemCount;
    int pastVisiblesItems;
    /**
     * Parses the DAT column text into a Date, so its epoch milliseconds can drive the relative
     * date label.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd kk:mm:ss");
    /**
     * Reusable buffers filled from the MEDIA rows of one entry at a time. load() clears them
     * before each entry and copies them into fresh arrays, so no two items share an array.
     */
    ArrayList<String> im = new ArrayList<>();
    ArrayList<String> im_u = new ArrayList<>();
    ArrayList<Integer> a_v = new ArrayList<>();

    /**
     * Arrays handed to the TypeMain of the entry being read; each entry gets newly built arrays or
     * null.
     */
    String[] imgs = null;
    String[] imgs_u = null;
    Integer[] a_vids = null;
    String timestamp = "";
    private boolean loading = true;


    /**
     * Asks for a folder's numeric PIN and compares the typed text with pass. On a match, vid 0
     * opens the folder's action sheet and any other vid enters the folder the same way a plain tap
     * does. On a mismatch or cancel the dialog just closes. The vid argument picks the action here
     * and is not a row's VID.
     */
    void dialog_pin(int id, String title, String pass, int vid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        dialogView = getLayoutInflater().inflate(R.layout.dialog_pin2, null);
        final EditText pin = (EditText) dialogView.findViewById(R.id.pin);
        // The number class plus its password variation gives a digit keypad with masked input.
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        builder.setView(dialogView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


                if (pass.equals(pin.getText().toString())) {
                    if (vid == 0) {
                        CustomBottomSheetDialogFragment fragment = new CustomBottomSheetDialogFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("id", id);
                        fragment.setArguments(bundle);
                        fragment.show(activity.getSupportFragmentManager(), "Dialog");
                    } else {
                        tree.add(id);
                        tree_title.add(title);
                        mquery = "";
                        // The change listener sees an empty text, which is under three characters,
                        // so no second load runs; false keeps it from submitting.
                        searchView.setQuery("", false);
                        load();
                    }

                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = builder.create();
        // Makes the keyboard appear with the dialog so the PIN can be typed at once; the window
        // exists once create() has run.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    /**
     * Takes key focus on the fragment's root so the back key reaches this listener, then reloads,
     * which also refreshes the list after returning from an editor activity. Nothing happens
     * before the view exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null) {
            return;
        }

        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Both the down and the up event arrive here, and acting only on ACTION_UP pops
                // exactly one level per press. Returning true consumes the key so the activity
                // does not also handle back.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (tree.size() > 0) {
                        tree.remove(tree.size()-1);
                        tree_title.remove(tree_title.size()-1);
                            load();
                    }
                    else {
                        ((MainActivity) ctx).finish();
                    }

                    return true;
                }

                return false;
            }
        });
        load();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for this fragment to receive onCreateOptionsMenu and onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host activity is cast to MainActivity, so hosting this fragment in another activity
        // throws ClassCastException here.
        if (context instanceof Activity) {
            activity = (MainActivity) context;
        }
    }

    /**
     * Inflates the menu and wires the SearchView. searchView is assigned only here, and both
     * dialog_pin and the folder tap call setQuery on it, so those paths need the menu to have been
     * created.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.content, menu);
        this.menu = menu;
        final SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();

        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));

        ImageView searchButton = (ImageView) searchView.findViewById(R.id.search_button);
        searchButton.setImageResource(R.drawable.ic_search_black_24dp);

        SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {

                // Only texts of three or more characters start a search. Shorter ones, including
                // the empty text after clearing, leave mquery and the list unchanged. For example,
                // typing a, ab, abc reloads once, at abc.
                if (newText.length() > 2) {
                    mquery = newText;
                    load();
                }


                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks the submit as handled, so the search view does not pass the
                // query to the searchable activity; results already follow each text change.
                return true;
            }

        };

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                mquery = "";
                load();
                // Returning false lets the search view run its default close behaviour after the
                // list is reset to the folder view.
                return false;
            }
        });
        searchView.setOnQueryTextListener(textChangeListener);
        searchView.setSubmitButtonEnabled(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.sort:

                // The three choices map by index to the sort preference read in load(): 0 is
                // newest first by DAT, 1 is oldest first, and 2 is by TITLE.
                String[] sortItems = {getString(R.string.s226), getString(R.string.s227), getString(R.string.s229)};
                // The stored choice, default 0, is preselected.
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setSingleChoiceItems(sortItems, sp.getInt("sort", 0), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Storing the index before load() lets the reload use the new order.
                        sp.edit().putInt("sort", which).commit();

                        load();

                    }
                }).setTitle(getString(R.string.s228)).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();

                return true;


        }


        // Other menu items fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets up the context, preferences, database and list before any load(). load() relies on
        // root, sp, database and adapter from here, which is why onResume loads only once a view
        // exists.
        ctx = getContext();
        root = inflater.inflate(R.layout.fragment_content, container, false);
        sp = PreferenceManager.getDefaultSharedPreferences(activity);
        db = new DB(ctx);
        database = db.getWritableDatabase();
        mRecycler = (RecyclerView) root.findViewById(R.id.recycler);
        // Tells the RecyclerView that changes to its content do not change the list's own size.
        mRecycler.setHasFixedSize(true);
        mManager = new LinearLayoutManager(getActivity() );
        mRecycler.setLayoutManager(mManager);
        adapter = new MainAdapter();
        mRecycler.setAdapter(adapter);


        mRecycler.addItemDecoration(new Divider(ctx));

        FloatingActionButton fab = (FloatingActionButton) root.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CustomBottomSheetDialogFragmentMenu fragment = new CustomBottomSheetDialogFragmentMenu();
                Bundle bundle = new Bundle();
                // Passes the folder being shown, which is 0 at the top level.
                bundle.putInt("parent", parent);
                fragment.setArguments(bundle);
                fragment.show(activity.getSupportFragmentManager(), "Dialog");
            }
        });

        return root;
    }

    @Override
    public void onDestroyView() {
        database.close();
        super.onDestroyView();
    }

    /**
     * Rebuilds items for the current state. The top of tree picks the folder, a non-empty mquery
     * switches to a search over every entry whatever its folder, and the sort preference orders
     * rows after folders and flagged rows. Each LOG row becomes one TypeMain whose content depends
     * on its VID, and the empty label shows only when nothing was added.
     */
    void load() {
        items.clear();

        // At the top level the title and parent reset. Inside a folder, a marker row with VID 10
        // goes first so the adapter draws the back row, which also means the empty label never
        // shows inside a folder.
        if (tree.size() == 0) {
            ((MainActivity) ctx).setTitle(getString(R.string.title_home));

            parent = 0;

        } else {
            parent = tree.get(tree.size() - 1);
            items.add(new TypeMain(0, 10, 0, "", "", null, 0, 0, 0, null, null, false, false));
            ((MainActivity) ctx).setTitle(tree_title.get(tree_title.size() - 1));
        }
        // Example: with tree [5, 9] the filter is ID_PARENT=9.
        String filtr = " ID_PARENT=" + parent;
        String[] filtrArgs = null;
        if (!mquery.equals("")) {
            // search text is passed as arguments so quotes in it stay literal
            filtr = " lower(TITLE) LIKE lower(?) OR lower(NOTE) LIKE lower(?)";
            // The second pattern matches notes stored as HTML: a search for a&b is also tried as
            // %a&amp;b%.
            filtrArgs = new String[]{"%" + mquery + "%", "%" + Html.escapeHtml(mquery).toString() + "%"};
        }
        String sorts = "DAT DESC";
        if (sp.getInt("sort", 0) == 0) {
            sorts = "DAT DESC";
        } else if (sp.getInt("sort", 0) == 1) {
            sorts = "DAT ASC";
        } else {
            sorts = "TITLE ASC";
        }
        // Folders come first, then flagged rows, then the chosen order. With sort 1 the order
        // clause is FOLDER DESC, FLAG DESC, DAT ASC.
        Cursor cursor = database.query("LOG", null, filtr, filtrArgs, null, null, "FOLDER DESC, FLAG DESC, " + sorts);
        if (cursor.moveToFirst()) {
            do {
                Date datet = new Date();
                // If DAT cannot be parsed, datet keeps the time of loading, so the row is dated at
                // load time.
                try {
                    datet = dateFormat.parse(cursor.getString(cursor.getColumnIndex("DAT")));
                    timestamp = cursor.getString(cursor.getColumnIndex("DAT"));

                } catch (ParseException e) {

                    e.printStackTrace();
                }
                boolean fav = false;
                // Only a FLAG of exactly 1 marks a favourite; any other value leaves the flag icon
                // hidden.
                if (cursor.getInt(cursor.getColumnIndex("FLAG")) == 1) {
                    fav = true;
                }
                // VID 1 rows are folders. They carry ID, title, icon and colour, but no date, text
                // or media.
                if (cursor.getInt(cursor.getColumnIndex("VID")) == 1) {

                    items.add(new TypeMain(cursor.getInt(cursor.getColumnIndex("ID")), cursor.getInt(cursor.getColumnIndex("VID")), 0, cursor.getString(cursor.getColumnIndex("TITLE")), "", null, 0, cursor.getInt(cursor.getColumnIndex("ICON")), cursor.getInt(cursor.getColumnIndex("COLOR")), null, null, false, fav));

                } else if (cursor.getInt(cursor.getColumnIndex("VID")) == 2) {
                    // VID 2 entries: a MEDIA row with VID 4 only sets the voice marker, and every
                    // other media row is added to the pager lists with its path, UNIC name and
                    // media VID at the same index.
                    im.clear();
                    a_v.clear();
                    im_u.clear();
                    // Runs one MEDIA query per entry, keyed by the entry row's first column.
                    Cursor cursor_m = database.query("MEDIA", null, "ID_LOG=" + cursor.getInt(0), null, null, null, null);
                    boolean voice = false;
                    if (cursor_m.moveToFirst()) {
                        do {
                            if (cursor_m.getInt(cursor_m.getColumnIndex("VID")) == 4) {
                                voice = true;
                            } else {
                                im.add(cursor_m.getString(cursor_m.getColumnIndex("F_PATH")));
                                im_u.add(cursor_m.getString(cursor_m.getColumnIndex("UNIC")));
                                a_v.add(cursor_m.getInt(cursor_m.getColumnIndex("VID")));
                            }
                        } while (cursor_m.moveToNext());
                    }
                    cursor_m.close();
                    // An entry without pager media gets null arrays, which the adapter reads as a
                    // reason to hide the pager.
                    if (im.size() > 0) {
                        imgs = im.toArray(new String[im.size()]);
                        a_vids = a_v.toArray(new Integer[a_v.size()]);
                        imgs_u = im_u.toArray(new String[im_u.size()]);
                    } else {
                        imgs = null;
                        imgs_u = null;
                        a_vids = null;
                    }

                    items.add(new TypeMain(cursor.getInt(0), cursor.getInt(cursor.getColumnIndex("VID")), datet.getTime(), cursor.getString(cursor.getColumnIndex("TITLE")), cursor.getString(cursor.getColumnIndex("NOTE")), imgs, 0, 0, 0, imgs_u, a_vids, voice, fav));

                } else if (cursor.getInt(cursor.getColumnIndex("VID")) == 3) {

                    // VID 3 entries put every MEDIA row into the pager lists, with no voice check,
                    // so they never show the voice marker.
                    im.clear();
                    a_v.clear();
                    im_u.clear();
                    Cursor cursor_m = database.query("MEDIA", null, "ID_LOG=" + cursor.getInt(0), null, null, null, null);

                    if (cursor_m.moveToFirst()) {
                        do {{
                                im.add(cursor_m.getString(cursor_m.getColumnIndex("F_PATH")));
                                im_u.add(cursor_m.getString(cursor_m.getColumnIndex("UNIC")));
                                a_v.add(cursor_m.getInt(cursor_m.getColumnIndex("VID")));
                            }
                        } while (cursor_m.moveToNext());
                    }
                    cursor_m.close();
                    if (im.size() > 0) {
                        imgs = im.toArray(new String[im.size()]);
                        a_vids = a_v.toArray(new Integer[a_v.size()]);
                        imgs_u = im_u.toArray(new String[im_u.size()]);
                    } else {
                        imgs = null;
                        imgs_u = null;
                        a_vids = null;
                    }

                    items.add(new TypeMain(cursor.getInt(0), cursor.getInt(cursor.getColumnIndex("VID")), datet.getTime(), cursor.getString(cursor.getColumnIndex("TITLE")), cursor.getString(cursor.getColumnIndex("NOTE")), imgs, 0, 0, 0, imgs_u, a_vids, false, fav));

                } else if (cursor.getInt(cursor.getColumnIndex("VID")) == 4) {

                    // VID 4 entries build their text from LIST rows. Each title gets one HTML
                    // entity before it when CH is 1 and another otherwise, and a spacing separator
                    // after it. Example: rows (CH 1, milk) and (CH 0, eggs) give &#10004;milk&ensp
                    // &ensp &#10006;eggs&ensp &ensp .
                    StringBuffer sblist = new StringBuffer();

                    Cursor cursor_l = database.query("LIST", null, "ID_LOG=" + cursor.getInt(0), null, null, null, null);
                    if (cursor_l.moveToFirst()) {
                        do {
                            if (cursor_l.getInt(cursor_l.getColumnIndex("CH")) == 1) {
                                sblist.append("&#10004;");
                                sblist.append(cursor_l.getString(cursor_l.getColumnIndex("TITLE")));
                            } else {

                                sblist.append("&#10006;");
                                sblist.append(cursor_l.getString(cursor_l.getColumnIndex("TITLE")));
                            }
                            sblist.append("&ensp &ensp ");
                        } while (cursor_l.moveToNext());
                    }
                    cursor_l.close();
                    // A list with no LIST rows gets an empty text, so its card hides the text
                    // area.
                    items.add(new TypeMain(cursor.getInt(0), cursor.getInt(cursor.getColumnIndex("VID")), datet.getTime(), cursor.getString(cursor.getColumnIndex("TITLE")), sblist.toString(), null, 0, 0, 0, null, null, false, fav));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Redraws every row at once, since the whole list was replaced.
        adapter.notifyDataSetChanged();
        // The empty label shows only when no rows were added.
        if (items.size() > 0) {
            TextView no = (TextView) root.findViewById(R.id.no);
            no.setVisibility(View.GONE);
        } else {
            TextView no = (TextView) root.findViewById(R.id.no);
            no.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Draws items in three layouts chosen by getItemViewType from each row's VID. Every bind
     * installs new click listeners that read items at the bound position when clicked, so they act
     * on whatever row is at that index after the latest load().
     */
    public class MainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View type codes returned by getItemViewType and matched in onCreateViewHolder.
         */
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_FOLDER = 0;
        private static final int TYPE_BACK = 2;


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            if (viewType == TYPE_FOLDER) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder, parent, false);

                return new FolderViewHolder(v);

            } else if (viewType == TYPE_ITEM) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_diary, parent, false);

                return new ItemViewHolder(v);

            } else if (viewType == TYPE_BACK) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_back, parent, false);
                return new BackViewHolder(v);
            }

            // Reached only if getItemViewType returns a code not handled above.
            throw new RuntimeException("No match for " + viewType + ".");
        }

        /**
         * Child views are looked up in field initializers, which run after super(itemView) has set
         * itemView.
         */
        public class FolderViewHolder extends RecyclerView.ViewHolder {
            ImageView folder = (ImageView) itemView.findViewById(R.id.folder);
            ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
            ImageView menu = (ImageView) itemView.findViewById(R.id.menu);
            TextView title = (TextView) itemView.findViewById(R.id.title);

            public FolderViewHolder(View itemView) {
                super(itemView);

            }
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public TextView title = (TextView) itemView.findViewById(R.id.title);
            public TextView more = (TextView) itemView.findViewById(R.id.more);
            public RelativeTimeTextView date = (RelativeTimeTextView) itemView.findViewById(R.id.date);
            public KnifeText subtitle = (KnifeText) itemView.findViewById(R.id.knife);
            public ImageView voice = (ImageView) itemView.findViewById(R.id.voice);
            public ImageView flag = (ImageView) itemView.findViewById(R.id.flag);
            public ImageView menu = (ImageView) itemView.findViewById(R.id.menu);
            public ViewPager vp= (ViewPager) itemView.findViewById(R.id.vp);
            public LinearLayout ll_pager= (LinearLayout) itemView.findViewById(R.id.ll_pager);
            public RelativeLayout rl= (RelativeLayout) itemView.findViewById(R.id.rl);


            public ItemViewHolder(View itemView) {
                super(itemView);
            }
        }

        public class BackViewHolder extends RecyclerView.ViewHolder {

            public BackViewHolder(View itemView) {
                super(itemView);
            }
        }


        /**
         * Dispatches on the holder class that onCreateViewHolder made for the row's type, then
         * fills the views and sets the click actions.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof FolderViewHolder) {
                FolderViewHolder folderHolder = (FolderViewHolder) holder;

                folderHolder.title.setText(items.get(position).title);
                folderHolder.menu.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A PASS row for this folder means it is locked. The sheet then opens only
                        // after dialog_pin accepts the PIN with vid 0; without a PASS row it opens
                        // directly.
                        Cursor cursor = database.query("PASS", null, "ID_LOG=" + items.get(position).id, null, null, null, null);
                        if (cursor.moveToFirst()) {
                            String pass = cursor.getString(cursor.getColumnIndex("PASS"));
                            dialog_pin(items.get(position).id, items.get(position).title, pass, 0);
                        } else {
                            CustomBottomSheetDialogFragment fragment = new CustomBottomSheetDialogFragment();
                            Bundle bundle = new Bundle();
                            bundle.putInt("id", items.get(position).id);
                            fragment.setArguments(bundle);
                            fragment.show(activity.getSupportFragmentManager(), "Dialog");
                        }
                        cursor.close();

                    }
                });

                // A long press does the same as the menu button.
                folderHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        Cursor cursor = database.query("PASS", null, "ID_LOG=" + items.get(position).id, null, null, null, null);
                        if (cursor.moveToFirst()) {
                            String pass = cursor.getString(cursor.getColumnIndex("PASS"));
                            dialog_pin(items.get(position).id, items.get(position).title, pass, 0);
                        } else {
                            CustomBottomSheetDialogFragment fragment = new CustomBottomSheetDialogFragment();
                            Bundle bundle = new Bundle();
                            bundle.putInt("id", items.get(position).id);
                            fragment.setArguments(bundle);
                            fragment.show(activity.getSupportFragmentManager(), "Dialog");
                        }
                        cursor.close();


                        return true;
                    }
                });

                // Tints the folder shape by multiplying it with the colour at index color in
                // ArrayResource.colors.
                folderHolder.folder.setColorFilter(ContextCompat.getColor(ctx, ArrayResource.colors[items.get(position).color]), PorterDuff.Mode.MULTIPLY );
                // An icon of -1 means none, and resource 0 clears any icon left over from a
                // recycled row.
                if (items.get(position).icon != -1) {
                    folderHolder.icon.setImageResource(ArrayResource.icons[items.get(position).icon]);
                }else{
                    folderHolder.icon.setImageResource(0);
                }

                folderHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap enters the folder. Locked folders go through dialog_pin with vid
                        // 1, which pushes the same stack entries on a correct PIN.
                        Cursor cursor = database.query("PASS", null, "ID_LOG=" + items.get(position).id, null, null, null, null);
                        if (cursor.moveToFirst()) {
                            String pass = cursor.getString(cursor.getColumnIndex("PASS"));
                            dialog_pin(items.get(position).id, items.get(position).title, pass, 1);
                        } else {
                            // Pushing the ID and title together keeps tree and tree_title aligned.
                            // The search is cleared so load() shows the folder's children instead
                            // of search results.
                            tree.add(items.get(position).id);
                            tree_title.add(items.get(position).title);
                            mquery="";
                            searchView.setQuery("",false);
                            load();
                        }
                        cursor.close();
                    }
                });
            } else if (holder instanceof ItemViewHolder) {
                final ItemViewHolder itemHolder = (ItemViewHolder) holder;

                // date holds epoch milliseconds taken from the parsed DAT value.
                itemHolder.date.setReferenceTime(items.get(position).date);

                // The entry sheet gets both id and vid.
                itemHolder.menu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        CustomBottomSheetDialogFragment2 fragment = new CustomBottomSheetDialogFragment2();
                        Bundle bundle = new Bundle();
                        bundle.putInt("id", items.get(position).id);
                        bundle.putInt("vid", items.get(position).vid);
                        fragment.setArguments(bundle);
                        fragment.show(activity.getSupportFragmentManager(), "Dialog");


                    }
                });
                itemHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {

                        CustomBottomSheetDialogFragment2 fragment = new CustomBottomSheetDialogFragment2();
                        Bundle bundle = new Bundle();
                        bundle.putInt("id", items.get(position).id);
                        bundle.putInt("vid", items.get(position).vid);
                        fragment.setArguments(bundle);
                        fragment.show(activity.getSupportFragmentManager(), "Dialog");

                        return true;
                    }
                });

                // Null imgs means no pager media, so the whole pager area is hidden.
                if (items.get(position).imgs == null) {
                   itemHolder.rl.setVisibility(View.GONE);
                } else {
                    itemHolder.rl.setVisibility(View.VISIBLE);

                    // The dots container is emptied first because a recycled holder still has the
                    // previous row's dots.
                    itemHolder.ll_pager.removeAllViews();

                    // A new adapter on each bind shows this row's media arrays, which load() keeps
                    // index-aligned.
                    CustomPagerAdapter mCustomPagerAdapter = new CustomPagerAdapter(ctx, items.get(position).imgs ,items.get(position).imgs_u, items.get(position).vids, items.get(position).id);
                    itemHolder.vp.setAdapter(mCustomPagerAdapter);
                    // Dots are drawn only for two or more pages. The current page gets the
                    // circle_width2 size and the rest get circle_width; for example, three images
                    // on page 0 give one larger dot and then two smaller ones.
                    if(items.get(position).imgs.length>1) {
                        for (int i = 0; i < items.get(position).imgs.length; i++) {

                            LinearLayout.LayoutParams dotParams;
                            ImageView img = new ImageView(ctx);

                            if (itemHolder.vp.getCurrentItem() == i) {
                                img.setImageResource(R.drawable.circle_gray2);
                                dotParams = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.circle_width2), (int) getResources().getDimension(R.dimen.circle_width2));
                            } else {
                                img.setImageResource(R.drawable.circle_gray2);
                                dotParams = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.circle_width), (int) getResources().getDimension(R.dimen.circle_width));
                            }
                            int margin = (int) getResources().getDimension(R.dimen.circle_margin);
                            dotParams.setMargins(margin, 0, margin, 0);
                            dotParams.gravity = Gravity.CENTER_VERTICAL;
                            img.setLayoutParams(dotParams);
                            itemHolder.ll_pager.addView(img);
                        }
                    }

                    // Gap in pixels between neighbouring pages.
                    itemHolder. vp.setPageMargin(32);
                    // A recycled holder still carries the listener of its earlier row and position.
                    itemHolder.vp.clearOnPageChangeListeners();
                    itemHolder. vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageSelected(int page) {
                            // Rebuilds all dots so only the selected page's dot has the larger
                            // size. Example: selecting page 2 of 3 gives small, small, large.
                            itemHolder.ll_pager.removeAllViews();
                            for (int i = 0; i < items.get(position).imgs.length; i++) {
                                LinearLayout.LayoutParams dotParams;
                                ImageView img = new ImageView(ctx);
                                if (page == i) {
                                    img.setImageResource(R.drawable.circle_gray2);
                                    dotParams = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.circle_width2), (int) getResources().getDimension(R.dimen.circle_width2));
                                } else {
                                    img.setImageResource(R.drawable.circle_gray2);
                                    dotParams = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.circle_width), (int) getResources().getDimension(R.dimen.circle_width));
                                }
                                int margin = (int) getResources().getDimension(R.dimen.circle_margin);
                                dotParams.setMargins(margin, 0, margin, 0);
                                img.setLayoutParams(dotParams);

                                itemHolder.ll_pager.addView(img);
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }


                    });
                }
                // more starts hidden and is shown only for long text below.
                itemHolder.more.setVisibility(View.GONE);
                if (items.get(position).subtitle != null && !items.get(position).subtitle.equals("")) {
                    itemHolder.subtitle.setVisibility(View.VISIBLE);
                    itemHolder.subtitle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // subtitle is a KnifeText editor used here for display, so its soft
                            // keyboard is hidden before leaving.
                            itemHolder.subtitle.hideSoftInput();
                            Intent intent;
                            // Same VID routing as the row tap: 3 opens PaintCanva, 2 opens Note2,
                            // 4 opens List, each with the entry id.
                            if (items.get(position).vid == 3) {

                                Bundle bundle = new Bundle();
                                bundle.putInt("id", items.get(position).id);
                                intent = new Intent(ctx, PaintCanva.class);
                                intent.putExtras(bundle);

                                startActivity(intent);
                            } else if (items.get(position).vid == 2) {

                                Bundle bundle = new Bundle();
                                bundle.putInt("id", items.get(position).id);
                                intent = new Intent(ctx, Note2.class);
                                intent.putExtras(bundle);

                                startActivity(intent);
                            } else if (items.get(position).vid == 4) {

                                Bundle bundle = new Bundle();
                                bundle.putInt("id", items.get(position).id);
                                intent = new Intent(ctx, List.class);
                                intent.putExtras(bundle);

                                startActivity(intent);
                            }
                        }
                    });
                    // Renders the text from its stored HTML.
                    itemHolder.subtitle.fromHtml(items.get(position).subtitle);

                    // Length is measured on the plain text after the HTML is parsed, so markup
                    // does not count. Over 360 characters, the text is cut to 4 lines until more
                    // is tapped, which raises the limit to 1000 lines.
                    if (Html.fromHtml(items.get(position).subtitle).toString().length() > 360) {
                        itemHolder.more.setVisibility(View.VISIBLE);
                        itemHolder.subtitle.setMaxLines(4);
                        itemHolder.more.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                itemHolder.subtitle.setMaxLines(1000);
                                itemHolder.more.setVisibility(View.GONE);
                            }
                        });
                    }
                } else {
                    itemHolder.subtitle.setVisibility(View.GONE);
                }

                // An empty title hides the title view.
                if (items.get(position).title.equals("")) {
                    itemHolder.title.setVisibility(View.GONE);
                } else {
                    itemHolder.title.setVisibility(View.VISIBLE);
                    itemHolder.title.setText(items.get(position).title);
                }

                if (items.get(position).voice) {
                    itemHolder.voice.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.voice.setVisibility(View.GONE);
                }
                if (items.get(position).fav) {
                    itemHolder.flag.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.flag.setVisibility(View.GONE);
                }


                // VIDs other than 2, 3 and 4 leave the tap without an action.
                itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intent;
                        if (items.get(position).vid == 3) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("id", items.get(position).id);
                            intent = new Intent(ctx, PaintCanva.class);
                            intent.putExtras(bundle);

                            startActivity(intent);
                        } else if (items.get(position).vid == 2) {

                            Bundle bundle = new Bundle();
                            bundle.putInt("id", items.get(position).id);
                            intent = new Intent(ctx, Note2.class);
                            intent.putExtras(bundle);

                            startActivity(intent);
                        } else if (items.get(position).vid == 4) {

                            Bundle bundle = new Bundle();
                            bundle.putInt("id", items.get(position).id);
                            intent = new Intent(ctx, List.class);
                            intent.putExtras(bundle);

                            startActivity(intent);
                        }
                    }
                });
            } else if (holder instanceof BackViewHolder) {
                // Pops one folder level. The back row exists only when tree is not empty, so both
                // removes always find an element.
                BackViewHolder backHolder = (BackViewHolder) holder;
                backHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tree.remove(tree.size()-1);
                        tree_title.remove(tree_title.size()-1);
                            load();





                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * VID 1 is a folder, 10 is the back marker that load() adds, and every other VID is an
         * entry card.
         */
        @Override
        public int getItemViewType(int position) {


            if (items.get(position).vid == 1) {
                return TYPE_FOLDER;
            } else if (items.get(position).vid == 10) {
                return TYPE_BACK;
            }

            return TYPE_ITEM;

        }



    }

    /**
     * Decides by the path's file name alone, through the platform's name-to-type table. A null or
     * non-video type gives false, so unknown extensions show the image icon.
     */
    public static boolean isVideoFile(String path) {
        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null && mimeType.startsWith("video");
    }





    /**
     * Pages one entry's media. arr_img, arr_img_u and vids are parallel arrays built from the same
     * MEDIA rows, and id is the entry's ID, passed to ShowImage together with the page index.
     */
    class CustomPagerAdapter extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;
        int id;
        String[] arr_img;
        String[] arr_img_u;
        Integer[] vids;
        File file;

        public CustomPagerAdapter(Context context, String[] arr_img, String[] arr_img_u, Integer[] vids, int id) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.arr_img=arr_img;
            this.arr_img_u=arr_img_u;
            this.vids=vids;
            this.id=id;
        }

        @Override
        public int getCount() {
            // The adapter is built only for non-null arrays, so this is at least 1.
            return arr_img.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated page root, so the pager matches pages by
            // identity; the cast expects that root to be a RelativeLayout.
            return view == ((RelativeLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);
            // Tags each page as View plus its index, for example View2.
            itemView.setTag("View" + position);
            final SimpleDraweeView imageView = (SimpleDraweeView) itemView.findViewById(R.id.imageView);
            // The small overlay icon follows the file extension, while the tap action below
            // follows the media VID.
            if (isVideoFile(arr_img[position])) {
                ImageView ic = (ImageView) itemView.findViewById(R.id.icon);
                ic.setImageResource(R.drawable.ic_movie_black_24dp);
            } else {
                ImageView ic = (ImageView) itemView.findViewById(R.id.icon);
                ic.setImageResource(R.drawable.ic_image_black_24dp);
            }
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Media VID 2 opens in an external video player; every other kind opens
                    // ShowImage at this page.
                    if (vids[position] == 2) {
                        File file = new File(arr_img[position]);
                        if (!file.exists()) {
                            file = new File(ctx.getFilesDir().getPath() + "/" + arr_img_u[position] + (vids[position] == 2 ? ".mp4" : ".jpg"));
                        }
                        Intent target = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
                        target.setDataAndType(Uri.fromFile(file), "video/mp4");
                        startActivity(target);
                    } else {
                        Bundle bundle = new Bundle();
                        Intent intent = new Intent(ctx, ShowImage.class);
                        bundle.putInt("id", id);
                        bundle.putInt("pos", position);
                        intent.putExtras(bundle);
                        startActivity(intent);

                    }
                }
            });
            // When the stored path no longer exists, the file is looked for in the app's files
            // directory under its UNIC name, with .mp4 for media VID 2 and .jpg otherwise. For
            // example, UNIC x7 with VID 1 gives filesDir/x7.jpg.
            File file = new File(arr_img[position]);
            if (!file.exists()) {
                file = new File(ctx.getFilesDir().getPath() + "/" + arr_img_u[position] + (vids[position] == 2 ? ".mp4" : ".jpg"));
            }
            final Uri uri = Uri.fromFile(file);

            ControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(
                        String id,
                        @Nullable ImageInfo imageInfo,
                        @Nullable Animatable anim) {
                    Fresco.getImagePipeline().isInBitmapMemoryCache(uri);

                }

                @Override
                public void onFailure(String id, Throwable throwable) {

                }
            };
            // Asks Fresco to resize to about 400 by 400, so pager pages do not decode full-size
            // images, and lets a local thumbnail show first.
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).setLocalThumbnailPreviewsEnabled(true).setResizeOptions(new ResizeOptions(400, 400)).build();
            // Animated images start playing as soon as they load.
            DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request).setAutoPlayAnimations(true).setControllerListener(controllerListener).build();
            imageView.setController(controller);
            // PagerAdapter needs the page added to the container before it is returned.
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page that instantiateItem added.
            container.removeView((RelativeLayout) object);
        }
    }

}
