/*
 * A login-flow screen that only inflates the terms layout; it has no event handling.
 */
package com.branevia.mobile.views;

import android.content.Context;
import android.util.AttributeSet;

import com.branevia.mobile.R;
import com.branevia.mobile.interfaces.LoginReceiver;

public class TermsView extends LoginView<LoginReceiver> {
    public TermsView(Context context) {
        super(context);
        init();
    }

    public TermsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TermsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TermsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    public void init() {
        // Called from every constructor after super, so the layout is always attached.
        inflate(getContext(), R.layout.view_terms, this);
    }
}
