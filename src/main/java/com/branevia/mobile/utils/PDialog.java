/*
 * Shows a custom dialog with a title, a message, an optional icon and one to three buttons, each
 * tied to a Runnable. The constructors only store text and callbacks. The views are looked up and
 * filled in initComponents when onCreate runs, so the button text setters must be called before
 * the dialog is first shown. A button click marks the dialog as clicked, dismisses it and runs
 * that button's callback. The dismiss listener reads the same flag to tell button dismissals from
 * other dismissals.
 */
package com.branevia.mobile.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.i18n.PPTextView;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.util.List;

public class PDialog extends AlertDialog {

	private LinearLayout externalLinks;
	private List<ExternalLink> links;
	private static LayoutInflater inflater = null;
	public Activity activity;
	private ImageView icon;
	private TextView title;
	private TextView message;

	private String titleText;
	private String messageText;
	private Runnable okCallback;
	public Button btnOk;
	private Runnable cancelCallback;
	private Runnable neutralCallback;
	public Button btnCancel;
	public Button btnNeutral;
	private Runnable dismissCallback;
	/**
	 * Used inside the anonymous listeners, where a bare this would mean the listener object rather
	 * than the dialog.
	 */
	private PDialog thisDialog = this;
	private int iconId;
	private String positiveButtonText;
	/**
	 * Set by any button click before dismiss is called, so onDismissListener can skip
	 * dismissCallback for that dismissal.
	 */
	private boolean buttonClicked;
	private String negativeButtonText;
	private PPScrollView scrollView;
	/**
	 * True only for the one-callback constructor, and initComponents then hides the cancel button.
	 */
	private boolean hideCancel;

	public PDialog(Activity activity, int icon, String title, String message,Runnable ok) {
		super(activity);
		this.activity = activity;
		this.titleText = title;
		this.messageText = message;
		this.okCallback = ok;
		this.hideCancel = true;
		this.buttonClicked = false;
	}

	public PDialog(Activity activity, int icon, String title, String message,Runnable ok, Runnable cancel) {
		super(activity);
		this.activity = activity;
		this.titleText = title;
		this.iconId = icon;
		this.messageText = message;
		this.okCallback = ok;
		this.cancelCallback = cancel;
		this.hideCancel = false;
		this.buttonClicked = false;
	}

	/**
	 * A non-null neutral callback makes initComponents switch to the rating layout, which has
	 * three buttons with fixed rating labels.
	 */
	public PDialog(Activity activity, int icon, String title, String message,
			Runnable ok, Runnable cancel, Runnable neutral) {
		super(activity);
		this.activity = activity;
		this.iconId = icon;
		this.titleText = title;
		this.messageText = message;
		this.okCallback = ok;
		this.cancelCallback = cancel;
		this.neutralCallback = neutral;
		this.hideCancel = false;
		this.buttonClicked = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initComponents();

	}

	private void initComponents() {
		// A neutral callback selects the three-button rating layout, and otherwise the two-button
		// layout is used; both layouts must define every id looked up below.
		if (neutralCallback != null) {
			this.setContentView(R.layout.prating_dialog);
		} else {
			this.setContentView(R.layout.pdialog);
		}
		icon = (ImageView) this.findViewById(R.id.icon);
		title = (TextView) this.findViewById(R.id.title);
		message = (TextView) this.findViewById(R.id.message);
		externalLinks = (LinearLayout) this.findViewById(R.id.externalLinks);
		scrollView = (PPScrollView) findViewById(R.id.scrollView);
		// An empty title hides the whole title bar rather than leaving a blank heading.
		if(titleText.equals("")) {
			RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.titleBar);
			layout.setVisibility(View.GONE);
		}else {
		 title.setText(titleText);
		}
		message.setText(messageText);

		// Zero means no icon resource was given, so the layout's own icon background stays.
		if(iconId != 0) {
			icon.setBackgroundResource(iconId);
		}
		btnOk = (Button) this.findViewById(R.id.btnOk);
		btnCancel = (Button) this.findViewById(R.id.btnCancel);

		// Button text is set in layers: localized defaults first, then any custom text, then the
		// rating labels, which override both when a neutral callback exists. For example,
		// setPositiveButtonText("Send") on a three-callback dialog still shows the rating yes
		// label.
		btnOk.setText(StringUtil.getString(R.string.ok));
		btnCancel.setText(StringUtil.getString(R.string.cancel));

		if (positiveButtonText != null) {
			btnOk.setText(positiveButtonText);
		}

		if (negativeButtonText != null) {
			btnCancel.setText(negativeButtonText);
		}

