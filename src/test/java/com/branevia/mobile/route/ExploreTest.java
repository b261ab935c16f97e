package com.branevia.mobile.route;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFRoutePlanner;
import com.branevia.mobile.transit.fragments.InfoFirstMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    @Test
    public void explore() {
        IFRoutePlanner p = Planner.open();
        Planner.typeAndPick(p, R.id.toField, "Market", 0);
        p.findViewById(R.id.info_first_bottom_bar_button).performClick();
        com.branevia.mobile.TestSupport.await(() -> p.getCurrentRoutes() != null);
        Planner.idle(1000);
        View gv = p.findViewById(R.id.ganttCanvas);
        System.out.println("gantt " + gv.getWidth() + "x" + gv.getHeight());
        gv.draw(new Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        gv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 70, 110, 0));
        gv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 70, 110, 0));
        Planner.idle(1000);
        System.out.println("overview vis " + p.findViewById(R.id.routeOverviewFragment).getVisibility());
        InfoFirstMapFragment mf = (InfoFirstMapFragment) p.getFragmentManager().findFragmentById(R.id.mapFragment);
        System.out.println("segments " + mf.getSelectedRouteSegments().size());
        Object coll = ReflectionHelpers.getField(p, "routeMarkerCollection");
        System.out.println("markers " + ((com.google.maps.android.MarkerManager.Collection) coll).getMarkers());
        ListView steps = p.findViewById(R.id.stepsList);
        System.out.println("steps " + (steps == null ? null : steps.getAdapter().getCount()));
        for (int i = 0; steps != null && i < steps.getAdapter().getCount(); i++) {
            View row = steps.getAdapter().getView(i, null, steps);
            System.out.println(" - " + ((android.widget.TextView) row.findViewById(R.id.step_description)).getText());
        }
        System.out.println("leaving " + Planner.text(p, R.id.leavingTime) + " / " + Planner.text(p, R.id.routeDetails) + " button " + Planner.text(p, R.id.info_first_bottom_bar_button));
    }
}
