/*
 * Shows the user's current matches from the profile held by ProfileManager, in one list with two
 * filters, ongoing and past. loadMatches splits the matches by open status into two adapters built
 * in onCreate. showOngoing or showPast then swaps the filter buttons and attaches one adapter, or
 * an empty view when that adapter holds nothing. Separate listener classes keep a reference to
 * this fragment and call back into it: filter buttons switch the list, row taps go to
 * matchListener, and the refresh button drives a ProfileUpdater whose onSuccess reloads the lists.
 * Matches reload on every onStart, and the refresh button is added to the host activity on resume
 * and removed on pause.
 */
package com.pelverix.android;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.android.ApiCallback.ErrorType;
import com.pelverix.android.ProfileUpdater.ProfileFetchListener;
import com.pelverix.android.TournamentMatch.MatchStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * The current matches screen.
 * 
 */
public final class CurrentMatchesFragment extends BaseFragment implements ProfileFetchListener {
	
	/**
	 * Delegate contract for the host; onDelegateReady casts the supported delegate to this type,
	 * so a host that does not implement it fails there with ClassCastException.
	 */
	interface MatchSelectListener extends SupportedDelegate {
		/**
		 * Called once a match is selected by the user.
		 * @param match the selected match.
		 */
		void onMatchSelected(TournamentMatch match);
		
	}
	
	private abstract class MatchAdapter extends ArrayAdapter<TournamentMatch> {
		
		/** The inflater param. */
		protected final LayoutInflater inflater;
		
		/** The resources param. */
		protected final Resources resources;

		/**
		 * Constructor of {@link MatchAdapter}.
		 * @param context THe activity context.
		 * @param textViewResourceId The layout inflater resource id.
		 * @param objects The list of objects to store in the array adapter.
		 */
		public MatchAdapter(final Context context, final int textViewResourceId, final List<TournamentMatch> objects) {
			super(context, textViewResourceId, objects);
			
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
			// ArrayAdapter has no getResources(), so this is the enclosing fragment's, which needs
			// the fragment attached when the adapter is built, as it is in onCreate; getView also
			// uses it for strings and colours.
			this.resources = getResources();
		}
	}
	
	/** THe ongoing adapter. */
	private OngoingAdapter ongoingAdapter;
	
	/** The past adapter. */
	private PastAdapter pastAdapter;
	
	/** The list view param. */
	private ListView matchList;
	
	/** The ongoing button param. */
	private Button ongoingActiveButton, ongoingInactiveButton;
	
	/** THe past button param. */
	private Button pastInactiveButton, pastActiveButton;
	
	/** The empty view param. */
	private View emptyView;
	/**
	 * Title inside emptyView; showOngoing and showPast set it to the message for whichever filter
	 * is empty.
	 */
	private TextView emptyTitle;
	
	/** The refresh button to refresh the list of matches. */
	private ImageButton refreshButton = null;
	
	/** The updater used to refresh the user profile. */
	ProfileUpdater profileUpdater = null;

	/** The delegate that exposes the match selection logic. */
	MatchSelectListener matchListener = null;	
	
	@Override
	final ScreenType getScreen() {
		return ScreenType.CurrentMatches;
	}
	
	@Override
	protected final boolean requiresSupportedDelegate() {
		return true;
	}
	
	/**
	 * Callback after a refresh fetch succeeds: hides the progress shown by the refresh listener,
	 * rebuilds both lists from the updated profile, and drops the updater so the next refresh
	 * creates a new one.
	 */
	@Override
	public final void onSuccess() {
		dismissProgress();
		loadMatches();
		
		profileUpdater = null;
	}

	/**
	 * On failure the progress is hidden and the updater dropped, but both lists keep their
	 * previous contents.
	 */
	@Override
	public final void onFailure(final ErrorType errorCode) {
		dismissProgress();
		
		profileUpdater = null;
	}

	
	/**
	 * Loads the user matches.
	 */
	private void loadMatches() {
		// Both adapters are cleared first so repeated loads, on each onStart and each successful
		// refresh, do not duplicate matches; without a ProfileManager instance or profile the
		// lists stay empty and the filter buttons are left as they were.
		ongoingAdapter.clear();
		pastAdapter.clear();
		
		final ProfileManager session = ProfileManager.getInstance();
		if (session != null) {
			final UserProfile profile = session.getProfile();
			if (profile != null) {
				for (final TournamentMatch match : profile.currentMatches) {
					// Only the open status counts as ongoing; every other status goes to the past
					// list.
					if (match.getStatus() == MatchStatus.NPTournamentMatchInfoStatusTypeOpen) {
						ongoingAdapter.add(match);
					} else {
						pastAdapter.add(match);
					}
				}
				
				// Show the ongoing list unless there are no ongoing matches.
				if (ongoingAdapter.isEmpty()) {
					showPast();
				} else {
					showOngoing();
				}
			}
		}
	}
	
