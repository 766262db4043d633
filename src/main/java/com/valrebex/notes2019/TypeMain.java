package com.valrebex.notes2019;

/**
 * One row of the home and move lists. imgs, imgs_u and vids are the entry's pager media (path,
 * UNIC, media VID) at the same index, or null when it has none.
 */
public class TypeMain {
    public int id, vid, icon, color;
    public long date;
    public String title, subtitle;
    public String[] imgs, imgs_u;
    public Integer[] vids;
    public boolean voice, fav;

    // The seventh value is passed as 0 by every caller and read by none.
    public TypeMain(int id, int vid, long date, String title, String subtitle, String[] imgs, int unused, int icon, int color,
                    String[] imgs_u, Integer[] vids, boolean voice, boolean fav) {
        this.id = id;
        this.vid = vid;
        this.date = date;
        this.title = title;
        this.subtitle = subtitle;
        this.imgs = imgs;
        this.icon = icon;
        this.color = color;
        this.imgs_u = imgs_u;
        this.vids = vids;
        this.voice = voice;
        this.fav = fav;
    }
}
