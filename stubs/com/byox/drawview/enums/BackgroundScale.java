// Stand-in for the DrawView library's BackgroundScale enum: a small working replacement written from this app's callers.
package com.byox.drawview.enums;

public enum BackgroundScale {
    CENTER_INSIDE
}
