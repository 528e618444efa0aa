/*
 * Screen shown while the user waits for the other players of a tournament match. onCreate reads
 * the tournament and a match id from the arguments and finds that match in the user's profile. It
 * then registers roomListener with the TournamentService singleton, starts connecting, and fills
 * the adapter with every player except the current user. onCreateView binds the views and, when no
 * connection is in progress, brings them to the current state. Back, screen-off, clear-resources
 * and delegate-detach each unregister the listener and clear isSubscribed, and onStart subscribes
 * again when that flag is false. Peer rows and the loading title both read onlinePeerIds.
 */
package com.pelverix.android;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class FriendsLoadingFragment extends BaseFragment
{
   private Tournament tournament = null;
   /**
    * Maps each listed peer's user id to its row position in adapter. It is filled only in
    * onCreate, in the same order the rows are added, so an index here equals the adapter position.
    */
   Hashtable<String, Integer>         peerIndexes;
   /**
    * User ids of peers counted as online. It is created empty in onCreate; getView picks the
    * online or away icon from it, and updateLoadingTitle counts it.
    */
   HashSet<String>                    onlinePeerIds;
   /**
    * Fetched in onCreate and dereferenced by the later lifecycle methods, so they rely on onCreate
    * having run.
    */
   TournamentService                        roomManager;
   private TournamentMatch            match = null;

   private ImageView thumbnail;
   private TextView  playerNameView;
   TextView          loadingTitle;
   TextView          progressText;
   Button            playNowButton;
   private ListView  peerList;
   PeerListAdapter   adapter;
   ProgressBar       progressBar;

   /**
    * True while this fragment has roomListener registered with roomManager; onStart checks it so
    * the listener is not added twice.
    */
   private boolean isSubscribed = false;

   /**
    * Returns null when the fragment is not attached, because getResources needs an attached
    * fragment; updateLoadingTitle then passes that null to setText.
    */
   String getFormattedString( int formatId, Object... args )
   {
      return isAttached() ? getResources().getString( formatId, args ) : null;
   }

   LoadingFriendsListener listener = null;

   /**
    * A single instance for the fragment's lifetime, so removeListener unregisters the same object
    * that addListener registered.
    */
   private final TournamentListener roomListener = new FriendsLoadingListener( this );

   /**
    * Delegate contract; onLoadingFinished is also called from onConfirmed when the report dialog
    * is confirmed.
    */
   interface LoadingFriendsListener extends SupportedDelegate
   {
      void onPlayNow();
      void onLoadingFinished();
   }

   @Override
   protected final void onDelegateReady( SupportedDelegate delegate )
   {
      // Throws ClassCastException if the delegate does not implement LoadingFriendsListener.
      this.listener = (LoadingFriendsListener) delegate;
   }

   @Override
   public final void onConfirmed( ReportToSupportDialog dialog )
   {
      if ( listener != null )
      {
         listener.onLoadingFinished();
      }
   }

   @Override
   final ScreenType getScreen()
   {
      return ScreenType.TournamentLoadingFriends;
   }

   @Override
   final void onDisplayed()
   {
      AnalyticsManager.dispatch( "NPA_TOURNAMENT_LOADING_FRIENDS_DISPLAY" );
   }

   @Override
   final void onBackPressed()
   {
      // Unlike onDelegateDetach, this also aborts the connection; true is passed here and in
      // onScreenOff, and false in onShouldClearResources.
      AnalyticsManager.dispatch( "NPA_TOURNAMENT_LOADING_FRIENDS_CANCELLED" );
      NpLog.verbose( "disconnecting from current room." );

      roomManager.removeListener( roomListener );
      roomManager.abortConnecting( true );

      isSubscribed = false;
   }

   @Override
   public final void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );

      final Bundle params = getArguments();
      // Arguments must carry a tournament and a non-zero match id; each missing piece throws
      // IllegalArgumentException, so creation fails without them.
      if ( params == null )
      {
         throw new IllegalArgumentException( "No arguments was given." );
      }

      this.tournament = TransientStore.getTournament( params );
      if ( this.tournament == null )
      {
         throw new IllegalArgumentException( "No given serialized tournament was found." );
      }

      final int matchId = TransientStore.getMatchId( params );
      // A match id of 0 counts as absent.
      if ( matchId == 0 )
      {
         throw new IllegalArgumentException( "No given match id was found." );
      }

      final UserProfile user = ProfileManager.getInstance().getProfile();
      // The match must also be present in the current user's profile; its players list is the
      // source of the peer rows.
      this.match = user.getMatchById( matchId );
      if ( this.match == null )
      {
         throw new IllegalArgumentException( "Loading. Could not find the given match id (" + matchId + ") in the user profile" );
      }

      // connect to room
      roomManager = TournamentService.getInstance();
      NpLog.verbose( "connecting to a match with id " + matchId );

      peerIndexes = new Hashtable<String, Integer>();
      onlinePeerIds = new HashSet<String>();
      // The listener is added before connectToMatch, so a callback raised from inside that call
      // already reaches the fragment.
      roomManager.addListener( roomListener );
      roomManager.connectToMatch( this.tournament, matchId );
      isSubscribed = true;

      // Created in onCreate, not onCreateView, so with the retained instance the same list
      // outlives view recreation.
      adapter = new PeerListAdapter( getActivity(), new ArrayList<TournamentPlayer>() );

      // list every other player of the match, skipping the current user
      final UserProfile.PlayerInfo current = ProfileManager.getInstance().getProfile().player;

      // Example: players [A, me, B] give A→0 and B→1, matching their adapter positions.
      Integer peerIndex = 0;
      final List<TournamentMatchPlayer> players = this.match.players;
      for ( TournamentMatchPlayer player : players )
      {
         final String uid = player.getUserId();
         // Players without a user id are skipped like the current user, so they get neither a row
         // nor an index.
         if ( uid == null || TextUtils.equals( uid, current.userId ) )
         {
            continue;
         }

         this.peerIndexes.put( uid, peerIndex );
         adapter.add( player );

         ++peerIndex;
      }
   }

   @Override
   public final View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
   {
      // A retained instance is not re-created on configuration changes, so the adapter, maps and
      // subscription carry over and onCreate does not run again.
      this.setRetainInstance( true );

      View view = inflater.inflate( R.layout.np__fragment_tournament_loading_friends, container, false );

      // Populate view
      thumbnail = (ImageView) view.findViewById( R.id.np__tournament_loading_friends_player_bar_thumbnail );
      playerNameView = (TextView) view.findViewById( R.id.np__tournament_loading_friends_player_bar_text_name );
      loadingTitle = (TextView) view.findViewById( R.id.np__tournament_loading_friends_loading_bar_title );
      progressText = (TextView) view.findViewById( R.id.np__tournament_loading_friends_loading_bar_text_progress );
      peerList = (ListView) view.findViewById( R.id.np__tournament_loading_friends_list_peers );
      playNowButton = (Button) view.findViewById( R.id.np__tournament_loading_friends_loading_bar_play_now );
      progressBar = (ProgressBar) view.findViewById( R.id.np__tournament_loading_friends_loading_bar_progressbar );

      // Populate peer list
      peerList.setAdapter( adapter );

      // Set player info.
      final UserProfile.PlayerInfo user = ProfileManager.getInstance().getProfile().player;
      String avatarUrl = user.getImageUrl();
      if ( !TextUtils.isEmpty( avatarUrl ) )
      {
         // A non-empty URL loads through UrlImageViewHelper with a placeholder drawable; an empty
         // one clears the image with resource 0.
         com.koushikdutta.urlimageviewhelper.UrlImageViewHelper.setUrlDrawable( thumbnail, avatarUrl, R.drawable.np__ic_thumbnail_place_holder );
      }
      else
      {
         thumbnail.setImageResource( 0 );
      }

      playerNameView.setText( user.getName() );

      // Once connected, offer "Play now" if the match is pending, else show the loading title
      if ( roomManager.isConnecting() == false )
      {
         if ( roomManager.isMatchStatusPending() )
         {
            roomListener.onReceiveShowPlayNow();
         }
         else
         {
            this.updateLoadingTitle();
         }
      }

      playNowButton.setOnClickListener( new FriendsConnectClickListener( this ) );

      return view;
   }

   @Override
   public final void onStart()
   {
      super.onStart();

      getActivity().setTitle( R.string.np__tournament_loading_friends_title );

      // Resubscribes after onBackPressed, onShouldClearResources, onScreenOff or onDelegateDetach
      // cleared the flag. match is non-null once onCreate has completed.
      if ( !this.isSubscribed && this.match != null )
      {
         this.isSubscribed = true;
         roomManager.addListener( roomListener );
         roomManager.connectToMatch( this.tournament, this.match.matchId );
      }
   }

   @Override
   protected final void onShouldClearResources()
   {
      NpLog.verbose( "Friends Loading - onNextpeerFragmentShouldClearResources" );

      // The countdown is stopped before unsubscribing, and false is passed to abortConnecting
      // where onScreenOff and onBackPressed pass true.
      this.cancelCountdown();
      roomManager.removeListener( roomListener );
      roomManager.abortConnecting( false );

      isSubscribed = false;
   }

   @Override
   public final void onScreenOff()
   {
      roomManager.removeListener( roomListener );
      roomManager.abortConnecting( true );

      this.cancelCountdown();

      isSubscribed = false;
   }

   /**
    * cancelCountdown cancels it, sets it back to null and blanks progressText.
    */
   LoadingCountdown countdown = null;

   final class LoadingCountdown extends CountDownTimer
   {
      public LoadingCountdown( long startTime )
      {
         // Ticks once per second for startTime milliseconds.
         super( startTime, 1000 );
      }

      @Override
      public final void onTick( long tick )
      {
         // Shows whole seconds left, truncated: 4999 ms remaining displays 4.
         progressText.setText( String.format( "%d", TimeUnit.MILLISECONDS.toSeconds( tick ) ) );
      }

      @Override
      public final void onFinish()
      {
      }
   }

   /**
    * Inner class, so getView can read the fragment's onlinePeerIds directly.
    */
   final class PeerListAdapter extends ArrayAdapter<TournamentPlayer>
   {
      final LayoutInflater inflater;

      public PeerListAdapter( Context context, List<TournamentPlayer> objects )
      {
         super( context, R.layout.np__layout_listitem_tournament_loading_friends_peer, objects );

         inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
      }

      @Override
      public final View getView( int position, View convertView, ViewGroup parent )
      {
         View rowView = convertView;

         final PeerViewHolder viewHolder;
         // A recycled row keeps its PeerViewHolder in the tag, so findViewById runs only once per
         // inflated row.
         if ( rowView == null )
         {
            viewHolder = new PeerViewHolder();

            // Inflate the view.
            rowView = this.inflater.inflate( R.layout.np__layout_listitem_tournament_loading_friends_peer, parent, false );

            // Get references to the views.
            viewHolder.thumbnail = (ImageView) rowView.findViewById( R.id.np__tournament_loading_friends_peer_thumbnail );
            viewHolder.nameView = (TextView) rowView.findViewById( R.id.np__tournament_loading_friends_peer_text_name );
            viewHolder.onlineIcon = (ImageView) rowView.findViewById( R.id.np__tournament_loading_friends_online_presence );
            viewHolder.awayIcon = (ImageView) rowView.findViewById( R.id.np__tournament_loading_friends_away_presence );

            // Set it as view holder.
            rowView.setTag( viewHolder );
         }
         else
         {
            // use existing view
            viewHolder = (PeerViewHolder) rowView.getTag();
         }

         final TournamentPlayer player = this.getItem( position );

         // set player name
         viewHolder.nameView.setText( player.name );

         // set player thumbnail
         final String imageUrl = player.imageUrl;
         if ( !TextUtils.isEmpty( imageUrl ) )
         {
            com.koushikdutta.urlimageviewhelper.UrlImageViewHelper.setUrlDrawable( viewHolder.thumbnail, imageUrl, R.drawable.np__ic_thumbnail_place_holder );
         }
         else
         {
            viewHolder.thumbnail.setImageResource( 0 );
         }

         // check online status
         if ( onlinePeerIds.contains( player.getUserId() ) )
         {
            viewHolder.onlineIcon.setVisibility( View.VISIBLE );
            viewHolder.awayIcon.setVisibility( View.GONE );
         }
         else
         {
            viewHolder.awayIcon.setVisibility( View.VISIBLE );
            viewHolder.onlineIcon.setVisibility( View.GONE );
         }

         return rowView;
      }
   }

   private static final class PeerViewHolder
   {
      ImageView thumbnail;
      TextView  nameView;
      ImageView onlineIcon;
      ImageView awayIcon;
   }

   final void updateLoadingTitle()
   {
      // Needs onCreateView to have run, since loadingTitle is bound there, and does nothing while
      // the title is hidden. Only the "many" string gets the count as an argument: 3 online peers
      // give that string formatted with 3.
      if ( loadingTitle.getVisibility() == View.VISIBLE )
      {
         final int onlineFriends = onlinePeerIds.size();
         final String text;
         if ( onlineFriends <= 0 )
         {
            text = getFormattedString( R.string.np__tournament_loading_friends_loading_bar_title_zero );
         }
         else if ( onlineFriends == 1 )
         {
            text = getFormattedString( R.string.np__tournament_loading_friends_loading_bar_title_one );
         }
         else
         {
            text = getFormattedString( R.string.np__tournament_loading_friends_loading_bar_title_many, onlineFriends );
         }

         loadingTitle.setText( text );
      }
   }

   void cancelCountdown()
   {
      // Once countdown is null, further calls do nothing.
      if ( countdown != null )
      {
         countdown.cancel();
         countdown = null;

         progressText.setText( "" );
      }
   }

   @Override
   protected final boolean requiresSupportedDelegate()
   {
      return true;
   }

   @Override
   protected final void onDelegateDetach()
   {
      this.listener = null;
      // Removes the room listener as well as the delegate, so the next onStart subscribes again.
      this.roomManager.removeListener( roomListener );
      isSubscribed = false;
   }
}
