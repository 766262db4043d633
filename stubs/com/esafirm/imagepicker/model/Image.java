// Stand-in for esafirm's image picker Image: a small working replacement written from this app's callers.
package com.esafirm.imagepicker.model;

public class Image {

    private final String path;

    public Image(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
