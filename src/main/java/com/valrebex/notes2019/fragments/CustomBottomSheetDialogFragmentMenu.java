/*
 * Shows a four-column grid bottom sheet for creating a new item inside the folder given by the
 * "parent" argument. The four entries are note, list, image and new folder. Each starts its
 * activity with a bundle holding id 0 and the parent value. Any tap then dismisses the sheet.
 * onCreateView opens a writable database through DB, and onDestroy closes it.
 */
package com.valrebex.notes2019.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrebex.notes2019.DB;
import com.valrebex.notes2019.List;
import com.valrebex.notes2019.NewFolder;
import com.valrebex.notes2019.Note2;
import com.valrebex.notes2019.PaintCanva;
import com.valrebex.notes2019.R;

public class CustomBottomSheetDialogFragmentMenu extends BottomSheetDialogFragment {
    private DB db;
    private SQLiteDatabase database;
    private View v;
    /**
     * Parent value read from the "parent" argument and passed on unchanged to every activity
     * started from this sheet.
     */
    private int parent;
    String pass="";
    String[] titles;
    Context ctx;
    /**
     * Order must match titles and the switch in onBindViewHolder: 0 note, 1 list, 2 image, 3 new
     * folder.
     */
    int[] icons = {
            R.drawable.ic_img_1,
            R.drawable.ic_img_2,
            R.drawable.ic_img_3,
            R.drawable.ic_img4
    };
    private Adapter list_adapter;
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.content_dialog_bottom_sheet2, container, false);
        parent = getArguments().getInt("parent");
        ctx = getContext();
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        // Four columns with four entries lay the menu out as a single row.
        recyclerView.setLayoutManager(new GridLayoutManager(ctx, 4));
        list_adapter = new Adapter();
        recyclerView.setAdapter(list_adapter);
        recyclerView.setHasFixedSize(true);
        db = new DB(ctx);
        // The connection stays open until onDestroy closes the helper.
        database = db.getWritableDatabase();
        titles = new String[] {getString(R.string.note),getString(R.string.list),getString(R.string.image),getString(R.string.new_folder)};

        return v;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        db.close();
    }
    public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {


        public class MyViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public TextView title;

            public MyViewHolder(View view) {
                super(view);
                icon = (ImageView) view.findViewById(R.id.icon);
                title = (TextView) view.findViewById(R.id.title);


            }
        }

        @Override
        public Adapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(CustomBottomSheetDialogFragmentMenu.this.ctx).inflate(R.layout.item_menu, parent, false);

            return new Adapter.MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(Adapter.MyViewHolder holder, final int position) {
            // position runs from 0 to 3 and indexes icons and titles directly.
            holder.icon.setImageResource(icons[position]);
            holder.title.setText(titles[position]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b;
                    Intent i;
                    switch (position) {
                        case 0:
                            b = new Bundle();
                            // Each case builds the same bundle: id 0 plus the parent value.
                            b.putInt("id", 0);
                            b.putInt("parent", parent);
                            i= new Intent(ctx, Note2.class);
                            i.putExtras(b);
                            startActivity(i);
                            break;
                        case 1:
                            b = new Bundle();
                            b.putInt("id", 0);
                            b.putInt("parent", parent);
                            i = new Intent(ctx, List.class);
                            i.putExtras(b);
                            startActivity(i);
                            break;
                        case 2:
                            b = new Bundle();
                            b.putInt("id", 0);
                            b.putInt("parent", parent);
                            // The image entry opens PaintCanva.
                            i = new Intent(ctx, PaintCanva.class);
                            i.putExtras(b);
                            startActivity(i);

                            break;
                        case 3:
                            b = new Bundle();
                            b.putInt("id", 0);
                            b.putInt("parent", parent);
                            i = new Intent(ctx, NewFolder.class);
                            i.putExtras(b);
                            startActivity(i);
                            break;
                        // Positions outside 0 to 3 start nothing, but still fall through to
                        // dismiss.
                        default:
                            break;
                    }
                    // Runs after every case, so the sheet closes whether or not an activity was
                    // started.
                    dismiss();

                }
            });
        }

        @Override
        public int getItemCount() {
            return titles.length;
        }

    }
}
