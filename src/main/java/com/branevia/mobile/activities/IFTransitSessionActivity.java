package com.branevia.mobile.activities;

// Placeholder so that the screens that name it compile; its issue writes the screen.
public class IFTransitSessionActivity extends IFActivity {

	@Override
	public void navigateBack() {
		finish();
	}

	public void showTicketOptions(String indexTag) {
	}
}
