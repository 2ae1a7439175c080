/*
 * Holds what one tab needs: a title, an icon for the normal and the active state, and the
 * FragmentCaltex the tab displays.
 */
package com.obtania.objects;

import com.obtania.fragments.FragmentCaltex;

public class TabItem {

    public int title;
    public int desc;
    public int iconNormal;
    public int iconActive;

    public FragmentCaltex fragment;

    public TabItem(int title, int iconNormal, int iconActive, FragmentCaltex fragment) {
        this.title = title;
        this.desc = desc;
        this.iconNormal = iconNormal;
        this.iconActive = iconActive;
        this.fragment = fragment;
    }
}
