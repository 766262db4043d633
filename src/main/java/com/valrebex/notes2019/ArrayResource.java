package com.valrebex.notes2019;

// Icon and colour tables; stored ICON and COLOR values are indexes into them.
// colors follows the order of NewFolder's swatches.
public class ArrayResource {
    public static int[] icons = {R.drawable.ic_pick_01, R.drawable.ic_pick_02, R.drawable.ic_pick_03, R.drawable.ic_pick_04,
            R.drawable.ic_pick_05, R.drawable.ic_pick_06, R.drawable.ic_pick_07, R.drawable.ic_pick_08,
            R.drawable.ic_pick_09, R.drawable.ic_pick_10, R.drawable.ic_pick_11, R.drawable.ic_pick_12};
    public static int[] colors = {R.color.md_cyan_500, R.color.md_teal_500, R.color.md_green_500, R.color.md_amber_500,
            R.color.md_deep_orange_500, R.color.md_red_500, R.color.md_pink_500, R.color.md_blue_500,
            R.color.md_indigo_500, R.color.md_blue_grey_500};
}
