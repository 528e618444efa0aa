package com.pelverix.android;

import java.util.List;

/**
 * Carries List<AvatarItem> as its generic superclass argument; AvatarListCallback uses its getType()
 * result as the target type for "avatars".
 */
final class AvatarListType extends com.google.gson.reflect.TypeToken<List<ChangeAvatarDialogFragment.AvatarItem>> {
	final AvatarListCallback callback;
	
	AvatarListType(final AvatarListCallback callback) {
		this.callback = callback;
	}		
}
