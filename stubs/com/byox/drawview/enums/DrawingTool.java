// Stand-in for the DrawView library's DrawingTool enum: a small working replacement written from this app's callers.
package com.byox.drawview.enums;

public enum DrawingTool {
    PEN, LINE, ARROW, RECTANGLE, CIRCLE, ELLIPSE
}
