/*
 * Hosts a ViewPager with one RouteStepsFragment page per route and reports page changes through a
 * callback. setMeta needs to run before the view is created, because the page listener, the
 * adapter count and the initial page read routes, selectedIndex and callBack. Each page receives
 * only its index and looks its route up through the hosting activity. For that reason, the
 * activity's routes must line up with the routes array here.
 */
package com.branevia.mobile.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.branevia.mobile.R;
import com.branevia.mobile.models.GMRoute;

public class RouteStepsPagerFragment extends Fragment {

    private CallBack callBack;

    private GMRoute[] routes;
    private ViewPager pager;
    private int selectedIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transit_route_steps_pager, container, false);
        pager = (ViewPager) view.findViewById(R.id.route_step_pager);
        // Maps the selected page position straight to routes[i]; callBack may be null, in which
        // case changes go unreported.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int i) {
                if(callBack != null) {
                    callBack.onRouteChange(routes[i]);
                }
            }
        });
        pager.setAdapter(new RouteStepPagerAdapter(getChildFragmentManager()));
        // Applied after the adapter is set, so the pager has a page count to select from.
        pager.setCurrentItem(selectedIndex);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (callBack != null) {
            callBack.onViewCreated();
        }
    }

    public void setMeta(GMRoute[] routes, int selectedIndex, CallBack callBack) {
        this.routes = routes;
        this.selectedIndex = selectedIndex;
        this.callBack = callBack;
    }

    class RouteStepPagerAdapter extends FragmentStatePagerAdapter {

        public RouteStepPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Pages carry only the "id" index; FragmentStatePagerAdapter can destroy and recreate
            // them with these same arguments.
            RouteStepsFragment fragment = new RouteStepsFragment();
            Bundle args = new Bundle();
            args.putInt("id", i);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Zero pages until setMeta supplies a non-null array.
            return routes != null ? routes.length : 0;
        }
    }

    /**
     * onRouteChange receives the route of the newly selected page, and onViewCreated fires once
     * the pager's view exists.
     */
    public interface CallBack {
        void onRouteChange(GMRoute newRoute);
        void onViewCreated();
    }
}
