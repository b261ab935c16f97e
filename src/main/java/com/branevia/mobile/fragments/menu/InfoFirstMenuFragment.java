/*
 * Shows a side menu that slides in from the right over the current activity, listing the shared
 * item list from InfoFirstMenuItems in a ListView through the inner adapter. onViewCreated wires
 * the views, starts the menu hidden and then tells the callback the menu is ready. slideIn and
 * slideOut animate the root view and share the inMotion and isDeployed flags, detaching the row
 * click listener while the view moves. A row click either closes the menu, opens a web link,
 * launches another installed app (or its store page), or starts an activity. reload refreshes the
 * signed-in user's name on a worker thread and rebuilds the item list.
 */
package com.branevia.mobile.fragments.menu;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.interfaces.MenuHolder;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.LandingPage;
import com.branevia.mobile.utils.Parker;

import java.util.ArrayList;
import java.util.List;

public class InfoFirstMenuFragment<T extends MenuHolder> extends Fragment {
    /**
     * ifActivityMenuTarget is called when a tapped row targets the activity already showing;
     * postMenuCreated is called at the end of onViewCreated, after every view and listener is
     * wired.
     */
    public interface CallBacks {
        public void ifActivityMenuTarget();

        public void postMenuCreated();
    }

    private CallBacks callback;
	/**
	 * The LAUNCHER branch appends the item's link_secondary value to this prefix when the target
	 * app is not installed.
	 */
	private static final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=";
	private ArrayList<InfoFirstMenuItem> menuItems;
    private ListView menuList;
	private TextView userName;
	/**
	 * Set from animation start to animation end; both slide methods do nothing while it is true,
	 * so a second tap during the 200 ms slide is dropped.
	 */
	private boolean inMotion = false;
	private InfoFirstMenuAdapter menuAdapter;
	/**
	 * True after slideIn finishes or show runs; false after slideOut finishes or hide runs.
	 */
	private boolean isDeployed = false;
	/**
	 * Optional; used only to supply the sign-in button's click listener.
	 */
	T holder;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_info_first_menu, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public ArrayList<InfoFirstMenuItem> getMenuItems() {
		return menuItems;
	}

