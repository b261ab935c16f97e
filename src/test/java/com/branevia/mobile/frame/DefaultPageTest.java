/*
 * Checks where the landing page sends a returning user. The setup marks the terms accepted and the
 * landing page passed. startApp builds a landing activity from TestSupport.launch's intent and
 * returns the intent it starts; that intent must carry NEW_TASK and leave the landing page
 * finishing. The tests cover how sign-in and LandingPage.setDefault change the target, how turning
 * off the route planner keeps a signed-out user on the landing page, and how back from a screen
 * opened alone restarts the default page.
 */
package com.branevia.mobile.frame;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.activities.IFPrivacyActivity;
import com.branevia.mobile.activities.IFRoutePlanner;
import com.branevia.mobile.activities.IFTransitSessionActivity;
import com.branevia.mobile.activities.IFTransitTicketManagerActivity;
import com.branevia.mobile.activities.LandingPageActivity;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.LandingPage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Which screen opens after the landing page for a user who went past it before. */
@RunWith(RobolectricTestRunner.class)
public class DefaultPageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void returningUser() {
        TestSupport.server();
        ApplicationSettings.setTermsAccepted(app, true);
        ApplicationSettings.setLandingPagePassed(app, true);
    }

    /** The app starts; the landing page passes straight on to the default page, in a new task. */
    private Intent startApp() {
        LandingPageActivity landing = Robolectric.buildActivity(LandingPageActivity.class, TestSupport.launch()).setup().get();
        assertTrue(landing.isFinishing());
        Intent next = TestSupport.nextStarted(landing);
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return next;
    }

    @Test
    public void defaultPageFollowsSignInAndTheOptionsChoice() throws Exception {
        // Signed out, the target is the route planner; after sign-up it is the ticket manager;
        // after choosing ACTIVE_TICKETS it is the session screen. Each startApp builds a new
        // landing activity, so each call reads the current state.
        assertEquals(IFRoutePlanner.class.getName(), startApp().getComponent().getClassName());
        TestSupport.signUp("5550401", "1234");
        assertEquals(IFTransitTicketManagerActivity.class.getName(), startApp().getComponent().getClassName());
        LandingPage.setDefault(LandingPage.Page.ACTIVE_TICKETS);
        assertEquals(IFTransitSessionActivity.class.getName(), startApp().getComponent().getClassName());
    }

    @Test
    public void withoutRoutePlannerASignedOutUserStaysOnTheLandingPage() throws Exception {
        Intent landingIntent = TestSupport.launch();
        // The stored operator settings JSON is read, edited and written back, so only the route
        // planner flag changes. It is written before the landing activity is built, so the landing
        // page reads it.
        JSONObject settings = new JSONObject(ApplicationSettings.getOperatorSettings(app));
        settings.put("transit_enable_route_planner", "0");
        ApplicationSettings.setOperatorSettings(app, settings.toString());
        LandingPageActivity landing = Robolectric.buildActivity(LandingPageActivity.class, landingIntent).setup().get();
        assertFalse(landing.isFinishing());
        // No landing target is recorded and the skip button is hidden, so nothing leads past the
        // page.
        assertNull(TransitApplication.getLandingPage());
        assertEquals(View.GONE, landing.findViewById(R.id.skipButton).getVisibility());
    }

    @Test
    public void backFromAScreenOpenedAloneRestartsTheDefaultPage() {
        TestSupport.launch();
        // With no screen beneath it, back starts the signed-out default page, the route planner,
        // with CLEAR_TASK, and the privacy screen finishes.
        IFPrivacyActivity privacy = Robolectric.buildActivity(IFPrivacyActivity.class).setup().get();
        privacy.onBackPressed();
        Intent back = TestSupport.nextStarted(privacy);
        assertEquals(IFRoutePlanner.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(privacy.isFinishing());
    }
}
