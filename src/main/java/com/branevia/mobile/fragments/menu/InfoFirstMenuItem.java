/*
 * Plain holder for one side-menu row. The constructor fixes the row's kind, target screen, extras,
 * click handler and finish-on-click choice, while the title and badge count can still be changed
 * afterwards.
 */
package com.branevia.mobile.fragments.menu;

import android.os.Bundle;
import android.view.View;

/**
 * One row of the side menu: a section header, a screen to open, a web link or an app to launch
 * (LINK and LAUNCHER carry "link" and "link_secondary" in their intent data). The count is the
 * badge shown beside the title; 0 hides it.
 */
public class InfoFirstMenuItem {

    public enum ItemType { HEADER, ACTIVITY, LINK, LAUNCHER }

    private ItemType type;
    private String title;
    /**
     * The screen to open. The constructor accepts any class and does not check it against the item
     * type.
     */
    private Class<?> launchActivity;
    private Bundle intentData;
    private View.OnClickListener listener;
    /**
     * Only stored here and read through isFinishCurrentActivityOnClick; nothing in this class acts
     * on it.
     */
    private boolean finishCurrentActivityOnClick;
    /**
     * The constructor does not set it, so every new item starts at 0, which keeps the badge hidden
     * until setCount is called.
     */
    private int count;

    public InfoFirstMenuItem(ItemType type, String title, Class<?> launchActivity, Bundle intentData,
                             View.OnClickListener listener, boolean finishCurrentActivityOnClick) {
        this.type = type;
        this.title = title;
        this.launchActivity = launchActivity;
        this.intentData = intentData;
        this.listener = listener;
        this.finishCurrentActivityOnClick = finishCurrentActivityOnClick;
    }

    public ItemType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Class<?> getLaunchActivity() {
        return launchActivity;
    }

    public Bundle getIntentData() {
        return intentData;
    }

    public View.OnClickListener getListener() {
        return listener;
    }

    public boolean isFinishCurrentActivityOnClick() {
        return finishCurrentActivityOnClick;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
