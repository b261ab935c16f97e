package com.branevia.mobile.logging;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

class LogcatWriter {
	/**
	 * Returns the dump path without a scheme, or null when the command cannot be run.
	 */
	URI dumpToFile(final URI path) {
		URI fileUri = null;
		//dump
		final File outDirectory = new File(path);
		// mkdir creates only the last level, so parent directories must already exist.
		if (!outDirectory.exists()) outDirectory.mkdir();
		final File outFile = new File(outDirectory, "logcat_" + System.currentTimeMillis() + ".txt");

		try {
			Runtime.getRuntime().exec("logcat -d -f " + outFile).waitFor();
			fileUri = new URI(outFile.getPath());
		} catch (IOException|URISyntaxException|InterruptedException e) {
			e.printStackTrace();
		}
		return fileUri;
	}
}
