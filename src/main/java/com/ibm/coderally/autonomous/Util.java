package com.ibm.coderally.autonomous;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Util {

	/** A key and a value, such as one argument of a GetRequest. */
	public static class KeyValuePair {
		public String key;
		public String value;

		public KeyValuePair(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	/** Reads the whole stream as UTF-8 text. Returns null on failure. */
	public static String streamToString(InputStream stream) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// transferTo reads to the end of the stream but does not close it, so the caller still
			// owns it.
			stream.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		} catch (IOException e) {
			// Bytes already read are dropped on failure.
			e.printStackTrace();
			return null;
		}
	}
}