		if (neutralCallback != null) {
			btnNeutral = (Button) this.findViewById(R.id.btnNeutral);
			btnNeutral.setOnClickListener(onButtonClickListener);
			btnOk.setText(StringUtil.getString(R.string.ratethisapp_yes));
			btnCancel.setText(StringUtil.getString(R.string.ratethisapp_no));
			btnNeutral.setText(StringUtil.getString(R.string.ratethisapp_remind));
		}

		if (hideCancel) {
			btnCancel.setVisibility(View.GONE);
		} else {
			btnCancel.setVisibility(View.VISIBLE);
		}



		// All buttons share one listener, which tells them apart by view id.
		btnOk.setOnClickListener(onButtonClickListener);
		btnCancel.setOnClickListener(onButtonClickListener);

		thisDialog.setOnDismissListener(onDismissListener);
		setupFontTypes(findViewById(R.id.parent));

		if (links != null && links.size() > 0) {
			externalLinks.setVisibility(View.VISIBLE);
			for (ExternalLink elink : links) {
				addExternalLink(elink.name, elink.link);
			}
		} else {
			externalLinks.setVisibility(View.GONE);
		}

	}

	/**
	 * Walks the view tree depth first and sets a typeface on each leaf view; the ViewGroups
	 * themselves get none. Button and EditText are subclasses of TextView, so they are tested
	 * before the plain TextView branch, which would otherwise catch them.
	 */
	public void setupFontTypes(View view) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setupFontTypes(innerView);
			}
		} else if (view instanceof PPTextView) {
			if (((PPTextView) view).getFontType() != null) {
				// Only the exact value "bold" gets the bold face, and any other font type falls
				// back to the default face.
				if ("bold".equals(((PPTextView) view).getFontType())) {
					((PPTextView) view).setTypeface(ViewUtils
							.getDefaultBoldTypeFace(activity));
				} else {
					((TextView) view).setTypeface(ViewUtils
							.getDefaultTypeFace(activity));
				}
			} else {
				((TextView) view).setTypeface(ViewUtils
						.getDefaultTypeFace(activity));
			}
		} else if (view instanceof Button) {
			((Button) view).setTypeface(ViewUtils
					.getDefaultHeavyTypeFace(activity));
		} else if (view instanceof EditText) {
			((TextView) view).setTypeface(ViewUtils
					.getDefaultBoldTypeFace(activity));
		} else if (view instanceof TextView) {
			((TextView) view).setTypeface(ViewUtils
					.getDefaultTypeFace(activity));
		}
	}

	/**
	 * Runs dismissCallback only for dismissals that no button caused, such as a cancel or a direct
	 * call to dismiss.
	 */
	DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			if (buttonClicked == false) {
				if (dismissCallback != null)
					dismissCallback.run();
			}
		}

	};

	View.OnClickListener onButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Must be set before dismiss, because dismiss triggers onDismissListener, which reads
			// this flag.
			buttonClicked = true;
			// Any exception from dismiss is swallowed, so the button's callback below still runs.
			try {
				if (thisDialog != null && thisDialog.isShowing()) {
					thisDialog.dismiss();
				}
			} catch (Exception e) {
			}
			// Callbacks run after the dialog is dismissed, and a null callback just closes the
			// dialog.
			if (v.getId() == R.id.btnOk) {
				if (okCallback != null)
					okCallback.run();
			} else if (v.getId() == R.id.btnCancel) {
				if (cancelCallback != null)
					cancelCallback.run();
			} else if (v.getId() == R.id.btnNeutral) {
				if (neutralCallback != null) {
					neutralCallback.run();
				}
			}
		}
	};

	/**
	 * Read only in initComponents, so a call made after the dialog's first show does not change
	 * the button.
	 */
	public void setPositiveButtonText(String text) {
		positiveButtonText = text;
	}

	public void setNegativeButtonText(String text) {
		negativeButtonText = text;

	}

	/**
	 * Inflates one link row and adds it to the externalLinks container. Tapping the label parses
	 * the link into a URI and starts an ACTION_VIEW intent from the dialog's activity.
	 */
	private void addExternalLink(String linkName, final String link) {
		inflater = (LayoutInflater) activity.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.link, null);
		final Activity activityToOpen = activity;
		TextView label = (TextView) view.findViewById(R.id.externalLink);

		label.setText(linkName);
		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(link));
				activityToOpen.startActivity(browserIntent);
			}
		};
		label.setOnClickListener(clickListener);
		externalLinks.addView(view);
	}

	public class ExternalLink {
		String name;
		String link;

		public ExternalLink(String name, String link) {
			this.name = name;
			this.link = link;
		}
	}
	/**
	 * Skips showing when there is no activity or the activity is finishing, so no dialog is put on
	 * an activity that is going away; in that case onCreate does not run either.
	 */
	@Override
	public void show() {
		if(activity!=null&&!activity.isFinishing())
			super.show();
	}
}
