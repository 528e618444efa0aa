/*
 * Holds one static default value, always zero, with no instances.
 */
package com.pelverix.android;

final class SettingsDefaults {

	private SettingsDefaults() {
	}

	static int get() {
		return 0;
	}
}
