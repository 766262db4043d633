/*
 * onCreate reads the media rows for the "id" extra into two parallel lists. An inline PagerAdapter
 * then builds one ImageView per page when the pager asks for it and removes the view when the
 * pager drops it. Pictures are decoded from their file; videos show a fixed movie icon, and
 * tapping it hands the file to another app through a FileProvider content URI.
 */
package com.valrebex.notes2019;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * Pages one entry's pictures full screen, opening at the "pos" extra. The pages are the entry's
 * MEDIA rows other than voice (VID 4), in the order the card's pager shows them; a video page
 * (VID 2) opens a player when tapped.
 */
public class ShowImage extends AppCompatActivity {
    /**
     * files and vids grow together, so one index gives a page's file and its media VID.
     */
    ArrayList<File> files = new ArrayList<>();
    ArrayList<Integer> vids = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);
        Bundle extras = getIntent().getExtras();

        // The extras are read without a null check, so this screen must be started with both the
        // "id" and "pos" extras.
        Cursor c = new DB(this).getWritableDatabase().query("MEDIA", null, "ID_LOG=? AND VID<>4",
                new String[]{String.valueOf(extras.getInt("id"))}, null, null, null);
        while (c.moveToNext()) {
            int vid = c.getInt(c.getColumnIndex("VID"));
            // Same fallback as the pager: files/<UNIC>.mp4 or .jpg when F_PATH is gone.
            File file = new File(c.getString(c.getColumnIndex("F_PATH")));
            if (!file.exists()) {
                // The fallback path is added whether or not that file exists either.
                file = new File(getFilesDir().getPath() + "/" + c.getString(c.getColumnIndex("UNIC")) + (vid == 2 ? ".mp4" : ".jpg"));
            }
            files.add(file);
            vids.add(vid);
        }
        c.close();

        ViewPager vp = (ViewPager) findViewById(R.id.vp);
        vp.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return files.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its own ImageView, the object instantiateItem returns.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView iv = new ImageView(ShowImage.this);
                File file = files.get(position);
                if (vids.get(position) == 2) {
                    iv.setImageResource(R.drawable.ic_movie_black_24dp);
                    iv.setScaleType(ImageView.ScaleType.CENTER);
                    iv.setOnClickListener(v -> {
                        Intent target = new Intent(Intent.ACTION_VIEW);
                        // getUriForFile throws unless this authority matches a declared
                        // FileProvider and the file lies under one of its configured paths.
                        target.setDataAndType(FileProvider.getUriForFile(ShowImage.this, "com.valrebex.notes.imagepicker.provider", file), "video/mp4");
                        // The read grant lets the player app open the content URI without its own
                        // storage permission.
                        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(target);
                    });
                } else {
                    // The bitmap is decoded at full size each time the page is built, with no
                    // caching. decodeFile returns null for an unreadable file, which leaves the
                    // page blank.
                    iv.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
                }
                container.addView(iv);
                return iv;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Called after setAdapter so the page exists. ViewPager clamps a pos past the end to the
        // last page.
        vp.setCurrentItem(extras.getInt("pos"));
    }
}