	public void setMenuItems(ArrayList<InfoFirstMenuItem> menuItems) {
		this.menuItems = menuItems;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.setRetainInstance(true);

		// The list is assigned before the adapter is built, so the adapter and the click handler
		// index the same list by position.
		menuItems = InfoFirstMenuItems.menuItemList;

		userName = (TextView) getView().findViewById(R.id.userName);
        menuList = (ListView) getView().findViewById(R.id.menuList);

        menuAdapter = new InfoFirstMenuAdapter(getActivity(), R.layout.info_first_menu_item, menuItems);
        menuList.setAdapter(menuAdapter);

        // The menu starts hidden; only slideIn or show makes it visible.
        getView().setVisibility(View.GONE);
        menuList.setOnItemClickListener(menuItemClickListener);
        setMenuItems(InfoFirstMenuItems.menuItemList);
		menuList.setDivider(null);
		menuList.setDividerHeight(0);

		if (getView() != null) {
			// A click on the container view closes the menu with the slide-out animation.
			getView().findViewById(R.id.info_first_menu_container).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					slideOut();
				}
			});
			// The holder may be set before this view exists; setHolder wires the button in the
			// other order.
			if (holder != null) {
				Button signin = (Button) getView().findViewById(R.id.menuSignInButton);
				signin.setOnClickListener(holder.getHeaderClickListener());
				signin.setText(StringUtil.getString(R.string.info_first_side_menu_signin));
			}
		}

		if (callback != null) {
			callback.postMenuCreated();
		}
	}


	private void getUserData() {
		// Names are read off the UI thread, and the text is then posted back with runOnUiThread
		// because views may only be changed there.
		Thread fetcher = new Thread(new Runnable() {
			@Override
			public void run() {
				String firstname = Parker.getFirstName();
				String lastname = Parker.getLastName();
				String nameString = "";
				// The name is built and shown only while the activity exists and is not finishing. It
				// is read once, as the fragment can detach meanwhile.
				final Activity activity = getActivity();
				if (activity != null && !activity.isFinishing()) {
					// With only a first name, the result is that name; with both names, they are
					// joined with one space.
					if (firstname != null && !"".equals(firstname.trim())) {
						nameString = nameString.concat(firstname);
					}
					if (lastname != null && !"".equals(lastname.trim())) {
						nameString = nameString.concat(" " + lastname);
					}
					// If both names are blank, the fallback is the user label plus the parker id,
					// or an empty string when there is no id.
					if ("".equals(nameString.trim())) {
						if (ApplicationSettings.getParkerId(activity) != null) {
							nameString = nameString.concat(StringUtil.getString(R.string.sm_header_user) + ApplicationSettings.getParkerId(activity));
						}
					}
					final String name = nameString;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							userName.setText(name);
						}
					});
				}
			}
		});
		fetcher.start();
	}

	// Async sliding functions
	public void slideIn() {
		if (!inMotion) {
			// Rows cannot be tapped during the slide; onAnimationEnd restores the listener.
			getView().setEnabled(false);
            menuList.setOnItemClickListener(null);
			getView().setVisibility(View.VISIBLE);
			// X moves from one full own width to the right back to zero, so the menu enters from
			// the right edge; Y stays fixed.
			TranslateAnimation slide = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 1,
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 0,
							Animation.ABSOLUTE, 0
			);
			// Keeps the view at its end position after the animation finishes.
			slide.setFillAfter(true);
			slide.setDuration(200);
			slide.setRepeatMode(0);
			slide.setInterpolator(new AccelerateDecelerateInterpolator());
			slide.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					inMotion = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					getView().setEnabled(true);
                    menuList.setEnabled(true);
                    menuList.setOnItemClickListener(menuItemClickListener);
					isDeployed = true;
					inMotion = false;
				}
			});
			getView().startAnimation(slide);
		}
	}

	public void slideOut() {
		if (!inMotion) {
			getView().setEnabled(false);
            menuList.setOnItemClickListener(null);
			// X moves from zero to one full own width, pushing the menu off to the right.
			TranslateAnimation slide = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 1,
							Animation.RELATIVE_TO_SELF, 0,
							Animation.ABSOLUTE, 0
			);
			// The view is not held at its end position, but onAnimationEnd sets it GONE, so it
			// does not reappear.
			slide.setFillAfter(false);
			slide.setDuration(200);
			slide.setRepeatMode(0);
			slide.setInterpolator(new AccelerateDecelerateInterpolator());
			slide.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					inMotion = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					getView().setVisibility(View.GONE);
					isDeployed = false;
					inMotion = false;
					// Rows are re-enabled 1000 ms after hiding. The null check covers a fragment
					// that has lost its view by then.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (getView() != null) {
								getView().setEnabled(true);
                                menuList.setEnabled(true);
                                menuList.setOnItemClickListener(menuItemClickListener);
							}
						}
					}, 1000);
				}
			});
			getView().startAnimation(slide);
		}
	}

	/**
	 * show and hide switch visibility at once, with no animation, and leave inMotion and the row
	 * listener unchanged.
	 */
	public void show() {
		isDeployed = true;
		getView().setVisibility(View.VISIBLE);
	}

	public void hide() {
		isDeployed = false;
		getView().setVisibility(View.GONE);
	}

	public boolean isDeployed() {
		return isDeployed;
	}

	private AdapterView.OnItemClickListener menuItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// If the row's target class is the current activity's class, no activity is started;
			// the menu closes and the callback is told.
			if (getMenuItems().get(position).getLaunchActivity() == getActivity().getClass()) {
				slideOut();
				if (callback != null) {
					callback.ifActivityMenuTarget();
				}
			} else {
				InfoFirstMenuItem item = menuItems.get(position);
				// LINK rows open the bundle's "link" value with ACTION_VIEW; a null link does
				// nothing.
				if (item.getType() == InfoFirstMenuItem.ItemType.LINK) {
					String link = item.getIntentData().getString("link");
					if (link != null) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
						getActivity().startActivity(browserIntent);
					}
				} else if (item.getType() == InfoFirstMenuItem.ItemType.LAUNCHER) {
					String link = item.getIntentData().getString("link");
					String link_secondary = item.getIntentData().getString("link_secondary");
					if (packageExists(link, getActivity())) {
						Intent intent = new Intent(Intent.ACTION_MAIN);
						PackageManager manager = getActivity().getPackageManager();
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						if (link != null) {
							intent = manager.getLaunchIntentForPackage(link);
							getActivity().startActivity(intent);
						}
					} else if (link_secondary != null) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_URL + link_secondary));
						getActivity().startActivity(browserIntent);
					}
				} else if (item.getType() != InfoFirstMenuItem.ItemType.HEADER) {
					Intent intent = new Intent(getActivity(),
									getMenuItems().get(position).getLaunchActivity());
					Bundle intentData = getMenuItems().get(position).getIntentData();
					if (intentData != null) {
						intent.putExtra("intentData", intentData);
					}
					startActivity(intent);
					if (menuItems.get(position).isFinishCurrentActivityOnClick()) {
						if (!LandingPage.isLandingPage(getActivity())) {
							getActivity().finish();
						}
					}
				}
				// The row's own listener runs with a null view after whichever branch ran, header
				// rows included.
				View.OnClickListener itemClickListener = getMenuItems().get(position).getListener();
				if (itemClickListener != null) {
					itemClickListener.onClick(null);
				}
			}
		}
	};

	/**
	 * Does nothing while detached. With a session key, the UI thread hides the sign-in button,
	 * shows the name view and starts the name fetch. The ticket manager row then gets the inactive
	 * session count, and the list is reloaded and the adapter notified.
	 */
	public void reload(final Context ctx) {
		if (getActivity() != null) {
			if(ApplicationSettings.getSessionKey(ctx) != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (getView() != null) {
							getView().findViewById(R.id.menuSignInButton).setVisibility(View.GONE);
							userName.setVisibility(View.VISIBLE);
							getUserData();
						}
					}
				});
			}
			InfoFirstMenuItem ticketManagerItem = InfoFirstMenuItems.itemMap.get("ticketManager");
			if (ticketManagerItem != null) {
				int inactiveTicketCount = com.branevia.mobile.utils.Parker.getInactiveSessionCount();
				ticketManagerItem.setCount(inactiveTicketCount);
			}
			InfoFirstMenuItems.reloadItems(ctx);
			setMenuItems(InfoFirstMenuItems.menuItemList);
			menuAdapter.notifyDataSetChanged();
		}
	}

	public void setUserName(String name) {
		userName.setText(name);
	}


	public class InfoFirstMenuAdapter extends ArrayAdapter<InfoFirstMenuItem> {

		InfoFirstMenuAdapter(Context context, int resource, List<InfoFirstMenuItem> objects) {
			super(context, resource, objects);
		}

		/**
		 * The view type picks the layout only when inflating. A recycled convertView already has
		 * the matching layout because the ListView reuses views per type.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			InfoFirstMenuItem item = getItem(position);
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				if (type == 0) {
					convertView = inflater.inflate(R.layout.info_first_menu_item_header, parent, false);
				} else if (type == 1) {
					convertView = inflater.inflate(R.layout.info_first_menu_item, parent, false);
				} else if (type == 2) {
					convertView = inflater.inflate(R.layout.info_first_menu_link, parent, false);
				} else {
					convertView = inflater.inflate(R.layout.info_first_menu_link, parent, false);
				}
			}
			if (type == 1) {
				TextView counter = (TextView) convertView.findViewById(R.id.menu_item_counter);
				// INVISIBLE, not GONE, keeps the counter's space, so rows with a zero count keep
				// the same layout width.
				if (item.getCount() == 0) {
					counter.setVisibility(View.INVISIBLE);
				} else {
					counter.setVisibility(View.VISIBLE);
					counter.setText(Integer.toString(item.getCount()));
				}
			}
			TextView title = (TextView) convertView.findViewById(R.id.item_name);
			title.setText(item.getTitle());
			return convertView;
		}

		/**
		 * HEADER maps to 0, ACTIVITY to 1 and LINK to 2; every other type maps to 3. Types 2 and 3
		 * share the link layout.
		 */
		public int getItemViewType(int position) {
			return getItem(position).getType() == InfoFirstMenuItem.ItemType.HEADER ? 0
							: getItem(position).getType() == InfoFirstMenuItem.ItemType.ACTIVITY ? 1
							: getItem(position).getType() == InfoFirstMenuItem.ItemType.LINK ? 2 : 3;
		}

		/**
		 * Must cover the types 0 to 3 returned above, because the ListView expects every type to
		 * be below this count.
		 */
		public int getViewTypeCount() {
			return 4;
		}
	}

	public void setHolder(T holder) {
		this.holder = holder;
		// Once the view exists, holder must be non-null, since its header listener is read here.
		if (getView() != null) {
			Button signin = (Button) getView().findViewById(R.id.menuSignInButton);
			signin.setOnClickListener(holder.getHeaderClickListener());
			signin.setText(StringUtil.getString(R.string.info_first_side_menu_signin));
		}
	}


	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, which maps
	 * to false. Any successful lookup means true.
	 */
	public boolean packageExists(final String targetPackage, Context context) {
		PackageManager packageManager = context.getPackageManager();
		try {
			packageManager.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	public void setCallBack(CallBacks callback) {
        this.callback = callback;
    }

}
