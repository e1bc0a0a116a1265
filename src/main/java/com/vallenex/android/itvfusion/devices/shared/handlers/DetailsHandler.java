/*
 * Shows the details of a selected TV, recording, VOD or trailer item in two places: a layout
 * inflated into a holder frame, and the child views of an optional overlay.
 * displayDetails(CommonInfo) stores the item and clears both places. It then dispatches on the
 * item's type to a private builder that fills the holder. For VideoDetails items it also calls
 * onDetailsUpdated, which fills the overlay. setDetailsOverlay must run first for the overlay to
 * be filled, since it caches the overlay's child views and poster size or nulls them all;
 * refreshDetails replays the stored item.
 */
package com.vallenex.android.itvfusion.devices.shared.handlers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.vod.ItvTrailerObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.interfaces.DetailsOverlay;
import com.vallenex.android.utils.DetailedInfoProvider;

public class DetailsHandler implements DetailsOverlay {
	private Context mContext;

	/**
	 * Last item passed to displayDetails, null included; returned as the "old" value on the next
	 * call and replayed by refreshDetails.
	 */
	private CommonInfo displayedDetails;
	/**
	 * May be null; then the holder builders are skipped but the overlay is still filled.
	 */
	private final FrameLayout detailsHolder;
	/**
	 * Set only through setDetailsOverlay; while null, every cached overlay view below is null too.
	 */
	private ViewGroup detailsOverlay;
	private final BrandingDataManager brandingManager;
	private final EpgDataManager epgManager;
	private final VodDataManager vodManager;
	private final SessionDataManager sessionDataManager;
	/**
	 * Built once and used for start times in the holder layout; onDetailsUpdated builds its own
	 * formatter on each call instead.
	 */
	private final DetailedInfoProvider.Formatter mFormatter;

	public DetailsHandler(Context context, FrameLayout holder, ItvSession session) {
		mContext = context;
		detailsHolder = holder;

		displayedDetails = null;
		detailsOverlay = null;

		brandingManager = session.getBranding();
		epgManager = session.getEpg();
		vodManager = session.getVod();
		sessionDataManager = session.getSessionData();
		mFormatter = sessionDataManager.getInfoProvider().getNewFormatter(mContext.getApplicationContext());
	}

	/**
	 * Cached children of the overlay. Any of them is null when the overlay lacks that id, so each
	 * use is null-checked.
	 */
	private ViewFlipper posterFlipper;
	private ImageView poster;
	private ImageView channelLogo;
	private TextView channelNumber;
	private TextView channelCallsign;
	private TextView title;
	private TextView secondaryTitle;
	private TextView duration;
	private TextView episode;
	private TextView rating;
	private TextView genre;
	private TextView date;
	private TextView cast;
	private TextView description;

	/**
	 * Pixel sizes passed to the thumbnail loaders; zero while no overlay is set.
	 */
	private int posterWidth;
	private int posterHeight;

	/**
	 * Must be called again whenever the overlay view changes, because the cached child views
	 * belong to the overlay given here.
	 */
	public void setDetailsOverlay(ViewGroup overlay) {
		detailsOverlay = overlay;

		if (detailsOverlay != null) {
			posterFlipper = (ViewFlipper) detailsOverlay.findViewById(R.id.poster_flipper);
			poster = (ImageView) detailsOverlay.findViewById(R.id.poster);
			channelLogo = (ImageView) detailsOverlay.findViewById(R.id.channel_logo);
			channelNumber = (TextView) detailsOverlay.findViewById(R.id.channel_number);
			channelCallsign = (TextView) detailsOverlay.findViewById(R.id.channel_callsign);
			title = (TextView) detailsOverlay.findViewById(R.id.title);
			secondaryTitle = (TextView) detailsOverlay.findViewById(R.id.secondary_title);
			duration = (TextView) detailsOverlay.findViewById(R.id.duration);
			episode = (TextView) detailsOverlay.findViewById(R.id.episode);
			rating = (TextView) detailsOverlay.findViewById(R.id.rating);
			genre = (TextView) detailsOverlay.findViewById(R.id.genre);
			date = (TextView) detailsOverlay.findViewById(R.id.date);
			cast = (TextView) detailsOverlay.findViewById(R.id.cast);
			description = (TextView) detailsOverlay.findViewById(R.id.description);

			posterWidth = mContext.getResources().getDimensionPixelSize(R.dimen.poster_width);
			posterHeight = mContext.getResources().getDimensionPixelSize(R.dimen.poster_height);

			// set color from branding
			
			int brandedTitleColor = brandingManager.getFullscreenInfoBarTitleColor();

            // A value of -1 means branding supplies no color, and the layout's own colors stay;
            // only the callsign, number and title are recolored.
            if (brandedTitleColor != -1){
                if (channelCallsign != null)
					channelCallsign.setTextColor(brandedTitleColor);
                if (channelNumber != null)
					channelNumber.setTextColor(brandedTitleColor);
                if (title != null)
					title.setTextColor(brandedTitleColor);
            }
            
			// end branding
			
		} else {
			// Nulling every cached view keeps clear and onDetailsUpdated from writing into a
			// previous overlay.
			posterFlipper = null;
			poster = null;
			channelLogo = null;
			channelNumber = null;
			channelCallsign = null;
			title = null;
			secondaryTitle = null;
			duration = null;
			episode = null;
			rating = null;
			genre = null;
			date = null;
			cast = null;
			description = null;

			posterWidth = 0;
			posterHeight = 0;
		}
	}

