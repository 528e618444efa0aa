/*
 * Shows a grid of avatars, loaded from the web service each time the dialog starts, and lets the
 * user pick and confirm one. The AvatarListCallback and AvatarUpdateCallback callbacks write
 * directly into the package-visible fields pendingRequest, gridView and selectedAvatarId. They
 * also call hideLoading and dismiss. pendingRequest holds the handle of the one request in flight,
 * so cancelRequest can stop it on restart, on cancel and on destroy. Each outcome ends in exactly
 * one listener call, followed by dismiss.
 */
package com.pelverix.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

/**
 * DialogFragment for allowing the user to change his in game avatar
 */
public final class ChangeAvatarDialogFragment extends BaseDialogFragment implements Button.OnClickListener, GridView.OnItemClickListener {
    
    /**
     * Outcome callbacks. Each one is reached only while listener is non-null, which ends in
     * onDestroy.
     */
    interface ChangeAvatarListener {
    	/**
    	 * Called when the avatar changed successfully
    	 */
    	void onAvatarChanged();
    	
    	/**
    	 * Called whenever the dialog is cancelled
    	 */
    	void onAvatarChangeCancelled();
    	
    	/**
    	 * Called whenever fetching the avatars or changing the user's avatar has failed
    	 */
    	void onAvatarChangeFailed();    	
    } RequestHandle pendingRequest = null;
    /**
     * Read by both callbacks. It is cleared in onDestroy, so results that arrive later notify
     * nobody.
     */
    ChangeAvatarListener listener;
    
    /**
     * Package-visible so that AvatarListCallback can install the adapter once the list has loaded.
     */
    GridView gridView;
    private ProgressBar progressBar;

    private Button cancelButton;
    private Button confirmButton;
    
    /**
     * Filled from the response's "selectedAvatar" value. It is also passed to the adapter as its
     * initial highlighted position.
     */
    int selectedAvatarId;
    
    public ChangeAvatarDialogFragment() {
        super();
    }

    /**
     * Sets the listener for the dialog fragment
     * @param listener A listener instance
     */
    public final void setListener(final ChangeAvatarListener listener) {
    	this.listener = listener;
    }    

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        // Back and outside touches cannot close the dialog. Only the buttons or the callbacks end
        // it, so a listener outcome is always reported.
        setCancelable(false);
        
