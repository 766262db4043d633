package com.valrebex.notes2019;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

/** What Robolectric, the host here, leaves out and a phone has. */
public class Host {

    /** SoLoader, started by Fresco, needs the app's native library folder, which the host leaves null. */
    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = app.getFilesDir().getPath();
    }
}
