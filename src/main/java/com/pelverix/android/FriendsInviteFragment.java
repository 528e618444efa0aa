package com.pelverix.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The UI for inviting FB friends to a match. 
 */
public final class FriendsInviteFragment extends SessionFragment implements FriendsService.FriendsServiceListener {

    /**
     * The friends state.
     */
    enum FriendsState {
        /**
         * Unknown.
         */
        Unknown,
        
        /**
         * Starting login with facebook.
         */
        StartLogin,
        
        /**
         * Fetching friends.
         */
        FetchingFriends,
        
        /**
         * Failed login with facebook.
         */
        LoginFailed,
        
        /**
         * Cancelled login with facebook.
         */
        LoginCanceled,
        
        /**
         * Fetched friends successfully.
         */
        FetchedFriends,
        
        /**
         * Created a match.
         */
        CreatedMatch,
    }
    
    /**
     * FB friends invite interface.
     */
    public static interface FriendsInviteHost extends SupportedDelegate {
        /**
         * Invite FB friends callback.
         * @param friends The FB friends to invite.
         */
        public void onInviteFriends(Collection<FriendsService.FriendEntry> friends);
        
        /**
         * FB friends invite dismissed callback.
         */
        public void onDismissed();
    }
    
    /**
     * Set from the supported delegate and cleared in onDelegateDetach, so every call through it
     * checks for null first.
     */
    FriendsInviteHost host = null;
    
    /**
     * Created on the first populateAdapters call and then cleared and refilled, so later loads
     * reuse the same instance.
     */
    ActiveFriendsAdapter activeAdapter = null;
    
    AllFriendsAdapter allAdapter = null;
    
    /**
     * Read by onResume: the post-login states reload the list, and the other states restart the
     * login with a progress dialog.
     */
    FriendsState state = FriendsState.Unknown;
    
    private Button showAllSelectedButton = null;
    private Button showAllButton = null;
    private Button showActiveButton = null;
    private Button showActiveSelectedButton = null;
    private Button startGameButton = null;
    private ImageButton refreshButton = null;
    private View filterContainer = null;
    private ListView friendsListView = null;
    
    /**
     * Keyed by friend id, so selecting the same friend twice keeps one entry. Its size drives the
     * start-game button and the invite limit.
     */
    Map<String, FriendsService.FriendEntry> selectedFriends = null;
    
    private RequestHandle callbackHandle = null;
    
    /**
     * Records whether the current custom view holds the start-game button, so updateCustomView
     * rebuilds only when that changes.
     */
    private boolean customViewShown = false;
    private LinearLayout customView = null;
    
    /**
     * Filter the list of FB friends shown.
     */
    final void showActiveFriends() {
        // Each filter has a "selected" and a plain button, and exactly one of each pair stays
        // visible.
        showActiveSelectedButton.setVisibility(View.VISIBLE);
        showActiveButton.setVisibility(View.GONE);
        
        showAllSelectedButton.setVisibility(View.GONE);
        showAllButton.setVisibility(View.VISIBLE);
        
        friendsListView.setAdapter(activeAdapter);
        // Rows in the active list react through their own add and invited buttons, not through
        // item clicks.
        friendsListView.setOnItemClickListener(null);
    }
    
