/*
 * Shows the rider's transit tickets in a pager, one TicketFragment page per session, each with its
 * own countdown. Sessions are read from Parker on a worker thread, filtered, and handed to
 * showSessions. showSessions replaces the pager adapter and starts one ExpireCountDown per page.
 * Each countdown posts messages to countDownHandler, which writes into that page's text views,
 * found by tag. Countdowns pause in onPause, restart in onResume and are cancelled on destroy or
 * reload; page views call showQRCode and showTicketOptions with the page index as their tag.
 */
package com.branevia.mobile.activities;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.fragments.TicketFragment;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.ConfirmationItem;
import com.branevia.mobile.models.TransitSession;
import com.branevia.mobile.transit.utils.ExpireCountDown;
import com.branevia.mobile.utils.LandingPage;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.Parker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The active tickets, one TicketFragment page each, counting down to their end. Started with "id"
 * (a ticket id) it shows every started ticket of that ticket, expired ones too. Tapping a ticket
 * shows its QR content; its options button shows its details.
 */
public class IFTransitSessionActivity extends IFActivity implements IFActivity.Navigation, IFActivity.Listeners {

	private ViewPager pager;
	private TextView noTicket, hint;
	private ImageView qr;
	/**
	 * Side of the QR bitmap in pixels; both the encoder and the bitmap use it, so the pixel loop
	 * covers the whole matrix.
	 */
	private static final int QR_SIZE = 400;
	private View qrWrap;
	/**
	 * Starts empty so the handler and the adapter see zero sessions before the first load.
	 */
	private TransitSession[] sessions = new TransitSession[0];
	/**
	 * Kept together so they can be paused, resumed and cancelled as one group.
	 */
	private final ArrayList<ExpireCountDown> countDowns = new ArrayList<ExpireCountDown>();

