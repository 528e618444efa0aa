/*
 * Sorts peer section group items by ascending order value, for ProfileManager's sorting.
 */
package com.pelverix.android;

import java.util.Comparator;

final class ProfileItemComparator implements Comparator {
	final ProfileManager owner;
	
	ProfileItemComparator(final ProfileManager owner) {
		this.owner = owner;
	}
	
	@Override
	public final int compare(final Object lhs, final Object rhs) {
		int retval = 0;
		final UserProfile.PeerSection.ProfileGroupItem lhItem = (UserProfile.PeerSection.ProfileGroupItem)lhs;
		final UserProfile.PeerSection.ProfileGroupItem rhItem = (UserProfile.PeerSection.ProfileGroupItem)rhs;
		final int lhOrder = lhItem.getOrder();
		final int rhOrder = rhItem.getOrder();
		if (lhOrder < rhOrder) {
			retval = -1;
		}
		else if (lhOrder > rhOrder) {
			retval = 1;
		}
		return retval;
	}

}
