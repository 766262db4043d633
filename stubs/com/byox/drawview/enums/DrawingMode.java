// Stand-in for the DrawView library's DrawingMode enum: a small working replacement written from this app's callers.
package com.byox.drawview.enums;

public enum DrawingMode {
    DRAW, ERASER
}