	/**
	 * Shows a countdown's tick (or its end) on the page of its ticket, when that page is built.
	 */
	private final Handler countDownHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			int ticketNo = data.getInt(ExpireCountDown.COUNTDOWN_TICKET_NO);
			// Views are found by a tag prefix plus the index; when that page is not built they are
			// null and the tick is dropped.
			TextView activated = (TextView) pager.findViewWithTag(TicketFragment.TEXTVIEW_ACTIVATED + ticketNo);
			TextView expire = (TextView) pager.findViewWithTag(TicketFragment.TEXTVIEW_EXPIRE + ticketNo);
			// An index past the current list, from a countdown of an earlier list, is ignored.
			if (activated == null || expire == null || ticketNo >= sessions.length)
				return;
			Long start = sessions[ticketNo].getStartTimeStamp();
			if (start != null)
				activated.setText(StringUtil.getString(R.string.info_first_session_active_since,
						DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(start))));
			if (data.getBoolean(ExpireCountDown.COUNTDOWN_EXPIRED, false)) {
				expire.setText(StringUtil.getString(R.string.info_first_session_expired));
				expire.setTextColor(IFToolBox.getColor(IFTransitSessionActivity.this, R.color.info_first_error));
			} else {
				// For example, 90061000 ms left gives 90061 s, shown as 1 day, 1 hour, 1 minute
				// and 1 second.
				long secondsLeft = data.getLong(ExpireCountDown.COUNTDOWN_MILLI_LEFT) / 1000;
				expire.setText(StringUtil.getString(R.string.info_first_session_expires_in_ddhhmmss,
						secondsLeft / 86400, secondsLeft / 3600 % 24, secondsLeft / 60 % 60, secondsLeft % 60));
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_if_transit_session);

		// As the landing page it uses the plain back style; otherwise it gets an empty bottom bar
		// and the slide appearance.
		initUI(isLandingPage() ? STYLE_BACK : STYLE_BACK_AND_BOTTOMBAR_EMPTY,
				IFToolBox.getString(this, R.string.info_first_session_activity_title), null, isLandingPage(), this);
		setAppearance(isLandingPage() ? APPEAR_DEFAULT : APPEAR_SLIDE);

		pager = (ViewPager) findViewById(R.id.ts_pager);
		noTicket = (TextView) findViewById(R.id.ts_noTicket);
		hint = (TextView) findViewById(R.id.ts_hint);
		qrWrap = findViewById(R.id.ts_qr_wrap);
		qr = (ImageView) findViewById(R.id.ts_qr);

		// With no session key yet, loading waits for onReceiveSessionKey.
		if (isLoggedIn()) {
			loadSessions();
		} else {
			registerListener(this);
			showLoader(StringUtil.getString(R.string.please_wait));
		}
	}

	/**
	 * Without "id" the active tickets; with it, the started (active or expired) tickets of that
	 * ticket id.
	 */
	private void loadSessions() {
		showLoader(StringUtil.getString(R.string.info_first_session_loading));
		final String ticketId = getIntent().getStringExtra("id");
		new Thread(new Runnable() {
			@Override
			public void run() {
				TransitSession[] all = Parker.getSessions();
				final ArrayList<TransitSession> shown = new ArrayList<TransitSession>();
				// A null result from Parker is treated as no sessions.
				for (TransitSession session : all != null ? all : new TransitSession[0]) {
					TransitSession.Status status = session.getStatus();
					// Without an id only ACTIVE sessions are kept; with one, any non-INACTIVE
					// session whose first ticket has that id.
					if (ticketId == null ? status == TransitSession.Status.ACTIVE
							: status != TransitSession.Status.INACTIVE && ticketId.equals(session.getTickets()[0].getId()))
						shown.add(session);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showSessions(shown.toArray(new TransitSession[0]));
					}
				});
			}
		}).start();
	}

	private void showSessions(TransitSession[] shown) {
		// Old countdowns are cancelled before the list is replaced, so they cannot write over the
		// new pages.
		for (ExpireCountDown countDown : countDowns)
			countDown.cancel();
		countDowns.clear();
		sessions = shown;
		pager.setAdapter(new TicketPagerAdapter());
		noTicket.setVisibility(sessions.length == 0 ? View.VISIBLE : View.GONE);
		hint.setVisibility(sessions.length > 1 ? View.VISIBLE : View.GONE);
		long cachedFor = Parker.getCachedDuration();
		for (int i = 0; i < sessions.length; i++) {
			// Parker.getCachedDuration is subtracted from the remaining time in milliseconds,
			// floored at 0. With 600 s left and 120000 from getCachedDuration, the countdown
			// starts at 480000 ms.
			ExpireCountDown countDown = new ExpireCountDown(countDownHandler, i,
					Math.max(0, sessions[i].getRemainingDurationInSeconds() * 1000 - cachedFor));
			countDown.startUpdate();
			countDowns.add(countDown);
		}
		cancelLoader();
		LandingPage.showLandingTip(this);
	}

	private class TicketPagerAdapter extends FragmentStatePagerAdapter {

		TicketPagerAdapter() {
			// A new adapter is built on each load.
			super(getFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			TicketFragment fragment = new TicketFragment();
			Bundle args = new Bundle();
			// TICKET_INDEX is one-based (position 0 gives 1), while sessions and the countdowns
			// are zero-based.
			args.putInt(TicketFragment.TICKET_INDEX, position + 1);
			args.putString("sessioncontent", sessions[position].toString());
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			return sessions.length;
		}
	}

	/**
	 * A ticket's details: its content, confirmation items and changes.
	 */
	public void showTicketOptions(String indexTag) {
		// The tag is parsed as a zero-based index into sessions.
		TransitSession session = sessions[Integer.parseInt(indexTag)];
		// Missing content starts the text empty; each confirmation item is appended on its own
		// line as "label: value".
		StringBuilder details = new StringBuilder(session.getSessionContent() != null ? session.getSessionContent() : "");
		if (session.getConfirmationItems() != null) {
			for (ConfirmationItem item : session.getConfirmationItems())
				details.append('\n').append(item.getNameLabel()).append(": ").append(item.getNameValue());
		}
		if (session.getChanges() != null)
			details.append('\n').append(session.getChanges());
		IFToolBox.showAlertDialog(this, getDefaultIFDialogue(),
				StringUtil.getString(R.string.info_first_session_details), details.toString(),
				StringUtil.getString(R.string.ok), null);
	}

	/**
	 * A tapped ticket (its tag is the page index) shows its QR content.
	 */
	public void showQRCode(View v) {
		try {
			// The tapped view's tag is its page index; its QR content is encoded at QR_SIZE by
			// QR_SIZE.
			BitMatrix code = new QRCodeWriter().encode(sessions[Integer.parseInt(v.getTag().toString())].getQrContent(),
					BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
			Bitmap image = Bitmap.createBitmap(QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888);
			// Copies the matrix one pixel at a time, 160000 setPixel calls at this size.
			for (int x = 0; x < QR_SIZE; x++)
				for (int y = 0; y < QR_SIZE; y++)
					image.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
			qr.setImageBitmap(image);
			qrWrap.setVisibility(View.VISIBLE);
		} catch (WriterException e) {
			// An encoding error is only logged, and the QR panel stays hidden.
			PLog.e("QR code :: " + e.getMessage());
		}
	}

	public void hideQRCode(View v) {
		qrWrap.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// On the first resume the list is empty; countdowns run only after showSessions starts
		// them.
		for (ExpireCountDown countDown : countDowns)
			countDown.startUpdate();
	}

	@Override
	protected void onPause() {
		// Paused before super.onPause so that no ticks keep arriving while the screen is hidden.
		for (ExpireCountDown countDown : countDowns)
			countDown.pauseUpdate();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		for (ExpireCountDown countDown : countDowns)
			countDown.cancel();
		super.onDestroy();
	}

	@Override
	public void onReceiveSessionKey(APIResponse response) {
		cancelLoader();
		loadSessions();
	}

	@Override
	public void navigateBack() {
		safeFinish();
	}

	@Override
	public void onBackIconClicked() {
		navigateBack();
	}

	@Override
	public void onMenuIconClicked() {
	}

	@Override
	public void onCartIconClicked() {
	}

	@Override
	public void onButtonClicked() {
	}
}
