/*
 * Stage codes that LocalUserPrefs persists as ints and that ProfileManager sends with profile
 * requests.
 */
package com.pelverix.android;

	enum ConnectionStage {
		NONE(0),
	    INIT(1),
	    FIRST_INTERACTION(2),
	    TOURNAMENT_RESULTS(3);
		
		private final int value;
		
		private ConnectionStage(final int value) {
			this.value = value;
		}
		
		/**
		 * Unknown values fall back to NONE, e.g. fromValue(9) returns NONE.
		 */
		public static ConnectionStage fromValue(final int value) {
			ConnectionStage retval = NONE;
			final ConnectionStage[] types = ConnectionStage.values();
			for (final ConnectionStage type : types) {
				if (type.getValue() == value) {
					retval = type;
					break;
				}
			}
			return retval;
		}
		
		public int getValue() {
			return this.value;
		}
	}