	/**
	 * Returns the previously shown item. The new item is stored before clearing, so
	 * getDisplayedDetails already reports it while the views are rebuilt.
	 */
	public CommonInfo displayDetails(CommonInfo details) {
		CommonInfo oldDetails = displayedDetails;
		displayedDetails = details;
		// Runs before the null check, so passing null empties both the holder and the overlay.
		clear();

		if (details != null) {

			if (detailsHolder != null){
				switch (details.getType()) {
				case ASSET:
					displayDetails((VodAsset) details);
					break;
				case RECORDING:
				case TV_SCHEDULE:
					displayDetails((TvAsset) details);
					break;
				case TRAILER:
					displayDetails((ItvTrailerObject) details);
					break;
				default:
					break;
				}
			}

			// Independent of the holder check, so the overlay is filled even without a holder.
			if (details instanceof VideoDetails) {
				onDetailsUpdated((VideoDetails) details);
			}
		}

		return oldDetails;
	}
	
	/**
	 * Reuses the VOD layout but hides the director and cast rows; genre, rating and duration keep
	 * whatever the layout defines.
	 */
	private void displayDetails( ItvTrailerObject details) {
		String titleText = "";
		String descriptionText = "";

		// For a restricted item the title becomes the localized "restricted" text and the
		// description stays empty.
		if (details.isRestricted()) {
			titleText = mContext.getString(R.string.restricted);
		} else {
			titleText = details.getTitle();
			descriptionText = details.getDescription();
		}
		
		// Inflated with no parent, so layout attributes on the layout's root are not applied;
		// addView then gives the view the holder's default layout params.
		View detailsView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.vod_details, null);

