// Stand-in for the DrawView library's BackgroundType enum: a small working replacement written from this app's callers.
package com.byox.drawview.enums;

public enum BackgroundType {
    FILE, BITMAP
}
