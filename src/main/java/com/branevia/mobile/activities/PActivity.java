/*
 * Abstract screen base whose subclasses supply navigation and dialog cleanup; the lifecycle
 * overrides keep an is-in-front flag, read through getActivityIsActive, and release dialogs
 * through setDialogsToNull before the screen is destroyed.
 */
package com.branevia.mobile.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the screens outside the IF frame (the landing page). Back goes to navigateBack, and the
 * screen reports itself active between onResume and onPause, so that ViewUtils shows its dialogs
 * only while it is in front.
 */
public abstract class PActivity extends Activity {

    private boolean activityIsActive;

    public abstract void navigateBack();

    public abstract void navigateForward();

    public abstract void setDialogsToNull();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        activityIsActive = true;
    }

    @Override
    protected void onPause() {
        activityIsActive = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy, so the subclass drops its dialog references while the
        // activity still exists.
        setDialogsToNull();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back never finishes a screen by itself; the
        // subclass's navigateBack decides what happens.
        navigateBack();
    }

    public boolean getActivityIsActive() {
        return activityIsActive;
    }
}
