/*
 * Subclasses supply init() and report through receiver, which stays null until setReceiver is
 * called, so a panel must get its receiver before it reports. The four constructors only forward
 * to RelativeLayout, so a panel can be built in code or inflated from XML with a style.
 */
package com.branevia.mobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Base of the sign-in panels. The constructors do not call init(): each subclass calls it after
 * its own fields are set up.
 *
 * @param <T> what the panel reports to
 */
public abstract class LoginView<T> extends RelativeLayout {

    protected T receiver;

    public LoginView(Context context) {
        super(context);
    }

    public LoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LoginView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public abstract void init();

    public T getReceiver() {
        return receiver;
    }

    public void setReceiver(T receiver) {
        this.receiver = receiver;
    }
}
