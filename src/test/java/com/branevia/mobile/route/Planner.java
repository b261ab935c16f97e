package com.branevia.mobile.route;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFRoutePlanner;
import com.branevia.mobile.activities.LandingPageActivity;
import com.branevia.mobile.utils.ApplicationSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The route planner as the app opens it, and the steps the tests take on it. */
final class Planner {

    private Planner() {
    }

    /**
     * Starts the app with the terms accepted, presses the landing page's skip button and opens
     * the planner it starts; returns once the map is up and the start field holds the address of
     * the map's first position (the operator's default point, next to the stand-in's places).
     */
    static IFRoutePlanner open() {
        TestSupport.server();
        ApplicationSettings.setTermsAccepted(RuntimeEnvironment.getApplication(), true);
        LandingPageActivity landing = Robolectric.buildActivity(LandingPageActivity.class, TestSupport.launch()).setup().get();
        landing.findViewById(R.id.skipButton).performClick();
        Intent intent = TestSupport.nextStarted(landing);
        assertEquals(IFRoutePlanner.class.getName(), intent.getComponent().getClassName());
        final IFRoutePlanner planner = Robolectric.buildActivity(IFRoutePlanner.class, intent).setup().get();
        TestSupport.await(() -> ((EditText) planner.findViewById(R.id.fromField)).getText().length() > 0);
        return planner;
    }

    /** Lets the screen's timers and animations run for ms milliseconds. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String text(IFRoutePlanner planner, int id) {
        return ((android.widget.TextView) planner.findViewById(id)).getText().toString();
    }

    /** Types into a field and picks the suggestion at index (a Places result, then its detail). */
    static void typeAndPick(final IFRoutePlanner planner, int field, String typed, int index) {
        EditText edit = planner.findViewById(field);
        edit.requestFocus();
        edit.setText(typed);
        idle(600);
        final ListView list = planner.findViewById(R.id.autoCompleteResultList);
        TestSupport.await(() -> list.getAdapter().getCount() > index);
        View row = list.getAdapter().getView(index, null, list);
        list.performItemClick(row, index, index);
        TestSupport.await(() -> edit.isEnabled() && edit.getText().length() > 0);
    }
}
