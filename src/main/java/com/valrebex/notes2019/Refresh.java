package com.valrebex.notes2019;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started after a delete: opening and closing it at once pauses and resumes MainActivity, so the
 * list reloads in ContentFragment.onResume.
 */
public class Refresh extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
