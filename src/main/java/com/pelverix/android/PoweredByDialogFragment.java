/*
 * A non-cancelable dialog that shows the running app's launcher icon and game name, with a confirm
 * button that closes it. onCreate fixes the cancel behavior and logs the display event.
 * onCreateView inflates the layout, wires the confirm listener, then loads the icon from the
 * package manager and the name from DeviceInfo. When either is missing, the whole game row is
 * hidden rather than shown half-filled.
 */
package com.pelverix.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A "powered by" dialog that shows the current game's icon and name.
 */
public final class PoweredByDialogFragment extends BaseDialogFragment {
    
    /**
     * The host of this dialog.
     */
    interface PoweredByHost {
        
    }
    
    PoweredByHost listener;
    
    private Button confirmButton;
    
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setCancelable(false);
        
        // Dispatch display message
        AnalyticsManager.dispatch("NPA_POWERED_BY_DIALOG_DISPLAY");
    }
    
    
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters on the root element are not taken from a
        // container.
        final View view = inflater.inflate(R.layout.np__dialog_powered_by, null, false);
        
        // Add the callback for confirm button
        this.confirmButton = (Button) view.findViewById(R.id.np__powered_by_dialog_button_confirm);
        this.confirmButton.setOnClickListener(new PoweredByConfirmClickListener(this));
        
        // Fill the current game name and icon
        TextView gameLabelView;
        ImageView gameIconView;
        final DeviceInfo deviceInfo = DeviceInfo.getInstance();
        // May be null or empty, which hides the game row below.
        CharSequence gameTitle = deviceInfo.getGameName();
        
        Drawable gameIcon;
        try {
            final Context context = Nextpeer.getInstance().getContext();
            // Looks up the icon of the app's own package through the shared context.
            gameIcon = context.getPackageManager().getApplicationIcon(context.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup leaves the icon null, which also hides the game row.
            gameIcon = null;
        }
        
        // Check if we have the game metadata
        if (gameIcon == null || TextUtils.isEmpty(gameTitle)) {
            
            // Example: a null game name with a valid icon still hides the row, because both values
            // are required.
            final LinearLayout gameContainer = (LinearLayout) view.findViewById(R.id.np__powered_by_dialog_game_container);
            gameContainer.setVisibility(View.GONE);
            
        } else {
            
            gameIconView = (ImageView) view.findViewById(R.id.np__powered_by_dialog_game_icon);
            gameLabelView = (TextView) view.findViewById(R.id.np__powered_by_dialog_game_name);
            
            gameIconView.setImageDrawable(gameIcon);
            gameLabelView.setText(gameTitle);
        }
        
        return view;
    }
    
    @Override
    public final void onDestroy() {
        // Drops the host reference when the dialog is destroyed.
        this.listener = null;
        
        super.onDestroy();
    }
}
