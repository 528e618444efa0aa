package com.pelverix.android;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

/**
 * DialogFragment for allowing the user to change his in game name
 */
public final class ChangeNameDialogFragment extends BaseDialogFragment implements Button.OnClickListener {
    
    /**
     * Called from onClick and NameUpdateCallback, and only while listener is non-null. onDestroy
     * clears it.
     */
    interface ChangeNameListener {
    	/**
    	 * Called when the name changed successfully
    	 */
    	void onNameChanged();
    	
    	/**
    	 * Called whenever the dialog is cancelled
    	 */
    	void onCancelled();
    	
    	/**
    	 * Called whenever a request to change the user's name has failed
    	 */
    	void onNameChangeFailed();    	
    }
    
    /**
     * Bundle key for the typed but unsent name; it is written only when the field is non-empty.
     */
    private final static String KEY_NAME = "key_name";
    
    RequestHandle pendingRequest = null;
    ChangeNameListener listener;
    
    private String currentName;
    private String pendingName;
    
    private Button cancelButton;
    ProgressBar progressBar;
    Button confirmButton;
    EditText nameField;

	private String emptyNameError;
	/**
	 * Package-visible so NameUpdateCallback can show it on the field on failure.
	 */
	String connectionError;
    
    public ChangeNameDialogFragment() {
        super();
    }

    /**
     * Sets the listener for the dialog fragment
     * @param listener A listener instance
     */
    public final void setListener(final ChangeNameListener listener) {
    	this.listener = listener;
    }    

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        // The dialog only closes through its buttons or a successful update.
        setCancelable(false);
        
        {
        	// Fetching the game player's current name
       		ProfileManager session = ProfileManager.getInstance();
 	        if (session != null) {
	            UserProfile userSession = session.getProfile();
	            if (userSession != null) {
	            	currentName = userSession.player.getName();
	            }
	        }
        }

        {
	        // Fetching some info messages
	        Context context = getActivity();
	        emptyNameError = context.getString(R.string.np__dialog_changename_error_empty_name);
	        connectionError = context.getString(R.string.np__dialog_changename_error_connection);
        }
        
        AnalyticsManager.dispatch("NPA_CHANGE_NAME_DIALOG_DISPLAY");
    }
    
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.np__dialog_changename, null, false);    	
    	
    	progressBar = (ProgressBar) rootView.findViewById(R.id.np__dialog_changename_title_progressbar);
    	nameField = (EditText) rootView.findViewById(R.id.np__dialog_changename_text);
    	cancelButton = (Button) rootView.findViewById(R.id.np__dialog_changename_button_negative);
    	confirmButton = (Button) rootView.findViewById(R.id.np__dialog_changename_button_positive);
    	cancelButton.setOnClickListener(this);
    	confirmButton.setOnClickListener(this);
    	
    	return rootView;
    }
    
    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	// If there was a pending name set, we'll restore it
      	if (savedInstanceState != null && savedInstanceState.containsKey(KEY_NAME)) {
    		pendingName = savedInstanceState.getString(KEY_NAME);
    		nameField.setText(pendingName);
    		nameField.setHint("");
      	} else {
      		// Otherwise, we'll set the current name as hint (none when no profile was loaded)
      		pendingName = currentName;
      		nameField.setText("");
      		nameField.setHint(pendingName);
      	}
    }
    
    @Override
    public final void onSaveInstanceState(final Bundle outState) {
	    super.onSaveInstanceState(outState);
	    
	    // Empty text isn't saved, so a restore falls back to the hint form.
	    String name = (nameField.getText() != null) ? nameField.getText().toString() : null;
    
	    if (!TextUtils.isEmpty(name)) {
	    	outState.putString(KEY_NAME, name);
	    }
    }
    
    @Override
    public final void onDestroy() {
    	// Killing the listener
    	this.listener = null;
    	
    	super.onDestroy();
    }
    
    private final void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        nameField.setEnabled(false);
        confirmButton.setEnabled(false);        	
    }

    @Override
    public final void onClick(final View view) {
    	int viewId = view.getId();
    	
    	cancelButton.setOnClickListener(this);
    	
        if (viewId == R.id.np__dialog_changename_button_positive) {
        	String name = (nameField.getText() != null) ? nameField.getText().toString() : null;
        	// Checked both before and after trimming: "   " gets emptyNameError, while "  Bob " is
        	// sent as "Bob".
        	if (TextUtils.isEmpty(name)) {
        		// The name was null or empty
            	nameField.setError(emptyNameError);        		
        	} else {
        		// Okay, the name is not null, let's trim everything
	        	name = name.trim();
	        	if (TextUtils.isEmpty(name)) {
            		// The name was empty
	            	nameField.setError(emptyNameError);	        		
	        	} else {
	        		// Finally, everything is ok
	        		if (!name.equals(currentName)) {
	        			// The new name is different from the current one.
	        			showLoading();
	        			
	        			// Updating the name
	                	WebServiceClient.getInstance().updateDetails(name, new NameUpdateCallback(this, name));
	        		}
	        	}
        	}
        } else if (viewId == R.id.np__dialog_changename_button_negative) {
        	// The dialog was dismissed
        	showLoading();
            // Disabled so a second tap can't notify the listener twice before dismissal.
            cancelButton.setEnabled(false);
            
            if (pendingRequest != null) {
            	WebServiceClient.getInstance().cancelRequest(pendingRequest);
            }
            
            AnalyticsManager.dispatch("NPA_CHANGE_NAME_DIALOG_CANCELLED");
            
            if (listener != null) {
            	listener.onCancelled();            	
            }
            dismiss();
        }
    }
}
