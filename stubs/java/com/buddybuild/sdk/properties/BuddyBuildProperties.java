// Stand-in for BuddyBuild SDK's BuddyBuildProperties, written from the app's callers
// (BuddyBuildSenderFactory): the address crash reports go to, here the stand-in server on this
// machine (it answers /api/feedback/crashreportAndroid).
package com.buddybuild.sdk.properties;

public final class BuddyBuildProperties {
	public static final String BUDDYBUILD_ENDPOINT = "http://localhost:18089";

	private BuddyBuildProperties() {
	}
}
