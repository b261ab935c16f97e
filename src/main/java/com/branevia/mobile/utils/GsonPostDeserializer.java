/*
 * Acts only on a Gson built with this factory registered. It then wraps the adapter for every
 * type, so nested objects are finished too, each before its parent's read returns.
 */
package com.branevia.mobile.utils;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Gson factory that lets a model finish itself after parsing: once the normal adapter has read an
 * object implementing PostDeserializer, its postDeserialize() is called. Writing is unchanged.
 */
public class GsonPostDeserializer implements TypeAdapterFactory {

	public interface PostDeserializer {
		void postDeserialize();
	}

	@Override
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
		// getDelegateAdapter skips this factory and gives the next adapter in line, so the wrapper
		// never wraps itself.
		final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);

		return new TypeAdapter<T>() {
			@Override
			public void write(JsonWriter out, T value) throws IOException {
				delegate.write(out, value);
			}

			@Override
			public T read(JsonReader in) throws IOException {
				T value = delegate.read(in);
				// A JSON null reads as null and fails this test.
				if (value instanceof PostDeserializer) {
					((PostDeserializer) value).postDeserialize();
				}
				return value;
			}
		};
	}
}
