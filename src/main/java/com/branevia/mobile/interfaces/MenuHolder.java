/*
 * One-method contract that lets the side menu get its header's click handler from the host screen.
 */
package com.branevia.mobile.interfaces;

import android.view.View;

/**
 * A screen hosting the side menu; it supplies what a tap on the menu's sign-in header does.
 */
public interface MenuHolder {
    View.OnClickListener getHeaderClickListener();
}
