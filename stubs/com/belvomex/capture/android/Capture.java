/*
 * Stand-in for the Belvomex Capture scanner client SDK, which no registry serves: the builder that MainActivity
 * calls. It makes a client that holds its settings and talks to no scanner.
 */
package com.belvomex.capture.android;

import android.content.Context;

public class Capture {
	private final Context context;
	private final boolean logging;

	private Capture(Context context, boolean logging) {
		this.context = context;
		this.logging = logging;
	}

	public static Builder builder(Context context) {
		return new Builder(context);
	}

	public static class Builder {
		private final Context context;
		private boolean logging;

		Builder(Context context) {
			this.context = context;
		}

		public Builder enableLogging(boolean enable) {
			logging = enable;
			return this;
		}

		public Capture build() {
			return new Capture(context, logging);
		}
	}
}
