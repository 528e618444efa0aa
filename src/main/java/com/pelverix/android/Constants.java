/*
 * Reads SettingsDefaults.get() once, when the class is first initialized.
 */
package com.pelverix.android;

final class Constants {
    static final int defaultValue = SettingsDefaults.get();
}
