package com.pelverix.android;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Waiting screen for a random tournament. The room connection starts in onCreate, and the
 * connecting flag decides whether onStart connects again.
 */
public final class RandomLoadingFragment extends BaseFragment {

    interface Callbacks extends SupportedDelegate {
        void onTournamentStarted();
        void onPlayRequested();
    }

    private Tournament tournament;
    private TournamentService roomManager;
    /**
     * A single instance, so removeListener always gets exactly the object that addListener
     * registered.
     */
    private final TournamentListener roomListener = new RandomLoadingListener(this);

    /**
     * When true, onStart does not connect. It is cleared by onBackPressed, onShouldClearResources,
     * onScreenOff and onDelegateDetach.
     */
    private boolean connecting;

    // Views.
    private ImageView thumbnailView;
    private TextView nameView;
    private TextView titleView;
    private TextView progressView;
    private ListView peerList;

    // Delegate.
    Callbacks callbacks = null;

    // Countdown support.
    PreTournamentCountdown countdown;

    PeerAdapter peerAdapter;
    List<TournamentPlayer> peers = new ArrayList<>();

    /**
     * Returns null while detached. The views then receive null text.
     */
    private String getFormattedString(int resId, Object...formatArgs) {
        if (isAttached()) {
            return getResources().getString(resId, formatArgs);
        }

        return null;
    }

    void cancelCountdown() {
        if (countdown != null) {
            countdown.cancel();
            // Cancelling twice is harmless because of the null check. The text is cleared so no
            // stale seconds stay visible.
            countdown = null;

            // Clear the pre tournament countdown text.
            progressView.setText("");
        }
    }

    /**
     * Replaces the whole list, so a repeated call never duplicates peers. The local user is left
     * out.
     */
    void setPeers(Collection<TournamentPlayer> roomPeers) {
        // Clear the list.
        peers.clear();

        String myUserId = ProfileManager.getInstance().getProfile().player.userId;
        for (TournamentPlayer player : roomPeers) {
            // Check if this is the current user and don't add him to the mix.
            String userId = player.getUserId();
            // A peer with a null id is kept as long as the local id is not null.
            if (!TextUtils.equals(userId, myUserId)) {
                // Add the peer.
                peers.add(player);
            }
        }

        // Notifying the adapter so he can rebuild its views.
        peerAdapter.notifyDataSetChanged();
    }

    final void updateLoadingTitle() {
        String title;
        // The player count includes the local player. A count of 3 gives 2 others and the "many"
        // string with argument 2. An empty room gives -1, which falls into the zero case.
        int otherPlayers = roomManager.getPlayerCount() - 1;

        int resId;
        // The zero and one strings take no format arguments.
        Object[] formatArgs = new Object[0];

        if (otherPlayers <= 0) {
            resId = R.string.np__tournament_loading_random_loading_bar_title_zero;
        } else if (otherPlayers == 1) {
            resId = R.string.np__tournament_loading_random_loading_bar_title_one;
        } else {
            resId = R.string.np__tournament_loading_random_loading_bar_title_many;
            formatArgs = new Object[] {otherPlayers};
        }

        title = getFormattedString(resId, formatArgs);

        titleView.setText(title);
    }

    //
    // BaseFragment overrides
    //

    @Override
    protected void onDelegateReady(SupportedDelegate delegate) {
        // A delegate that does not implement Callbacks throws ClassCastException here.
        callbacks = (Callbacks)delegate;
    }

    @Override
    public void onConfirmed(ReportToSupportDialog dialog) {
        // Every confirmed dialog is treated as a play request, whatever its id.
        if (callbacks != null) {
            callbacks.onPlayRequested();
        }
    }

    @Override
    ScreenType getScreen() {
        return ScreenType.TournamentLoadingRandom;
    }

    @Override
    void onDisplayed() {
        AnalyticsManager.dispatch("NPA_TOURNAMENT_LOADING_RANDOM_DISPLAY");
    }

    @Override
    void onBackPressed() {
        AnalyticsManager.dispatch("NPA_TOURNAMENT_LOADING_RANDOM_CANCELLED");

        // Stop connecting to the room.
        NpLog.verbose("disconnecting from current room.");
        roomManager.removeListener(roomListener);
        // Aborting and clearing the flag lets the next onStart connect again.
        roomManager.abortConnecting(true);

        // Reset the connecting mark.
        connecting = false;
    }

    @Override
    protected void onShouldClearResources() {
        NpLog.verbose("Random Loading - onNextpeerFragmentShouldClearResources");

        // Reset members to their default values.
        cancelCountdown();

        // Disconnect from the room.
        roomManager.removeListener(roomListener);
        // The flag is cleared below, so onStart reconnects if this screen shows again.
        roomManager.abortConnecting(false);

        // And set the connecting mark to false, so we can reconnect.
        connecting = false;
    }

    @Override
    public void onScreenOff() {
        // Disconnect from the room.
        roomManager.removeListener(roomListener);
        // Clearing the flag below makes the next onStart reconnect.
        roomManager.abortConnecting(true);

        // Cancel the countdown.
        cancelCountdown();

        // And set the connecting mark to false,so we can reconnect.
        connecting = false;
    }

