/*
 * Lists the tournaments from the current user profile and hands a tapped one to the host delegate.
 * onCreate reads the list once; onCreateView binds it through TournamentAdapter, or shows the
 * empty view when the list is null or empty. TournamentItemClickListener reads tournaments and
 * callbacks from this fragment to forward a tap, so the click position and the adapter index the
 * same list.
 */
package com.pelverix.android;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public final class TournamentSelectionFragment extends BaseFragment {

	interface TournamentSelectionCallbacks extends SupportedDelegate {
		/**
		 * Called when user selects a tournament to play
		 * @param tournament the selected tournament
		 */
		public void onTournamentSelected(Tournament tournament);
	}

	/**
	 * Null until onDelegateReady and again after detach; TournamentItemClickListener checks it
	 * before forwarding a tap.
	 */
	TournamentSelectionCallbacks callbacks;

	/**
	 * Stays null when no profile was loaded or the profile returned no tournaments.
	 */
	List<Tournament> tournaments;

	private View emptyView;

	private ListView listView;

	@Override
	protected boolean requiresSupportedDelegate() {
		return true;
	}

	@Override
	protected void onDelegateReady(SupportedDelegate delegate) {
		this.callbacks = (TournamentSelectionCallbacks) delegate;
	}

	@Override
	protected void onDelegateDetach() {
		this.callbacks = null;
	}

	public TournamentSelectionFragment() {
		super();
	}

	/**
	 * Loads the supported tournaments from the current profile.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final UserProfile session = ProfileManager.getInstance().getProfile();
		if (session != null) {
			// Read only once per fragment creation, so later changes to the profile's list are not
			// picked up here.
			tournaments = session.getTournaments();
		}
		// We have no supported tournaments
		if (tournaments == null) {
			NpLog.error("UserProfile parse failed! NextpeerListener not supporting any of the given tournaments");
			final String msg = "Failed to parse the user profile. NextpeerListener's onSupportsTournament method returned 'false' value to all available tournaments";
			Log.e("Nextpeer", msg);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.np__fragment_tournament_selection, container, false);
		emptyView = rootView.findViewById(R.id.np__tournament_selection_empty_view);
		listView = (ListView)rootView.findViewById(R.id.np__tournament_selection_listview);
		// In the empty case no click listener is attached, so TournamentItemClickListener never
		// runs without tournaments.
		if (tournaments == null || tournaments.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			listView.setEmptyView(emptyView);
			listView.setAdapter(null);
		} else {
			emptyView.setVisibility(View.GONE);
			listView.setOnItemClickListener(new TournamentItemClickListener(this));
			final TournamentAdapter adapter = new TournamentAdapter(getActivity(), tournaments);
			listView.setAdapter(adapter);
		}
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		getActivity().setTitle(R.string.np__tournament_selection_title);
	}

	private final static class TournamentAdapter extends BaseAdapter {

		final LayoutInflater inflater;
		final List<Tournament> tournaments;

		public TournamentAdapter(final Context context, final List<Tournament> tournaments) {
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.tournaments = tournaments;
		}

		@Override
		public int getCount() {
			// Guards against a null list, although onCreateView only builds this adapter for a
			// non-empty one.
			return tournaments == null ? 0 : tournaments.size();
		}

		@Override
		public Object getItem(int position) {
			return tournaments.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is simply the position, matching how TournamentItemClickListener looks up
			// the tapped tournament.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TournamentViewHolder holder = null;
			
			// Inflates a row and caches its views only on first use; recycled rows reuse the
			// holder stored in their tag.
			if (convertView == null) {
				holder = new TournamentViewHolder();
				convertView = inflater.inflate(R.layout.np__layout_listitem_tournament_selection, parent, false);
				holder.thumbnail = (ImageView) convertView.findViewById(R.id.np__tournament_selection_tournament_thumbnail);
				holder.titleText = (TextView) convertView.findViewById(R.id.np__tournament_selection_tournament_title);
				convertView.setTag(holder);
			} else {
				holder = (TournamentViewHolder) convertView.getTag();
			}

			final Tournament tournament = tournaments.get(position);
			// Thumbnail
			com.koushikdutta.urlimageviewhelper.UrlImageViewHelper.setUrlDrawable(holder.thumbnail, tournament.getImageUrl());
			// Title
			holder.titleText.setText(tournament.getName());

			return convertView;
		}
	}

	/**
	 * Holds the row views so that they can be re-used via setTag.
	 */
	private final static class TournamentViewHolder {
		ImageView thumbnail;
		TextView titleText;
	}

	@Override
	ScreenType getScreen() {
		return ScreenType.TournamentSelection;
	}

	@Override
	void onDisplayed() {
		AnalyticsManager.dispatch("NPA_TOURNAMENT_SELECTION_DISPLAY");
	}

	@Override
	void onBackPressed() {
		AnalyticsManager.dispatch("NPA_TOURNAMENT_SELECTION_CANCELLED");
	}
}