        AnalyticsManager.dispatch("NPA_CHANGE_AVATAR_DIALOG_DISPLAY");
    }
    
    /**
     * Nulls the handle after cancelling, so a second call (for example from onDestroy after a
     * cancel click) does nothing.
     */
    private void cancelRequest() {
    	if (pendingRequest != null) {
    		WebServiceClient.getInstance().cancelRequest(pendingRequest);
    		pendingRequest = null;
    	}
    }
    
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    	// Inflated without a parent; the dialog frame hosts the view.
    	View rootView = inflater.inflate(R.layout.np__dialog_changeavatar, null, false);    	
    	
    	gridView = (GridView) rootView.findViewById(R.id.np__dialog_changeavatar_grid);
    	
    	progressBar = (ProgressBar) rootView.findViewById(R.id.np__dialog_changeavatar_title_progressbar);
    	cancelButton = (Button) rootView.findViewById(R.id.np__dialog_changeavatar_button_negative);
    	confirmButton = (Button) rootView.findViewById(R.id.np__dialog_changeavatar_button_positive);
    	cancelButton.setOnClickListener(this);
    	confirmButton.setOnClickListener(this);
    	gridView.setOnItemClickListener(this);
    	return rootView;
    }
    
    /**
     * Only records the new position. Nothing is sent until the confirm button is pressed.
     */
    @Override
    public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
    	AvatarGridAdapter adapter = (AvatarGridAdapter) parent.getAdapter();
    	
    	// Marking the currently selected view
    	view.setSelected(true);
    	
    	// Adjusting the position
    	adapter.setSelectedPosition(position);
    	// Redraws the cells so that getView moves the highlight background to the new position.
    	adapter.notifyDataSetChanged();
    }
    
    /**
     * A restart first cancels any earlier list request before sending a new one, so that a stale
     * response cannot replace the grid.
     */
    @Override
    public final void onStart() {
    	super.onStart();
    	
    	// Canceling any possible pending request
        cancelRequest();
            	
        // The grid and confirm button stay disabled until AvatarListCallback calls hideLoading.
        // Cancel stays enabled throughout.
        showLoading();
        
        // Refreshing the avatar list
        WebServiceClient.getInstance().listAvatars(new AvatarListCallback(this));
    }
    
    /**
     * The listener is cleared before the cancel, so that any callback delivered after this point
     * finds no listener to notify.
     */
    @Override
    public final void onDestroy() {
    	// Killing the listener
    	this.listener = null;
    	
    	// Trying to cancel any possible pending request
        cancelRequest();
        
    	super.onDestroy();
    }
    
    /**
     * Called by the callbacks after a list has loaded or a request has failed.
     */
    final void hideLoading() {
        progressBar.setVisibility(View.INVISIBLE);
        gridView.setEnabled(true);
        confirmButton.setEnabled(true);    	
    }
    
    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        gridView.setEnabled(false);
        confirmButton.setEnabled(false);        	
    }

    @Override
    public final void onClick(final View view) {
        // Stays true unless a new avatar is sent. Any click that does not start an update,
        // including confirm with no change, goes down the cancel path.
        boolean dismiss = true;
    	int viewId = view.getId();
        if (viewId == R.id.np__dialog_changeavatar_button_positive) {
        	AvatarGridAdapter adapter = (AvatarGridAdapter) gridView.getAdapter();
        	

        	AvatarItem item = null;
        	// An item is taken only when an adapter exists and its selected position differs from
        	// selectedAvatarId.
        	if (adapter != null && adapter.getSelectedPosition() != selectedAvatarId) {
        		item = adapter.getItemAt(adapter.getSelectedPosition());
        	}
        	
        	// Making sure a new avatar was even set
        	if (item != null) {
        		// The dialog stays open while the update runs, and AvatarUpdateCallback dismisses
        		// it later.
        		dismiss = false;
        		
        		// The user selected a new avatar
        		showLoading();
        		
        		// Updating the avatar
        		String avatarUrl = item.url;
        		WebServiceClient.getInstance().setAvatar(item.id, item.type, new AvatarUpdateCallback(this, avatarUrl));
        	}
        }
        
        if (dismiss) {
        	// The dialog was dismissed
        	showLoading();
            // Disables cancel as well as the controls that showLoading locks, so that a second
            // click cannot fire onAvatarChangeCancelled again.
            cancelButton.setEnabled(false);
            cancelRequest();
            
            AnalyticsManager.dispatch("NPA_CHANGE_AVATAR_DIALOG_CANCELLED");
            if (listener != null) {
            	listener.onAvatarChangeCancelled();            	
            }
            dismiss();
        }
    }
    
    /**
     * Gson fills these fields by the names given in SerializedName, one item per element of the
     * "avatars" array.
     */
    static final class AvatarItem {
    	// Avatar ID
    	@com.google.gson.annotations.SerializedName("id")
    	public int id;
    	
    	// Avatar type
    	@com.google.gson.annotations.SerializedName("type")
    	public int type;
    	
    	// Avatar url
    	@com.google.gson.annotations.SerializedName("url")
    	public String url;    	
    }
    
    /**
     * Inner class that serves the avatar list to the grid and tracks which cell is highlighted.
     */
    final class AvatarGridAdapter extends BaseAdapter {
    	private Context context;
    	private List<AvatarItem> items;
    	/**
    	 * An index into items. The cell at this index gets the selected background.
    	 */
    	private int selectedPosition;
    	private Drawable selectedDrawable;
    	
    	@SuppressWarnings("deprecation")
		public AvatarGridAdapter(Context context, List<AvatarItem> items, int selectedPosition) {
    		// A null list becomes an empty one, so getCount returns 0 and the grid draws nothing.
    		if (items == null) {
    			this.items = new ArrayList<AvatarItem>();    			
    		} else {
    			this.items = items;
    		}
    		this.context = context;
    		this.selectedPosition = selectedPosition;
    		// Loaded once and shared by whichever cell is highlighted.
    		this.selectedDrawable = this.context.getResources().getDrawable(R.drawable.np__dialog_change_avatar_item_selected);
    	}
    	
    	public final int getSelectedPosition() {
    		return selectedPosition;
    	}
    	
    	public final void setSelectedPosition(int selectedPosition) {
    		this.selectedPosition = selectedPosition;
    	}
    	
    	public final AvatarItem getItemAt(int position) {
    		return items.get(position);
    	}
    	
		@Override
		public final int getCount() {
			return items.size();
		}
		
		@Override
		public final Object getItem(int position) {
			return getItemAt(position);
		}

		@Override
		public final long getItemId(int position) {
			// Uses the avatar's own id rather than the position as the row id.
			return getItemAt(position).id;
		}

		@SuppressWarnings("deprecation")
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views skip inflation, so the background must be set or cleared below on
			// every call.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.np__dialog_changeavatar_grid_adapter_item, parent, false);
			}
			
			ImageView imageView = (ImageView) convertView.findViewById(R.id.np__dialog_changeavatar_grid_item_thumbnail);
	    	// Loads the avatar url into the thumbnail, showing the placeholder drawable until the
	    	// image is ready.
	    	com.koushikdutta.urlimageviewhelper.UrlImageViewHelper.setUrlDrawable(imageView, getItemAt(position).url, R.drawable.np__ic_thumbnail_place_holder);        	    	

	    	// Notifying the selection
	    	View container = convertView.findViewById(R.id.np__dialog_changeavatar_grid_item_container);
	    	// Both branches are needed. A recycled view may still carry the highlight from a
	    	// different position.
	    	if (selectedPosition == position) {
	        	// setBackground exists only from API 16 (JELLY_BEAN), so older devices use the
	        	// deprecated setBackgroundDrawable.
	        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	        		container.setBackgroundDrawable(selectedDrawable);    	        		
	        	} else {
	        		container.setBackground(selectedDrawable);
	        	}	    		
	    	} else {
	        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	        		container.setBackgroundDrawable(null);    	        		
	        	} else {
	        		container.setBackground(null);
	        	}
	    	}	    	

			return convertView;
		}
    }    
}
