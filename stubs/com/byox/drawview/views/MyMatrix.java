// Stand-in for the DrawView library's MyMatrix: a small working replacement written from this app's callers.
package com.byox.drawview.views;

import android.graphics.Matrix;

public class MyMatrix extends Matrix {
}
