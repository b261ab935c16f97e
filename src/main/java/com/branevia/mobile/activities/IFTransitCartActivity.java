package com.branevia.mobile.activities;

// Placeholder so that the screens that name it compile; its issue writes the screen.
public class IFTransitCartActivity extends IFActivity {

	@Override
	public void navigateBack() {
		finish();
	}
}
