/*
 * Turns the avatar-list response into the dialog's grid, or reports failure and dismisses the
 * dialog. onRequestStarted stores the request handle in the dialog so the dialog can cancel it.
 * onSuccess reads the "avatars" array and the "selectedAvatar" value and then builds the grid
 * adapter. A parse error, a null or empty list, or a failed request all lead to the listener's
 * onAvatarChangeFailed and then dismiss.
 */
package com.pelverix.android;

import java.lang.reflect.Type;
import java.util.List;

final class AvatarListCallback extends ApiCallback {
	final ChangeAvatarDialogFragment dialog;
	
	AvatarListCallback(final ChangeAvatarDialogFragment dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final void onRequestStarted(RequestHandle token) {
		dialog.pendingRequest = token;
	}

	@Override
	public final void onSuccess(String response) {
		try {
			com.google.gson.Gson gson = new com.google.gson.Gson();
			
			Type type = new AvatarListType(this).getType();
			// A root that is not a JSON object throws ClassCastException here, which the catch
			// below handles as a failure.
			com.google.gson.JsonObject rootNode = (com.google.gson.JsonObject) new com.google.gson.JsonParser().parse(response);
			List<ChangeAvatarDialogFragment.AvatarItem> items = gson.fromJson(rootNode.get("avatars"), type);
			
			if (items == null || items.size() == 0) {
				NpLog.error("Failed parsing the avatar list as its empty");
				if (dialog.listener != null) {
					dialog.listener.onAvatarChangeFailed();
				}
				dialog.dismiss();
				return;
			}
			
			// A missing "selectedAvatar" makes get return null, so getAsInt throws and control
			// goes to the catch block.
			dialog.selectedAvatarId = rootNode.get("selectedAvatar").getAsInt();
			dialog.hideLoading();
			
			// AvatarGridAdapter is an inner class, so it must be created with dialog as its
			// enclosing instance.
			ChangeAvatarDialogFragment.AvatarGridAdapter adapter = dialog.new AvatarGridAdapter(Nextpeer.getInstance().getContext(), items, dialog.selectedAvatarId);
			dialog.gridView.setAdapter(adapter);            		
		} catch(Exception e) {
			NpLog.error("Failed while parsing avatars list with error " + e);
			if (dialog.listener != null) {
				dialog.listener.onAvatarChangeFailed();
			}
			dialog.dismiss();
		}
	}

	@Override
	public final void onFailure(Throwable throwable, ErrorType errorType) {
		NpLog.error("Failed while fetching avatars list with error " + throwable);
		
		dialog.hideLoading();
		
		if (dialog.listener != null) {
			dialog.listener.onAvatarChangeFailed();
		}
		dialog.dismiss();
	}
}