	/**
	 * Selects the ongoing filter. Each filter is a pair of active and inactive buttons with one
	 * visible at a time, and only the inactive ones get click listeners in onCreateView.
	 */
	final void showOngoing() {
		ongoingActiveButton.setVisibility(View.VISIBLE);
		ongoingInactiveButton.setVisibility(View.GONE);
		pastActiveButton.setVisibility(View.GONE);
		pastInactiveButton.setVisibility(View.VISIBLE);
		
		// With no ongoing matches the adapter and item-click listener are detached, and the empty
		// view shows the ongoing-specific message instead.
		if (ongoingAdapter.isEmpty()) {
			emptyTitle.setText(R.string.np__current_matches_on_going_not_available);
			emptyView.setVisibility(View.VISIBLE);
			matchList.setEmptyView(emptyView);
			matchList.setAdapter(null);
			matchList.setOnItemClickListener(null);
			
		} else {
			emptyView.setVisibility(View.GONE);
			matchList.setEmptyView(null);
			matchList.setAdapter(ongoingAdapter);
			
			// Each filter has its own item-click class so taps report a different analytics event;
			// both read the match from the list's current adapter.
			matchList.setOnItemClickListener(new OngoingItemClickListener(this));
		}
	}
	
	/**
	 * Mirror of showOngoing for the past filter, with the button pairs swapped the other way.
	 */
	final void showPast() {
		pastActiveButton.setVisibility(View.VISIBLE);
		pastInactiveButton.setVisibility(View.GONE);
		ongoingActiveButton.setVisibility(View.GONE);
		ongoingInactiveButton.setVisibility(View.VISIBLE);
		
		if (pastAdapter.isEmpty()) {
			emptyTitle.setText(R.string.np__current_matches_past_not_available);
			emptyView.setVisibility(View.VISIBLE);
			matchList.setEmptyView(emptyView);
			matchList.setAdapter(null);
			matchList.setOnItemClickListener(null);
			
		} else {
			emptyView.setVisibility(View.GONE);
			matchList.setEmptyView(null);
			matchList.setAdapter(pastAdapter);
			matchList.setOnItemClickListener(new PastItemClickListener(this));
		}
	}
	
	@Override
	final void onDisplayed() {
		AnalyticsManager.dispatch("NPA_CURRENT_MATCHES_DISPLAY");
	}
	
	@Override
	final void onBackPressed() {
		AnalyticsManager.dispatch("NPA_CURRENT_MATCHES_CANCELLED");
	}
	
	@Override
	protected final void onDelegateReady(final SupportedDelegate delegate) {
		this.matchListener = (MatchSelectListener) delegate;
	}
	
	@Override
	protected final void onDelegateDetach() {
		// Cleared so the item-click listeners, which check for null, ignore row taps after detach.
		this.matchListener = null;
		
		if (profileUpdater != null) {
			// The fetch is disposed and its listener removed so onSuccess or onFailure cannot
			// reach this fragment once its delegate is gone; clearing the field makes the next
			// refresh create a new updater.
			profileUpdater.dispose();
			profileUpdater.setListener(null);
			profileUpdater = null;
		}
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Adapters are built once per fragment instance rather than in onCreateView, so the same
		// adapters serve every recreated view; onStart refills them.
		final Context context = getActivity();
		this.ongoingAdapter = new OngoingAdapter(context, new ArrayList<TournamentMatch>());
		this.pastAdapter = new PastAdapter(context, new ArrayList<TournamentMatch>());
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View fragmentView = inflater.inflate(R.layout.np__fragment_current_matches, container, false);
		
		this.matchList = (ListView) fragmentView.findViewById(R.id.np__current_matches_list_view);
		this.emptyView = fragmentView.findViewById(R.id.np__current_matches_empty_view);
		this.emptyTitle = (TextView) fragmentView.findViewById(R.id.np__current_matches_empty_view_title);
		this.emptyView.setVisibility(View.GONE);
		
		this.pastActiveButton = (Button) fragmentView.findViewById(R.id.np__current_matches_filter_past_button_active);
		this.pastInactiveButton = (Button) fragmentView.findViewById(R.id.np__current_matches_filter_past_button_deactive);
		this.pastInactiveButton.setOnClickListener(new FilterPastClickListener(this));
		
		this.ongoingActiveButton = (Button) fragmentView.findViewById(R.id.np__current_matches_filter_ongoing_button_active);
		this.ongoingInactiveButton = (Button) fragmentView.findViewById(R.id.np__current_matches_filter_ongoing_button_deactive);
		this.ongoingInactiveButton.setOnClickListener(new FilterOngoingClickListener(this));
		
		return fragmentView;
	}
	
