// Stand-in for esafirm's image picker: a small working replacement written from this app's callers.
// It opens the system's picker for one image and hands back its file path.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImagePicker {

    private static Context context;
    private final Activity activity;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker create(Activity activity) {
        context = activity.getApplicationContext();
        return new ImagePicker(activity);
    }

    // The system's picker has its own folders, titles and camera, so these options change nothing.
    public ImagePicker folderMode(boolean folderMode) { return this; }

    public ImagePicker folderTitle(String title) { return this; }

    public ImagePicker imageTitle(String title) { return this; }

    public ImagePicker single() { return this; }

    public ImagePicker showCamera(boolean show) { return this; }

    public ImagePicker imageDirectory(String directory) { return this; }

    public ImagePicker origin(List<Image> images) { return this; }

    public void start(int requestCode) {
        activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), requestCode);
    }

    public static List<Image> getImages(Intent data) {
        ArrayList<Image> images = new ArrayList<>();
        String path = data.getData() == null ? null : path(data.getData());
        if (path != null) images.add(new Image(path));
        return images;
    }

    // A file Uri is its path; a content Uri gives MediaStore's DATA column or else is copied
    // into the cache.
    private static String path(Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            File f = File.createTempFile("picked", ".jpg", context.getCacheDir());
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(f)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            return f.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