		((TextView) detailsView.findViewById(R.id.vod_details_description)).setText(descriptionText);
		((TextView) detailsView.findViewById(R.id.vod_details_title)).setText(titleText);
		detailsView.findViewById(R.id.vod_details_director).setVisibility(View.GONE);
		detailsView.findViewById(R.id.vod_details_cast).setVisibility(View.GONE);
		detailsHolder.addView(detailsView);
	}

	private void displayDetails(VodAsset details) {

		String titleText = "";
		String descriptionText = "";
		String genreText = "";
		String castText = "";
		String directorText = "";

		// When restricted, the text fields stay empty, but rating and duration are still shown
		// because they are read from the item directly below.
		if (details.isRestricted()) {
			titleText = mContext.getString(R.string.restricted);
		} else {
			titleText = details.getTitle();
			descriptionText = details.getDescription();
			genreText = details.getGenre();
			castText = details.getCast();
			directorText = details.getDirector();
		}

		View detailsView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.vod_details, null);

		((TextView) detailsView.findViewById(R.id.vod_details_description)).setText(descriptionText);
		((TextView) detailsView.findViewById(R.id.vod_details_title)).setText(titleText);
		((TextView) detailsView.findViewById(R.id.vod_details_genre)).setText(genreText);
		((TextView) detailsView.findViewById(R.id.vod_details_rating)).setText(mContext.getResources().getString(R.string.rated)
				+ " " + details.getRating());

		((TextView) detailsView.findViewById(R.id.vod_details_duration)).setText(mContext.getResources().getString(
				R.string.duration) + " " + formatDuration(details.getDuration()));

		// The director and cast rows are hidden rather than shown with an empty label.
		if (!directorText.equals("")) {
			((TextView) detailsView.findViewById(R.id.vod_details_director)).setText(mContext.getResources().getString(
					R.string.director)
					+ " " + directorText);
		} else {
			detailsView.findViewById(R.id.vod_details_director).setVisibility(View.GONE);
		}
		if (!castText.equals("")) {
			((TextView) detailsView.findViewById(R.id.vod_details_cast)).setText(mContext.getResources().getString(
					R.string.cast)
					+ " " + castText);
		} else {
			detailsView.findViewById(R.id.vod_details_cast).setVisibility(View.GONE);
		}
		detailsHolder.addView(detailsView);
	}

	/**
	 * Builds the live TV or recording layout. The start time and channel line needs a channel, and
	 * the director and cast rows are hidden when empty.
	 */
	private void displayDetails(TvAsset details) {

		String info_title = "";
		String info_description = "";
		String info_genre = "";
		String info_actors = "";
		String info_director = "";
		String info_startTime = "";

		if (details.isRestricted()) {
			info_title = mContext.getString(R.string.restricted);
		} else {
			info_title = details.getTitle();
			info_description = details.getDescription();
			info_genre = details.getGenre();
			info_actors = details.getCast();
			info_director = details.getDirector();
		}

		View detailsView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.live_tv_details, null);

		((TextView) detailsView.findViewById(R.id.live_tv_details_title)).setText(info_title);
		((TextView) detailsView.findViewById(R.id.live_tv_details_genre)).setText(info_genre);
		((TextView) detailsView.findViewById(R.id.live_tv_details_rating)).setText(mContext.getResources()
				.getString(R.string.rated) + " " + details.getRating());

		TvChannel channel = details.getChannel();
		// Without a channel, the start time row keeps the layout's default text.
		if (channel != null) {
			info_startTime = mFormatter.formatStartDateTime(details.getStartDateTime(), mFormatter.dayOfWeekDateTimePattern);

			((TextView) detailsView.findViewById(R.id.live_tv_details_startdatetime_onchannel)).setText(info_startTime
					+ " " + channel.getCallSign());
		}
		((TextView) detailsView.findViewById(R.id.live_tv_details_duration)).setText(mContext.getResources().getString(
				R.string.duration) + " " + formatDuration(details.getDuration()));
		((TextView) detailsView.findViewById(R.id.live_tv_details_description)).setText(info_description);

		if (!info_director.isEmpty()) {
			((TextView) detailsView.findViewById(R.id.live_tv_details_director)).setText(mContext.getResources()
					.getString(R.string.director) + " " + info_director);
		} else {
			detailsView.findViewById(R.id.live_tv_details_director).setVisibility(View.GONE);
		}
		if (!info_actors.isEmpty()) {
			((TextView) detailsView.findViewById(R.id.live_tv_details_cast)).setText(mContext.getResources().getString(
					R.string.cast)
					+ " " + info_actors);
		} else {
			detailsView.findViewById(R.id.live_tv_details_cast).setVisibility(View.GONE);
		}

		detailsHolder.addView(detailsView);
	}

	/**
	 * Renders seconds as hours and minutes and drops leftover seconds. For example, 5430 gives
	 * hour 1 and min 30, so "1 hour 30 minutes" with localized words. 7200 gives "2 hours " with a
	 * trailing space. Anything under 60, or negative, gives "".
	 */
	private String formatDuration(int sec) {
		String result = "";
		
		int hour = sec / 3600;
		int min  = (sec/60)%60;
		if (hour == 1) {
			result +=  hour + " " + mContext.getResources().getString(R.string.hour) + " ";
		} else if (hour > 1) {
			result +=  hour + " " + mContext.getResources().getString(R.string.hours)+ " ";
		}
		
		if (min == 1) {
				result +=  min + " " + mContext.getResources().getString(R.string.minute);
		} else if (min > 1) {
				result +=  min + " " + mContext.getResources().getString(R.string.minutes);
		}	
		
		return result;
	}

	public CommonInfo getDisplayedDetails() {
		return displayedDetails;
	}

	/**
	 * Clears the holder and every cached overlay view, and turns the flipper back to child 0,
	 * since the TV path in onDetailsUpdated switches it to child 1.
	 */
	@Override
	public void clear() {
		if (detailsHolder != null)
			detailsHolder.removeAllViews();
		if (description != null)
			description.setText("");
		if (duration != null)
			duration.setText("");
		if (cast != null)
			cast.setText("");
		if (genre != null)
			genre.setText("");
		if (episode != null)
			episode.setText("");
		if (secondaryTitle != null)
			secondaryTitle.setText("");
		if (rating != null)
			rating.setText("");
		if (date != null)
			date.setText("");
		if (title != null)
			title.setText("");
		if (poster != null)
			poster.setImageDrawable(null);
		if (channelLogo != null)
			channelLogo.setImageDrawable(null);
		if (channelCallsign != null)
			channelCallsign.setText("");
		if (channelNumber != null)
			channelNumber.setText("");

		if (posterFlipper != null) {
			posterFlipper.setDisplayedChild(0);
		}
	}

	/**
	 * Fills the overlay from the item. The overlay is tagged with the item, even a null one,
	 * before any check, so the tag always reflects the last call.
	 */
	@Override
	public void onDetailsUpdated(VideoDetails details) {
		if (detailsOverlay != null) {
			detailsOverlay.setTag(details);
		}
		if (details != null) {
			String _title;
			String _description;
			String _genre;
			String _cast;
			String info_date = "";

			// Types other than the four handled return here, after the tag is set, leaving the
			// overlay text as it was.
			switch (details.getType()) {
			case ASSET:
				// Cast to the concrete class, so every ASSET item reaching this point must be an
				// ItvVodAssetObject.
				ItvVodAssetObject vodAsset = (ItvVodAssetObject) details;
				// image
				if (poster != null)
					vodManager.putThumbnail(vodAsset, posterWidth, posterHeight, poster);

				info_date = vodAsset.getYear();

				break;
			case RECORDING:
			case TV_SCHEDULE:
				TvAsset tvAsset = (TvAsset) details;
				TvChannel channel = tvAsset.getChannel();

				// The TV layout shows the channel on flipper child 1 and blanks the poster. The
				// logo height is posterWidth / 1.75, for example 350 px wide gives 200 px high.
				if (posterFlipper != null) {
					posterFlipper.setDisplayedChild(1);

					if (poster != null) {
						poster.setImageDrawable(null);
					}

					if (channelLogo != null && channel != null) {
						if (channelNumber != null)
							channelNumber.setText(channel.getChannelNumber());
						if (channelCallsign != null)
							channelCallsign.setText(channel.getCallSign());
						epgManager.putThumbnail(channel, posterWidth, (int) (posterWidth / 1.75f),
								channelLogo);
					}
				}

				DetailedInfoProvider.Formatter formatter = sessionDataManager.getInfoProvider().getNewFormatter(
						mContext.getApplicationContext());
				// Picks the date line: recordings show "recorded on" with the start time; a
				// running schedule shows "air time" with the start time; any other schedule shows
				// "expires on".
				if (tvAsset.getType() == ItvObjectType.RECORDING) {
					String startTime = formatter.formatStartDateTime(tvAsset.getStartDateTime(),
							formatter.dayOfWeekDateTimePattern);
					info_date = mContext.getResources().getString(R.string.recorded_on) + " " + startTime;
				} else {
					if (tvAsset.isCurrentlyRunning()) {

						String startTime = formatter.formatStartDateTime(tvAsset.getStartDateTime(),
								formatter.dayOfWeekDateTimePattern);
						info_date = mContext.getResources().getString(R.string.air_time) + " " + startTime;

					} else {
						info_date = mContext.getResources().getString(R.string.expires_on) + " "
								+ tvAsset.getExpiresDateTimeString();
					}
				}

				// Non-episodic items explicitly blank these fields, because this method can run
				// without a preceding clear.
				if (tvAsset instanceof Episodic) {
					Episodic episodic = (Episodic) tvAsset;

					if (secondaryTitle != null)
						secondaryTitle.setText(episodic.getEpisodeTitle());

					if (episode != null)
						episode.setText(episodic.getSeasonEpisodeString(episode.getContext()));
				} else {
					if (secondaryTitle != null)
						secondaryTitle.setText("");
					if (episode != null)
						episode.setText("");
				}

				break;
			// Trailers load no image and leave the date empty, but still get the common text
			// fields below.
			case TRAILER:
				break;
			default:
				return;
			}

			// A restricted item hides the description, genre and cast; rating and duration are
			// still taken from the item.
			if (details.isRestricted()) {
				_title = mContext.getString(R.string.restricted);
				_description = "";
				_genre = "";
				_cast = "";
			} else {
				_title = details.getTitle();
				_description = details.getDescription();
				_genre = details.getGenre();
				_cast = details.getCast();
			}

			if (title != null) {
				title.setText(_title);
			}

			if (description != null) {
				description.setText(_description);
			}

			if (duration != null) {
				duration.setText(formatDuration(details.getDuration()));
			}

			// An empty cast writes nothing. When this method is called directly rather than
			// through displayDetails, a previous item's cast text remains.
			if (cast != null && !_cast.equals("")) {
				cast.setText(mContext.getResources().getString(R.string.cast) + " " + _cast);
			}

			if (rating != null) {
				String ratingStr = details.getRating();
				// A closed-caption flag is appended to the rating, for example "PG" becomes "PG |
				// CC" with the localized CC text.
				if (details.isCC()) {
					ratingStr += " | " + mContext.getResources().getString(R.string.cc);
				}
				rating.setText(ratingStr);
			}

			if (genre != null) {
				genre.setText(_genre);
			}

			if (date != null) {
				date.setText(info_date);
			}
		}
	}

	/**
	 * Rebuilds the holder and the overlay from the stored item; the returned previous item is
	 * discarded.
	 */
	public void refreshDetails() {
		displayDetails(displayedDetails);
	}

}