	@Override
	public final void onPause() {
		// Removes the refresh button added in onResume; the type check matches the one in
		// onResume, so nothing is removed from a host of another type.
		final FragmentActivity activity = getActivity();
		if (activity instanceof NextpeerActivity) {
			((NextpeerActivity) activity).removeCustomViewIfAvailable();
		}
		
		super.onPause();
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		
		final FragmentActivity activity = getActivity();
		if (activity instanceof NextpeerActivity) {
			final NextpeerActivity npActivity = (NextpeerActivity) activity;
			
			// Created lazily on the first resume in the expected activity type and then reused, so
			// each onResume adds and each onPause removes the same instance.
			if (refreshButton == null) {
				refreshButton = new ImageButton(getActivity());
				refreshButton.setImageResource(R.drawable.np__ic_invite_friends_refresh);
				refreshButton.setOnClickListener(new CurrentMatchesRefreshClickListener(this));
			}
			
			npActivity.addCustomView(refreshButton);
		}
	}
	
	@Override
	public final void onStart() {
		super.onStart();
		
		// Runs after onCreateView, so the views that showOngoing and showPast touch already exist
		// when matches reload.
		getActivity().setTitle(R.string.np__current_matches_title);
		loadMatches();
	}
	
	/**
	 * Adapter used the store the list of ongoing matches.
	 * 
	 */
	private final class OngoingAdapter extends MatchAdapter {
		
		/**
		 * The constructor of {@link OngoingAdapter}.
		 * @param context The activity context.
		 * @param objects The list of {@link TournamentMatch} objects.
		 */
		public OngoingAdapter(final Context context, final List<TournamentMatch> objects) {
			// getView is overridden below and inflates this same layout itself.
			super(context, R.layout.np__layout_listitem_current_matches_on_going, objects);
		}
		
