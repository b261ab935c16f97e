/*
 * Fluent builder for a multipart form POST sent with OkHttp. Callers set the URL with to, add text
 * parts and one file part with field, then call send. send builds the request, enqueues it on a
 * new client, deletes the attached file after any response and then passes the result to the
 * caller's callback.
 */
package com.branevia.mobile.logging;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Report {
	private URL to;
	private MultipartBody.Builder requestBuilder;
	/**
	 * Only the last file part is remembered for deletion.
	 */
	private File attachment;

	public Report() {
		requestBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
	}

	public Report to(URL to) {
		this.to = to;
		return this;
	}

	/**
	 * A null name or value throws IllegalArgumentException.
	 */
	public Report field(String name, String value) {
		if (name != null && value != null) {
			requestBuilder.addFormDataPart(name, value);
		} else
			throw new IllegalArgumentException("Both the field name and its value must be set: " + name + ", " + value);
		return this;
	}

	public Report field(String name, File zip) {
		attachment = zip;
		// The body reads the file when the request is written, so the file must still exist at
		// send time.
		requestBuilder.addFormDataPart(name, zip.getName(), RequestBody.create(MediaType.parse("application/zip"), zip));
		return this;
	}

	private Request prepareRequest() {
		RequestBody body = requestBuilder.build(); //creates the request body

		// to must have been called first, since the request needs its URL.
		return new Request.Builder().url(to).post(body).build(); //creates the post request
	}

	public Report send(final Callback callback) {
		final Request request = prepareRequest();

		//actually sends the request
		OkHttpClient client = new OkHttpClient.Builder().build();
		Call call = client.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(@NonNull Call call, @NonNull IOException e) {
				e.printStackTrace();
				callback.onFailure(call, e);
			}

			@Override
			public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
				// Deleted on any HTTP response, error status included, but kept when the call
				// fails.
				if (attachment != null && attachment.exists())
					attachment.delete();
				callback.onResponse(call, response);
			}
		});
		//returns a reference to itself
		return this;
	}
}