    /**
     * Update the custom view based on the current selection.
     */
    final void updateCustomView() {
        final FragmentActivity fragmentActivity = getActivity();
        // Only a NextpeerActivity hosts the custom view. Under any other activity this method does
        // nothing.
        if (fragmentActivity instanceof NextpeerActivity) {
            final NextpeerActivity activity = (NextpeerActivity) fragmentActivity;
            // Check if we need to show the start game button
            final boolean needsShow = this.selectedFriends.size() > 0;
            // Rebuild when the activity has no custom view or the button must appear or disappear.
            // Example: a selection going from 0 to 1 rebuilds with the button, but going from 1 to
            // 2 leaves the view alone.
            if (activity.isCustomViewAvailable() == false || needsShow != this.customViewShown) {
                // The old layout is removed and emptied first because the cached start and refresh
                // buttons are added to the new one, and a view can have only one parent.
                activity.removeCustomViewIfAvailable();
                if (customView != null) {
                    this.customView.removeAllViews();
                    this.customView = null;
                }
                
                // Dynamically create the view
                this.customView = new LinearLayout(activity);
                
                // Add the start game button
                if (needsShow == true) {
                    this.customView.addView(getStartGameButton());
                }
                
                // Add the refresh button
                this.customView.addView(getRefreshButton());
                
                // Add the view to the activity
                activity.addCustomView(this.customView);
                
                this.customViewShown = needsShow;
            }
        }
    }
    
    @Override
    public final void onFetchFailed() {
        // The refresh button stays available while the error is shown. Confirming the dialog
        // leaves the screen.
        updateCustomView();
        dismissProgress();
        // Id 1391979 is matched in onConfirmed. Fetch and login failures share it, so confirming
        // either one dismisses the screen.
        showReportToSupportDialog(0, R.string.np__invite_fb_friends_fetch_failed_alert_error_description, 1391979);
    }
    
    @Override
    protected final void onDelegateReady(final SupportedDelegate delegate) {
        // The delegate must implement FriendsInviteHost, or this cast throws ClassCastException.
        this.host = (FriendsInviteHost) delegate;
    }
    
    @Override
    public final void onConfirmed(final ReportToSupportDialog dialog) {
        // Leave the screen once the error dialog is confirmed
        if (dialog.dialogId == 1391979 && this.host != null) {
            host.onDismissed();
        }
    }
    
    @Override
    protected final void onLoginFailed(final boolean canceled) {
        dismissProgress();
        // A canceled login leaves silently. A failed login shows an error dialog whose
        // confirmation leaves.
        if (canceled) {
            this.state = FriendsState.LoginCanceled;
            if (this.host != null) {
                this.host.onDismissed();
            }
        } else {
            this.state = FriendsState.LoginFailed;
            showReportToSupportDialog(0, R.string.np__invite_fb_friends_log_in_failed_alert_error_description, 1391979);
        }
    }
    
    @Override
    protected final boolean requiresSupportedDelegate() {
        // This fragment requires to be attached to a matchmaking host
        return true;
    }
    
    @Override
    protected final void onDelegateDetach() {
        this.host = null;
        if (this.callbackHandle != null) {
            WebServiceClient.getInstance().cancelRequest(this.callbackHandle);
        }
    }
    
    @Override
    public final void onFriendsLoaded(final List<FriendsService.FriendEntry> currentFriends) {
        // Update the custom view 
        updateCustomView();
        
        // Populate the adapters
        populateAdapters(currentFriends);
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // Register for the updates on the friends of the user
        FriendsService.getInstance().addListener(this);
    }
    
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The instance survives configuration changes, so state, selection and adapters are kept.
        // Views are recreated in onCreateView.
        setRetainInstance(true);
        