		/**
		 * Builds one ongoing row: shows up to three other players in sorted order, derives the
		 * user's rank from their position, and fills the pending badge, ribbon colour, time left
		 * and extra-player count.
		 */
		@Override
		public final View getView(final int position, View convertView, final ViewGroup parent) {
			// Reuse or create a new view.
			OngoingViewHolder holder = null;
			// A new row looks up its child views once and keeps them in a holder stored as the
			// view tag; a recycled row reads the holder back.
			if (convertView == null) {
				holder = new OngoingViewHolder();
				convertView = inflater.inflate(R.layout.np__layout_listitem_current_matches_on_going, parent, false);
				
				holder.rankText = (TextView) convertView.findViewById(R.id.np__current_matches_on_going_your_rank_text);
				holder.timeText = (TextView) convertView.findViewById(R.id.np__current_matches_on_going_tournament_time_variable);
				holder.additionalPlayersText = (TextView) convertView.findViewById(R.id.np__current_matches_on_going_additional_players);
				holder.firstThumbnail = (ImageView) convertView.findViewById(R.id.np__current_matches_on_going_first_player_thumbnail);
				holder.secondThumbnail = (ImageView) convertView.findViewById(R.id.np__current_matches_on_going_second_player_thumbnail);
				holder.thirdThumbnail = (ImageView) convertView.findViewById(R.id.np__current_matches_on_going_third_player_thumbnail);
				holder.ribbonLine = convertView.findViewById(R.id.np__current_matches_on_going_ribbon_line);
				holder.rankView = (ImageView) convertView.findViewById(R.id.np__current_matches_on_going_your_rank_view);
				holder.badge = (NextpeerUIVerticalTextView) convertView.findViewById(R.id.np__current_matches_on_going_new_item_badge);
				
				convertView.setTag(holder);
			} else {
				holder = (OngoingViewHolder) convertView.getTag();
			}
			
			// Reset all image last state as we don't really know what is now going to have a real image
			for (int i = 0; i < 3; i++) {
				final ImageView imageView = thumbnailAt(holder, i);
				// Stops at the first slot whose view was not found, leaving later slots untouched.
				if (imageView == null) {
					break;
				}
				imageView.setVisibility(View.GONE);
			}
			
			// Set data.
			final TournamentMatch match = getItem(position);
			final ArrayList<TournamentMatchPlayer> sortedPlayers = match.getSortedPlayers();
			
			// rank is 1 plus the players sorted ahead of the current user; e.g. sorted players A,
			// B, user, C gives rank 3. i counts the thumbnails filled so far.
			int rank = 1;
			boolean found = false;
			int i = 0;
			final ProfileManager session = ProfileManager.getInstance();
			// currentUserId is null without a ProfileManager instance; TextUtils.equals then
			// matches only players whose user id is also null.
			final String currentUserId = session != null ? session.getProfile().player.userId : null;
			boolean isUserPending = false;
			for (final TournamentMatchPlayer player : sortedPlayers) {
				final boolean isCurrentUser = TextUtils.equals(currentUserId, player.getUserId());
				if (!found) {
					if (isCurrentUser) {
						// The new-item badge below follows the current user's own pending flag.
						isUserPending = player.isPending();
						
						found = true;
					} else {
						rank++;
					}
				}
				
				// The current user never gets a thumbnail; the first three other players in sorted
				// order do, each loaded by UrlImageViewHelper with a placeholder drawable until
				// its image arrives.
				if (!isCurrentUser && i < 3) {
					final ImageView image = thumbnailAt(holder, i);
					image.setVisibility(View.VISIBLE);
					com.koushikdutta.urlimageviewhelper.UrlImageViewHelper.setUrlDrawable(image, player.imageUrl, R.drawable.np__ic_thumbnail_place_holder);
					i++;
				}
				
				// The loop ends early only once the user is found and three thumbnails are filled;
				// if the user is absent it walks every player and rank ends at the player count
				// plus one.
				if (found && i >= 3) {
					break;
				}
			}
			
			if (isUserPending) {
				holder.badge.setVisibility(View.VISIBLE);
			} else {
				holder.badge.setVisibility(View.GONE);
				
			}
			
			// An unfound user gets the unknown-score text, while the ribbon colour and flag below
			// are still picked from rank.
			if (found) {
				holder.rankText.setText(String.valueOf(rank));
			} else {
				holder.rankText.setText(resources.getString(R.string.np__current_matches_score_unknown));
			}
			
			// Set the color.
			holder.ribbonLine.setBackgroundColor(resources.getColor(rank == 1 ? R.color.np__current_matches_ribbon_orange : rank == 2 ? R.color.np__current_matches_ribbon_blue : rank == 3 ? R.color.np__current_matches_ribbon_purple : R.color.np__current_matches_ribbon_grey));
			// The flag follows the same mapping as the ribbon colour above: ranks 1, 2 and 3 give
			// orange, blue and purple, and any higher rank gives grey.
			holder.rankView.setImageResource(rank == 1 ? R.drawable.np__ic_current_matches_rank_ribbon_flag_orange : rank == 2 ? R.drawable.np__ic_current_matches_rank_ribbon_flag_blue : rank == 3 ? R.drawable.np__ic_current_matches_rank_ribbon_flag_purple : R.drawable.np__ic_current_matches_rank_ribbon_flag_grey);
			
			final TextView timeView = holder.timeText;

			// Time left is shown in the largest whole unit: 60 seconds or less reads as one
			// minute; e.g. 90061 gives 1 day, 7300 gives 2 hours (7300 / 3600), 150 gives 2
			// minutes.
			final int secondsLeft = match.secondsLeft;
			final CharSequence timeText;
			if (secondsLeft <= 60) {
				timeText = getString(R.string.np__current_matches_on_going_one) + " " + getString(R.string.np__current_matches_on_going_time_minute);
			} else {
				final int days = secondsLeft / 86400;
				if (days > 0) {
					timeText = days == 1 ? getString(R.string.np__current_matches_on_going_one) + " " + getString(R.string.np__current_matches_on_going_time_day) : days + " " + getString(R.string.np__current_matches_on_going_time_days);
				} else {
					final int hours = (secondsLeft % 86400) / 3600;
					if (hours > 0) {
						timeText = hours == 1 ? getString(R.string.np__current_matches_on_going_one) + " " + getString(R.string.np__current_matches_on_going_time_hour) : hours + " " + getString(R.string.np__current_matches_on_going_time_hours);
					} else {
						final int minutes = (secondsLeft % 86400 % 3600) / 60;
						// Here secondsLeft is 61 to 3599, so minutes is 1 to 59; e.g. 100 seconds
						// gives 1 and falls to the singular one-minute text.
						if (minutes > 1) { 
							timeText = minutes + " " + getString(R.string.np__current_matches_on_going_time_minutes);
						} else {
							timeText = getString(R.string.np__current_matches_on_going_one) + " " + getString(R.string.np__current_matches_on_going_time_minute);
						}
					}
				}
			}
			timeView.setText(timeText);
			
			// Extra players are those beyond the three thumbnails and the current user; e.g. 6
			// players gives 2, and 4 or fewer hides the text. The count uses match.players, not
			// the sorted list.
			final int additionalPlayers = match.players.size() - 3 - 1;
			if (additionalPlayers > 0) {
				holder.additionalPlayersText.setText(resources.getString(R.string.np__current_matches_extra_players, additionalPlayers));
				holder.additionalPlayersText.setVisibility(View.VISIBLE);
			} else {
				holder.additionalPlayersText.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		/**
		 * Maps slot 0, 1 or 2 to the holder's first, second or third thumbnail; any other index
		 * gives null.
		 */
		private ImageView thumbnailAt(final OngoingViewHolder holder, final int i) {
			final ImageView imageView;
			switch (i) {
			case 0:
				imageView = holder.firstThumbnail;
				break;
			case 1:
				imageView = holder.secondThumbnail;
				break;
			case 2:
				imageView = holder.thirdThumbnail;
				break;
			default:
				// Invalid case.
				imageView = null;
				break;
			}
			
			return imageView;
		}
	}
	
	/**
	 * View holder for the objects in {@link OngoingAdapter}
	 * 
	 */
	private static final class OngoingViewHolder {
		/**
		 * Child views of one ongoing row, kept in the row's tag so recycled rows skip
		 * findViewById.
		 */
		TextView rankText, timeText, additionalPlayersText;
		ImageView firstThumbnail, secondThumbnail, thirdThumbnail;
		NextpeerUIVerticalTextView badge;
		ImageView rankView;
		View ribbonLine;
	}
	
	/**
	 * Adapter used the store the list of past matches.
	 * 
	 */
	private final class PastAdapter extends MatchAdapter {
		
		/**
		 * The constructor of {@link PastAdapter}.
		 * @param context The activity context.
		 * @param objects The list of {@link TournamentMatch} objects.
		 */
		public PastAdapter(final Context context, final List<TournamentMatch> objects) {
			super(context, R.layout.np__layout_listitem_current_matches_past, objects);
		}
		
		/**
		 * Like the ongoing row but without the badge or time left; it shows the first sorted
		 * player's name instead.
		 */
		@Override
		public final View getView(final int position, View convertView, final ViewGroup parent) {
			// Reuse or create a new view.
			PastViewHolder holder = null;
			if (convertView == null) {
				holder = new PastViewHolder();
				convertView = inflater.inflate(R.layout.np__layout_listitem_current_matches_past, parent, false);
				
				holder.rankText = (TextView) convertView.findViewById(R.id.np__current_matches_past_your_rank_text);
				holder.tournamentNameText = (TextView) convertView.findViewById(R.id.np__current_matches_past_tournament_name_of_player);
				holder.additionalPlayersText = (TextView) convertView.findViewById(R.id.np__current_matches_past_additional_players);
				holder.firstThumbnail = (ImageView) convertView.findViewById(R.id.np__current_matches_past_first_player_thumbnail);
				holder.secondThumbnail = (ImageView) convertView.findViewById(R.id.np__current_matches_past_second_player_thumbnail);
				holder.thirdThumbnail = (ImageView) convertView.findViewById(R.id.np__current_matches_past_third_player_thumbnail);
				holder.ribbonLine = convertView.findViewById(R.id.np__current_matches_past_ribbon_line);
				holder.rankView = (ImageView) convertView.findViewById(R.id.np__current_matches_past_your_rank_view);
				
				convertView.setTag(holder);
			} else {
				holder = (PastViewHolder) convertView.getTag();
			}
			
			// Reset all image last state as we don't really know what is now going to have a real image
			for (int i = 0; i < 3; i++) {
				final ImageView imageView = thumbnailAt(holder, i);
				if (imageView == null) {
					break;
				}
				imageView.setVisibility(View.GONE);
			}
			
			// Set data.
			final TournamentMatch match = getItem(position);
			final ArrayList<TournamentMatchPlayer> sortedPlayers = match.getSortedPlayers();
			
			int rank = 1;
			boolean found = false;
			int i = 0;
			final ProfileManager session = ProfileManager.getInstance();
			final String currentUserId = session != null ? session.getProfile().player.userId : null;
			// Same rank and thumbnail walk as the ongoing adapter: rank is 1 plus the players
			// sorted ahead of the user, and at most three other players get thumbnails.
			for (final TournamentMatchPlayer player : sortedPlayers) {
				final boolean isCurrentUser = TextUtils.equals(currentUserId, player.getUserId());
				if (!found) {
					if (isCurrentUser) {
						found = true;
					} else {
						rank++;
					}
				}
				
				if (!isCurrentUser && i < 3) {
					final ImageView image = thumbnailAt(holder, i);
					image.setVisibility(View.VISIBLE);
					com.koushikdutta.urlimageviewhelper.UrlImageViewHelper.setUrlDrawable(image, player.imageUrl, R.drawable.np__ic_thumbnail_place_holder);
					i++;
				}
				
				if (found && i >= 3) {
					break;
				}
			}
			
			if (found) {
				holder.rankText.setText(String.valueOf(rank));
			} else {
				holder.rankText.setText(resources.getString(R.string.np__current_matches_score_unknown));
			}
			
			// Set the color.
			holder.ribbonLine.setBackgroundColor(resources.getColor(rank == 1 ? R.color.np__current_matches_ribbon_orange : rank == 2 ? R.color.np__current_matches_ribbon_blue : rank == 3 ? R.color.np__current_matches_ribbon_purple : R.color.np__current_matches_ribbon_grey));
			holder.rankView.setImageResource(rank == 1 ? R.drawable.np__ic_current_matches_rank_ribbon_flag_orange : rank == 2 ? R.drawable.np__ic_current_matches_rank_ribbon_flag_blue : rank == 3 ? R.drawable.np__ic_current_matches_rank_ribbon_flag_purple : R.drawable.np__ic_current_matches_rank_ribbon_flag_grey);
			
			// Needs at least one player; on an empty list get(0) throws IndexOutOfBoundsException.
			holder.tournamentNameText.setText(sortedPlayers.get(0).name);
			
			// Same extra-player count as the ongoing rows.
			final int additionalPlayers = match.players.size() - 3 - 1;
			if (additionalPlayers > 0) {
				holder.additionalPlayersText.setText(resources.getString(R.string.np__current_matches_extra_players, additionalPlayers));
				holder.additionalPlayersText.setVisibility(View.VISIBLE);
			} else {
				holder.additionalPlayersText.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		/**
		 * Same slot mapping as the ongoing adapter's, for the past holder.
		 */
		private ImageView thumbnailAt(final PastViewHolder holder, final int i) {
			final ImageView imageView;
			switch (i) {
			case 0:
				imageView = holder.firstThumbnail;
				break;
			case 1:
				imageView = holder.secondThumbnail;
				break;
			case 2:
				imageView = holder.thirdThumbnail;
				break;
			default:
				// Invalid case.
				imageView = null;
				break;
			}
			
			return imageView;
		}
	}
	
	/**
	 * View holder for the objects in {@link PastAdapter}
	 * 
	 */
	private static final class PastViewHolder {
		/**
		 * Child views of one past row, kept in the row's tag.
		 */
		TextView rankText, tournamentNameText, additionalPlayersText;
		ImageView firstThumbnail, secondThumbnail, thirdThumbnail;
		ImageView rankView;
		View ribbonLine;
	}
}
