// Stand-in for the support-v13 library's FragmentStatePagerAdapter, written from the app's callers
// (RouteStepsPagerFragment): a support-v4 ViewPager adapter whose pages are framework Fragments
// made by getItem. A page's fragment is added to the pager (which needs an id) when the pager asks
// for it and removed when the pager lets it go; its saved state is kept so the page comes back as
// it was, and saveState/restoreState carry that across a recreation of the pager.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {
	private final FragmentManager fragmentManager;
	private final ArrayList<Fragment> fragments = new ArrayList<>();
	private final ArrayList<Fragment.SavedState> savedStates = new ArrayList<>();
	private FragmentTransaction transaction;
	private Fragment primary;

	public FragmentStatePagerAdapter(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (position < fragments.size() && fragments.get(position) != null) {
			return fragments.get(position);
		}
		Fragment fragment = getItem(position);
		if (position < savedStates.size() && savedStates.get(position) != null) {
			fragment.setInitialSavedState(savedStates.get(position));
		}
		while (fragments.size() <= position) {
			fragments.add(null);
		}
		// Only the menu is hidden in this stub. The library's adapter also sets the new fragment's
		// user-visible hint to false, here and in setPrimaryItem.
		fragment.setMenuVisibility(false);
		fragments.set(position, fragment);
		transaction().add(container.getId(), fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		while (savedStates.size() <= position) {
			savedStates.add(null);
		}
		savedStates.set(position, fragment.isAdded() ? fragmentManager.saveFragmentInstanceState(fragment) : null);
		fragments.set(position, null);
		transaction().remove(fragment);
	}

	/** Only the page in view shows its menu items. */
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != primary) {
			if (primary != null) {
				primary.setMenuVisibility(false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
			}
			primary = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (transaction != null) {
			transaction.commitNowAllowingStateLoss();
			transaction = null;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	@Override
	public Parcelable saveState() {
		Bundle state = new Bundle();
		// This stub always returns a Bundle, even with nothing saved, while the library's adapter
		// returns null when it has no states and no added fragments.
		state.putParcelableArray("states", savedStates.toArray(new Fragment.SavedState[0]));
		for (int i = 0; i < fragments.size(); i++) {
			Fragment fragment = fragments.get(i);
			if (fragment != null && fragment.isAdded()) {
				fragmentManager.putFragment(state, "f" + i, fragment);
			}
		}
		return state;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		if (state == null) {
			return;
		}
		Bundle bundle = (Bundle) state;
		bundle.setClassLoader(loader);
		savedStates.clear();
		fragments.clear();
		Parcelable[] states = bundle.getParcelableArray("states");
		if (states != null) {
			for (Parcelable saved : states) {
				savedStates.add((Fragment.SavedState) saved);
			}
		}
		for (String key : bundle.keySet()) {
			if (key.startsWith("f")) {
				int index = Integer.parseInt(key.substring(1));
				Fragment fragment = fragmentManager.getFragment(bundle, key);
				if (fragment != null) {
					while (fragments.size() <= index) {
						fragments.add(null);
					}
					fragment.setMenuVisibility(false);
					fragments.set(index, fragment);
				}
			}
		}
	}

	private FragmentTransaction transaction() {
		if (transaction == null) {
			transaction = fragmentManager.beginTransaction();
		}
		return transaction;
	}
}