    @Override
    protected boolean requiresSupportedDelegate() {
        return true;
    }

    @Override
    protected void onDelegateDetach() {
        NpLog.debug("Random Loading - onNextpeerFragmentShouldClearDelegate");

        // After this, callbacks is null and room events no longer reach this fragment.
        callbacks = null;

        // Remove the listener we're registered to, and let the next onStart register it again.
        roomManager.removeListener(roomListener);
        connecting = false;
    }

    //
    // Fragment overrides
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args == null) {
            // Creation fails when there are no arguments or they hold no tournament.
            throw new IllegalArgumentException("No arguments was given.");
        }

        tournament = TransientStore.getTournament(args);
        if (tournament == null) {
            throw new IllegalArgumentException("No given serialized tournament was given.");
        }

        // Get an instance to the room manager.
        roomManager = TournamentService.getInstance();

        // Connect to the room.
        NpLog.verbose("connecting to a room.");
        // Registered before connecting, so events raised while connecting are delivered.
        roomManager.addListener(roomListener);
        roomManager.connectToRoom(tournament);
        connecting = true;

        // PeerAdapter reads getActivity() when constructed, so it must be created while attached.
        peerAdapter = new PeerAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained instance skips onCreate on configuration changes, so the room is not
        // reconnected. The views are still rebuilt and rebound here.
        setRetainInstance(true);

        View view = inflater.inflate(R.layout.np__fragment_tournament_loading_random, container, false);

        // Assign view members.
        thumbnailView = (ImageView)view.findViewById(R.id.np__tournament_loading_random_player_bar_thumbnail);
        nameView = (TextView)view.findViewById(R.id.np__tournament_loading_random_player_bar_text_name);
        titleView = (TextView)view.findViewById(R.id.np__tournament_loading_random_loading_bar_title);
        progressView = (TextView)view.findViewById(R.id.np__tournament_loading_random_loading_bar_text_progress);
        peerList = (ListView)view.findViewById(R.id.np__tournament_loading_random_list_peers);

        // Populate player info.
        UserProfile.PlayerInfo profile = ProfileManager.getInstance().getProfile().player;
        String imageUrl = profile.getImageUrl();
        if (!TextUtils.isEmpty(imageUrl)) {
            com.koushikdutta.urlimageviewhelper.UrlImageViewHelper.setUrlDrawable(thumbnailView, imageUrl, R.drawable.np__ic_thumbnail_place_holder);
        } else {
            // Resource 0 clears the thumbnail.
            thumbnailView.setImageResource(0);
        }
        nameView.setText(profile.getName());

        // Set the list adapter.
        peerList.setAdapter(peerAdapter);

        // Check what we should display at this time - if we're still/not connecting.
        if (roomManager.isConnecting()) {
            // We're still connecting - do nothing.
        } else {
            // Update the title.
            updateLoadingTitle();
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // onCreate has already connected and set the flag, so the first start does not connect a
        // second time.
        getActivity().setTitle(R.string.np__tournament_loading_random_title);

        // Check if we we're connecting before the start (set on creation).
        if (!connecting) {
            // Mark that we connect again.
            connecting = true;

            // Connect to the room.
            roomManager.addListener(roomListener);
            roomManager.connectToRoom(tournament);
        }
    }

    final class PeerAdapter extends BaseAdapter {

        final LayoutInflater inflater = (LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return peers.size();
        }

        @Override
        public Object getItem(int position) {
            return peers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever the peers list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and both fields are always overwritten below.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.np__layout_listitem_tournament_loading_random_peer, parent, false);
            }

            ImageView thumbnail = (ImageView)convertView.findViewById(R.id.np__tournament_loading_random_peer_thumbnail);
            TextView nameText = (TextView)convertView.findViewById(R.id.np__tournament_loading_random_peer_text_name);

            // Get the player information data holder.
            TournamentPlayer player = (TournamentPlayer)getItem(position);

            // Populate the data
            nameText.setText(player.name);
            if (!TextUtils.isEmpty(player.imageUrl)) {
                com.koushikdutta.urlimageviewhelper.UrlImageViewHelper.setUrlDrawable(thumbnail, player.imageUrl, R.drawable.np__ic_thumbnail_place_holder);
            } else {
                thumbnail.setImageResource(0);
            }

            return convertView;
        }
    }

    final class PreTournamentCountdown extends CountDownTimer {

        public PreTournamentCountdown(long millisInFuture) {
            // Ticks every 1000 ms. onFinish does nothing, so the last shown value stays until
            // cancelCountdown clears it.
            super(millisInFuture, 1000);
        }

        @Override
        public void onFinish() { }

        @Override
        public void onTick(long timeLeft) {
            // toSeconds truncates, so 4999 ms shows "4".
            progressView.setText(String.format("%d", TimeUnit.MILLISECONDS.toSeconds(timeLeft)));
        }

    }

}