        // Selected friends by id, and the progress cancel callback
        this.selectedFriends = new HashMap<String, FriendsService.FriendEntry>();
        // Canceling the progress dialog dismisses the whole screen through the host.
        setProgressCancelListener(new FriendsCancelListener(this));
    }
    
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.np__fragment_invite_fb_friends, container, false);
        
        // Init the filtering controls
        this.filterContainer = rootView.findViewById(R.id.np__invite_fb_friends_filter_container);
        // Stays hidden until populateAdapters has friends to filter.
        this.filterContainer.setVisibility(View.GONE);
        this.friendsListView = (ListView) rootView.findViewById(R.id.np__invite_fb_friends_picker_list_view);
        this.showAllSelectedButton = (Button ) rootView.findViewById(R.id.np__invite_fb_friends_filter_show_all_button_active);
        this.showAllButton = (Button) rootView.findViewById(R.id.np__invite_fb_friends_filter_show_all_button_deactive);
        // The inactive "all" button runs ShowAllClickListener, which launches a text share rather
        // than switching to allAdapter.
        this.showAllButton.setOnClickListener(new ShowAllClickListener(this));
        this.showActiveSelectedButton = (Button) rootView.findViewById(R.id.np__invite_fb_friends_filter_show_active_button_active);
        this.showActiveButton = (Button) rootView.findViewById(R.id.np__invite_fb_friends_filter_show_active_button_deactive);
        this.showActiveButton.setOnClickListener(new ShowActiveClickListener(this));
        
        return rootView;
    }
    
    @Override
    public final void onDestroy() {
        // Cancel any pending requests
        FriendsService.getInstance().cancelRequests();
        
        // Remove the dialog if showing and dismissed
        dismissProgress();
        
        super.onDestroy();
    }
    
    @Override
    public final void onDetach() {
        super.onDetach();
        
        // Unregister from the listeners for the friends service
        FriendsService.getInstance().removeListener(this);
        
        // The retained instance outlives its activity: the cached buttons and adapters are built
        // again on the next activity, so they don't keep this one.
        this.startGameButton = null;
        this.refreshButton = null;
        this.activeAdapter = null;
        this.allAdapter = null;
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        
        // Check if we need to start login
        if (this.state == FriendsState.FetchingFriends || this.state == FriendsState.FetchedFriends || this.state == FriendsState.CreatedMatch) {
            onLoginSucceeded();
        } else if (this.state == FriendsState.Unknown || this.state == FriendsState.StartLogin || this.state == FriendsState.LoginFailed || this.state == FriendsState.LoginCanceled) {
            showProgress(getActivity().getString(R.string.np__loading_indicator_title));
            attachSession();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        
        getActivity().setTitle(R.string.np__invite_fb_friends_title);
    }
    
    @Override
    public final void onStop() {
        super.onStop();
        
        final FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity instanceof NextpeerActivity) {
            final NextpeerActivity activity = (NextpeerActivity) fragmentActivity;
            // Removed on every stop. updateCustomView checks isCustomViewAvailable before it
            // reuses a view.
            activity.removeCustomViewIfAvailable();
        }
    }
    
    // ==============================
    // SessionFragment callback
    // ==============================
    @Override
    final ScreenType getScreen() {
        return ScreenType.InviteFBFriends;
    }
    
    @Override
    final void onDisplayed() {
        AnalyticsManager.dispatch("NPA_INVITE_FB_FRIENDS_DISPLAY");
    }
    
    @Override
    final void onBackPressed() {
        AnalyticsManager.dispatch("NPA_INVITE_FB_FRIENDS_CANCELLED");
    }
    
    // ==============================
    // SessionFragment overrides
    // ==============================
    @Override
    protected final void onLoginStarted() {
        
        // Start the login wait dialog
        this.state = FriendsState.StartLogin;
        // This progress stays up until a login error or populateAdapters dismisses it.
        showProgress(getActivity().getString(R.string.np__loading_indicator_title));
    }
    
    @Override
    protected final void onLoginSucceeded() {
        
        final FriendsService service = FriendsService.getInstance();
        // Make sure the friends service is available
        if (service == null) {
            NpLog.error("Could not fetch the friends list as the friends service is unavailable");
        } else if (getActivity() == null) {
            NpLog.error("Could not fetch the friends list as the NextpeerActivity is unavailable");
        } else {
            
            // Check if we have any cached friends
            if (service.getCachedFriends() == null ) {
                this.state = FriendsState.FetchingFriends;
                showProgress(getActivity().getString(R.string.np__invite_fb_friends_fetching_action_description));
                
                // Load the friends
                service.fetchFriends();
            } else {
                populateAdapters(service.getFriends());
            }
            
            // Make sure we show the custom view
            updateCustomView();
        }
        
    }
    
    /**
     * Create the start game button built programatically.
     * @return {@link Button}.
     */
    private final Button getStartGameButton() {
        
        // Check if the button exists
        if (this.startGameButton == null) {
            final Context context = getActivity();
            this.startGameButton = new Button(context);
            this.startGameButton.setBackgroundColor(context.getResources().getColor(R.color.np__nextpeer_orange));
            this.startGameButton.setText(R.string.np__invite_fb_friends_start_game_button);
            this.startGameButton.setTextColor(context.getResources().getColor(R.color.np__white));
            this.startGameButton.setOnClickListener(new InviteClickListener(this));
        }
        return this.startGameButton;
    }
    
    /**
     * Create the refresh button built programatically.
     * @return {@link ImageButton}.
     */
    private final ImageButton getRefreshButton() {
        
        // Check if the button exists
        if (this.refreshButton == null) {
            // Built once and reused like the start button. The fragment must be attached.
            final Context context = getActivity();
            this.refreshButton = new ImageButton(context);
            this.refreshButton.setImageResource(R.drawable.np__ic_invite_friends_refresh);
            this.refreshButton.setOnClickListener(new FriendsInviteRefreshClickListener(this));
        }
        return this.refreshButton;
    }
    
    /**
     * Initialize the active & all adapters.
     * @param currentFriends The list of facebook friends.
     */
    private void populateAdapters(final List<FriendsService.FriendEntry> currentFriends) {
        // Update the state 
        this.state = FriendsState.FetchedFriends;
        
        final FragmentActivity activity = getActivity();
        // Fresh backing lists the first time and cleared lists afterwards, so repeated loads never
        // duplicate entries.
        if (this.activeAdapter == null) {
            this.activeAdapter = new ActiveFriendsAdapter(activity, new ArrayList<FriendsService.FriendEntry>());
        } else {
            this.activeAdapter.clear();
        }
        if (this.allAdapter == null) {
            this.allAdapter = new AllFriendsAdapter(activity, new ArrayList<FriendsService.FriendEntry>());
        } else {
            this.allAdapter.clear();
        }
        // A null list leaves both adapters empty, but the filter controls are still shown.
        if (currentFriends != null) {
            
            for (final FriendsService.FriendEntry entry : currentFriends) {
                
                // Every friend goes to the all adapter, active ones to the active adapter too
                this.allAdapter.add(entry);
                
                // Example: 10 friends with 3 active puts 10 entries in allAdapter and 3 in
                // activeAdapter.
                if (entry.isActive()) {
                    this.activeAdapter.add(entry);
                }
            }
        }
        this.activeAdapter.notifyDataSetChanged();
        
        // Make sure we are showing the active state
        showActiveFriends();
        
        // Show the filtering elements
        this.filterContainer.setVisibility(View.VISIBLE);
        
        // Dismiss any pending progress dialog
        dismissProgress();
    }
    
    /**
     * The friends current state adapter holder.
     */
    private static final class ActiveFriendHolder {
        /**
         * Cached child views of one row, stored as the row's tag so a recycled row skips
         * findViewById.
         */
        TextView nameView;
        ImageView icon;
        ImageButton addButton;
        ImageButton invitedButton;
    }
    
    /**
     * The player friends list adapter.
     */
    final class ActiveFriendsAdapter extends ArrayAdapter<FriendsService.FriendEntry> {
        
        protected final LayoutInflater inflater;
        
        /**
         * Lets the row click listeners reach the selection through the adapter.
         */
        final FriendsInviteFragment fragment = FriendsInviteFragment.this;
        
        public ActiveFriendsAdapter(final Context context, final List<FriendsService.FriendEntry> friendslist) {
            super(context, R.layout.np__layout_listitem_invite_active_fb_friends, friendslist);
            
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public final View getView(final int position, final View convertView, final ViewGroup parent) {
            
            // Check if we need to create a new view or recycle an existing one
            final ActiveFriendHolder holder;
            final View view;
            if (convertView == null) {
                
                holder = new ActiveFriendHolder();
                view = this.inflater.inflate(R.layout.np__layout_listitem_invite_active_fb_friends, parent, false);
                
                holder.nameView = (TextView) view.findViewById(R.id.np__invite_active_fb_friends_item_player_name);
                holder.icon = (ImageView) view.findViewById(R.id.np__invite_active_fb_friends_item_thumbnail);
                holder.addButton = (ImageButton) view.findViewById(R.id.np__invite_active_fb_friends_item_add_button);
                holder.invitedButton = (ImageButton) view.findViewById(R.id.np__invite_active_fb_friends_item_invited_button);
                view.setTag(holder);
            } else {
                
                // Recycled rows were inflated by this adapter, so the tag is always an
                // ActiveFriendHolder.
                holder = (ActiveFriendHolder) convertView.getTag();
                view = convertView;
            }
            
            // Update the data
            final FriendsService.FriendEntry item = getItem(position);
            
            // Add the callbacks
            holder.addButton.setTag(R.id.np__invite_fb_friends_item_tag, item);
            holder.addButton.setTag(R.id.np__invite_fb_friends_list_button_tag, holder.invitedButton);
            holder.addButton.setOnClickListener(new ActiveFriendAddClickListener(this));
            holder.invitedButton.setTag(R.id.np__invite_fb_friends_item_tag, item);
            holder.invitedButton.setTag(R.id.np__invite_fb_friends_list_button_tag, holder.addButton);
            holder.invitedButton.setOnClickListener(new ActiveFriendRemoveClickListener(this));
            
            // Set the UI based on the current state
            if (FriendsInviteFragment.this.selectedFriends.containsKey(item.id)) {
                holder.addButton.setVisibility(View.GONE);
                holder.invitedButton.setVisibility(View.VISIBLE);
            } else {
                holder.addButton.setVisibility(View.VISIBLE);
                holder.invitedButton.setVisibility(View.GONE);
            }
            holder.nameView.setText(item.name);
            
            com.koushikdutta.urlimageviewhelper.UrlImageViewHelper.setUrlDrawable(holder.icon, item.thumbnailUrl, R.drawable.np__ic_thumbnail_place_holder);
            
            return view;
        }
    }
    
    /**
     * The all player friends adapter holder.
     */
    private static final class AllFriendHolder {
        /**
         * Cached row views, stored as the row's tag like ActiveFriendHolder.
         */
        TextView nameView;
        ImageView thumbnail;
    }
    
    /**
     * The all player friends list adapter.
     */
    final class AllFriendsAdapter extends ArrayAdapter<FriendsService.FriendEntry> {
        protected final LayoutInflater inflater;
        
        public AllFriendsAdapter(final Context context, final List<FriendsService.FriendEntry> friendslist) {
            super(context, R.layout.np__layout_listitem_invite_all_fb_friends, friendslist);
            
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public final View getView(final int position, final View convertView, final ViewGroup parent) {
            
            // Check if we need to create a new view or recycle an existing one
            final AllFriendHolder holder;
            final View view;
            if (convertView == null) {
                
                holder = new AllFriendHolder();
                view = this.inflater.inflate(R.layout.np__layout_listitem_invite_all_fb_friends, parent, false);
                
                holder.nameView = (TextView) view.findViewById(R.id.np__invite_all_fb_friends_item_player_name);
                holder.thumbnail = (ImageView) view.findViewById(R.id.np__invite_all_fb_friends_item_thumbnail);
                view.setTag(holder);
            } else {
                
                holder = (AllFriendHolder) convertView.getTag();
                view = convertView;
            }
            
            // Update the data
            final FriendsService.FriendEntry item = getItem(position);
            holder.nameView.setText(item.name);
            com.koushikdutta.urlimageviewhelper.UrlImageViewHelper.setUrlDrawable(holder.thumbnail, item.thumbnailUrl, R.drawable.np__ic_thumbnail_place_holder);
            
            return view;
        }
    }
}
