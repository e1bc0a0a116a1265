/*
 * Builds Cast MediaMetadata for a Playable and turns that metadata back into display lines. from()
 * first lets newMetadata choose the media type (TV show for series episodes, movie for other
 * VideoDetails, generic otherwise) and store the URI and thumbnails, then adds the fields for that
 * type. asTriple reads those same keys back into three never-null strings, and asPair merges the
 * second and third into one line. getYear and getDate share one Calendar and are synchronized on
 * the class.
 */
package com.vallenex.android.itvfusion.devices.shared.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.Triple;
import com.vallenex.android.utils.UIUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class MediaMetadataFactory {

    private static final String TAG = MediaMetadataFactory.class.getSimpleName();
    /**
     * getYear and getDate both change and return this same instance, so a Calendar one call
     * returned reflects any later call.
     */
    private static final Calendar CALENDAR = GregorianCalendar.getInstance();

    // Image sizes requested for each image usage slot, in the same order as Image usages
    private static final int[][] RESOLUTIONS = {
            {252, 252},
            {1280, 720},
            {720, 1280}
    };

    /**
     * Row i of each constant's usage is the priority list for the image size in RESOLUTIONS[i].
     * For example, TV_SCHEDULE at 252x252 tries BROWSE, then DETAILS, then S_DESC. A constant must
     * not have more rows than RESOLUTIONS.
     */
    enum Image {
        TV_CHANNEL (
                ItvObjectType.TV_CHANNEL,
                new ImageUsage[]{ImageUsage.CH_LOGO},
                new ImageUsage[]{ImageUsage.CH_LOGO},
                new ImageUsage[]{ImageUsage.CH_LOGO}),
        TV_SCHEDULE (
                ItvObjectType.TV_SCHEDULE,
                new ImageUsage[]{ImageUsage.BROWSE, ImageUsage.DETAILS, ImageUsage.S_DESC},
                new ImageUsage[]{ImageUsage.S_DESC, ImageUsage.DETAILS, ImageUsage.BROWSE},
                new ImageUsage[]{ImageUsage.DETAILS, ImageUsage.BROWSE, ImageUsage.S_DESC}),
        ASSET (
                ItvObjectType.ASSET,
                new ImageUsage[]{ImageUsage.DETAILS},
                new ImageUsage[]{ImageUsage.DETAILS},
                new ImageUsage[]{ImageUsage.DETAILS});

        private ItvObjectType type;
        private ImageUsage [][] usage;

        /**
         * The varargs parameter gathers the three priority lists into the rows of usage, in order.
         */
        Image(ItvObjectType type, ImageUsage [] ... usage) {
            this.type = type;
            this.usage = usage;
        }

        /**
         * A linear scan finds the constant whose type matches the object's type.
         */
        public static ImageUsage [][] imagesFor(CommonInfo object) {
            ItvObjectType type = object.getType();
            for (Image value : values()) {
                if (value.type == type) {
                    return value.usage;
                }
            }
            // Types with no constant get null, and set() then adds no images.
            return null;
        }
    }

    public static MediaMetadata from(Playable playable) {

        MediaMetadata metadata = newMetadata(playable);

        // The order of these checks mirrors newMetadata. A series episode gets the TV-show fields
        // even though it is also VideoDetails. A channel that is neither episodic nor VideoDetails
        // stays generic.
        if(playable instanceof TvChannel){
            set(metadata, (TvChannel) playable);
        }else if(isEpisodic(playable)) {
            set(metadata, (Episodic) playable);
        }else if(playable instanceof VideoDetails){
            set(metadata, (VideoDetails) playable);
        }

        return metadata;
    }

    /**
     * first is always the title line. Media types not listed leave all three strings empty.
     */
    public static Triple<String,String,String> asTriple(Context context, MediaMetadata metadata) {

        final int type = metadata.getMediaType();

        String first = "";
        String second = "";
        String third = "";

        switch (type) {
            case MediaMetadata.MEDIA_TYPE_GENERIC:
                //title
                first = metadata.getString(MediaMetadata.KEY_TITLE);
                //channelNumber
                second = metadata.getString(MediaMetadata.KEY_SUBTITLE);
                break;
            case MediaMetadata.MEDIA_TYPE_MOVIE:
                //title
                first = metadata.getString(MediaMetadata.KEY_TITLE);
                //Year
                Calendar calendar = metadata.getDate(MediaMetadata.KEY_RELEASE_DATE);
                // The release date is missing when the year could not be parsed, and the year then
                // stays empty.
                if (calendar != null) {
                    int year = calendar.get(Calendar.YEAR);
                    third = String.valueOf(year);
                }
                //genre
                second = metadata.getString(MediaMetadata.KEY_SUBTITLE);
                break;
            case MediaMetadata.MEDIA_TYPE_TV_SHOW:
                //seriesTitle
                first = metadata.getString(MediaMetadata.KEY_SERIES_TITLE);
                // s | e | episodeTitle
                int season = metadata.getInt(MediaMetadata.KEY_SEASON_NUMBER);
                int episode = metadata.getInt(MediaMetadata.KEY_EPISODE_NUMBER);
                String seasonEpisode = UIUtils.getSeasonEpisodeString(context, season, episode);
                String episodeTitle = metadata.getString(MediaMetadata.KEY_TITLE);
                StringBuilder episodeStringBuilder = new StringBuilder();
                episodeStringBuilder.append("");
                // Joins the two parts with a separator only when both are present. For example,
                // season-episode text "X" and title "Pilot" give "X | Pilot", while a missing
                // title gives just "X".
                if (seasonEpisode != null && !seasonEpisode.isEmpty()) {
                    episodeStringBuilder.append(seasonEpisode);
                    if(episodeTitle != null && !episodeTitle.isEmpty()) {
                        episodeStringBuilder.append(" | ");
                    }
                }
                if(episodeTitle != null && !episodeTitle.isEmpty()) {
                    episodeStringBuilder.append(episodeTitle);
                }
                second = episodeStringBuilder.toString();
                //Broadcast Date
                Calendar broadcast = metadata.getDate(MediaMetadata.KEY_BROADCAST_DATE);
                // The date is formatted only when a session with session data exists; otherwise
                // third stays empty.
                if(broadcast != null && ItvSession.getInstance() != null && ItvSession.getInstance().getSessionData() != null) {
                    third = ItvSession.getInstance().getSessionData().getInfoProvider().getNewFormatter(context.getApplicationContext()).formatStartDateTime(broadcast.getTimeInMillis());
                }
                break;
        }

        //never return null lines
        if(first == null) {
            // The getters return null for missing keys, so callers such as asPair can rely on
            // non-null strings.
            first = "";
        }
        if(second == null) {
            second = "";
        }
        if(third == null) {
            third = "";
        }

        return Triple.of(first, second, third);
    }

    /**
     * Can call isEmpty on the triple without null checks because asTriple turns null into "".
     * Movies become "year | genre", for example "1999 | Drama". TV shows become "broadcast date |
     * episode line". Other types give "".
     */
    public static Pair<String, String> asPair(Context context, MediaMetadata metadata) {

        final Triple<String,String,String> triple = asTriple(context, metadata);

        final int type = metadata.getMediaType();

        String second = "";

        switch (type) {
            case MediaMetadata.MEDIA_TYPE_GENERIC:
                // channelNumber
                second = triple.second;
                break;
            case MediaMetadata.MEDIA_TYPE_MOVIE:
                // Year | genre
                StringBuilder movieStringBuilder = new StringBuilder();
                movieStringBuilder.append("");
                if(!triple.third.isEmpty()) {
                    movieStringBuilder.append(triple.third);
                    if(!triple.second.isEmpty()) {
                        movieStringBuilder.append(" | ");
                    }
                }
                if(!triple.second.isEmpty()) {
                    movieStringBuilder.append(triple.second);
                }
                second = movieStringBuilder.toString();
                break;
            case MediaMetadata.MEDIA_TYPE_TV_SHOW:
                // Broadcast Date | s | e | episodeTitle
                StringBuilder episodeStringBuilder = new StringBuilder();
                episodeStringBuilder.append("");
                if(!triple.third.isEmpty()) {
                    episodeStringBuilder.append(triple.third);
                    if(!triple.second.isEmpty()) {
                        episodeStringBuilder.append(" | ");
                    }
                }
                if(!triple.second.isEmpty()) {
                    episodeStringBuilder.append(triple.second);
                }
                second = episodeStringBuilder.toString();
                break;
        }
        return new Pair<>(triple.first, second);
    }

    private static boolean isEpisodic(Playable playable) {
        // set(Episodic) also casts to VideoDetails and TvProgram, so any object passing this test
        // must implement those too, or the cast throws ClassCastException.
        return playable instanceof Episodic && playable instanceof TvAsset && ((TvAsset) playable).getScheduleType().isSeries();
    }

    private static MediaMetadata newMetadata(Playable playable) {

        int type = MediaMetadata.MEDIA_TYPE_GENERIC;

        if (isEpisodic(playable)) {
            type = MediaMetadata.MEDIA_TYPE_TV_SHOW;
        } else if (playable instanceof VideoDetails){
            type = MediaMetadata.MEDIA_TYPE_MOVIE;
        }

        // The type must be fixed when the metadata is created, which is why the choice happens
        // before the shared fields are added.
        MediaMetadata metadata = new MediaMetadata(type);
        set(metadata, playable);
        return metadata;
    }

    /**
     * Stores the URI under the plain key "uri". Then, for each usage row i, it requests one
     * thumbnail at RESOLUTIONS[i].
     */
    private static MediaMetadata set(MediaMetadata metadata, CommonInfo commonInfo) {

        // 1. add URI
        metadata.putString("uri", commonInfo.getUri());

        // 2. add images
        ImageUsage[][] usages = Image.imagesFor(commonInfo);
        if (usages != null) {
            for (int i = 0; i < usages.length; i++) {
                final int x = RESOLUTIONS[i][0];
                final int y = RESOLUTIONS[i][1];
                final ImageUsage[] priorities = usages[i];

                // find first valid direct image usage
                ImageUsage usage = null;
                for (ImageUsage priority : priorities) {
                    final ImageUsage called = priority;
                    if (commonInfo.hasImage(called)) {
                        ItvCommonObject.Image image = commonInfo.getImage(called);
                        // Only a direct image wins. Otherwise the search moves on to the next
                        // priority.
                        if (image.direct) {
                            usage = called;
                            break;
                        }
                    }
                }
                // The fallback is used even if the object has no image for that usage; the
                // thumbnail URL is still requested.
                if (usage == null) {
                    // fall back to the first priority
                    usage = priorities[0];
                }

                ItvEdgeManager edgeManager = ItvSession.getInstance().getEdgeManager();
                // With no edge manager, that slot adds no image, so the later images move up one
                // position.
                if (edgeManager != null) {
                    String url = edgeManager.getThumbnail(commonInfo, usage, x, y, 0, 0);
                    if (url == null) {
                        // A null URL becomes an empty one, so each slot still adds exactly one
                        // WebImage.
                        url = "";
                    }
                    ItvLog.d(TAG, url);
                    metadata.addImage(new WebImage(Uri.parse(url)));
                }
            }
        }

        return metadata;
    }

    /**
     * The channel number goes in the subtitle, which asTriple reads back as the second line for
     * generic media.
     */
    private static MediaMetadata set(MediaMetadata metadata, TvChannel tvChannel) {
        //title
        metadata.putString(MediaMetadata.KEY_TITLE, tvChannel.getTitle());
        //channelNumber
        metadata.putString(MediaMetadata.KEY_SUBTITLE, tvChannel.getChannelNumber());
        return metadata;
    }

    private static MediaMetadata set(MediaMetadata metadata, Episodic episodic) {
        //episodeTitle
        metadata.putString(MediaMetadata.KEY_TITLE, episodic.getEpisodeTitle());
        //seasonNumber
        metadata.putInt(MediaMetadata.KEY_SEASON_NUMBER, episodic.getSeasonNumber());
        //episodeNumber
        metadata.putInt(MediaMetadata.KEY_EPISODE_NUMBER, episodic.getEpisodeNumber());
        VideoDetails details = (VideoDetails) episodic;
        //seriesTitle
        metadata.putString(MediaMetadata.KEY_SERIES_TITLE, details.getTitle());
        // An empty year is skipped. A non-numeric year that is not empty throws
        // NumberFormatException here because nothing catches it.
        if(!details.getYear().isEmpty()) {
            //Year
            metadata.putDate(MediaMetadata.KEY_RELEASE_DATE, getYear(Integer.valueOf(details.getYear())));
        }
        //Broadcast date
        metadata.putDate(MediaMetadata.KEY_BROADCAST_DATE, getDate(((TvProgram)episodic).getStartDateTime()));

        return metadata;
    }

    private static MediaMetadata set(MediaMetadata metadata, VideoDetails single) {
        // Integer.valueOf throws NumberFormatException on a null, empty or non-numeric year. The
        // release date is then left unset and the year shows as empty.
        try {
            //Year
            metadata.putDate(MediaMetadata.KEY_RELEASE_DATE, getYear(Integer.valueOf(single.getYear())));
        } catch (NumberFormatException e) {
            //we dont need to display year
        }
        //title
        metadata.putString(MediaMetadata.KEY_TITLE, single.getTitle());
        //genre
        metadata.putString(MediaMetadata.KEY_SUBTITLE, single.getGenre());

        return metadata;
    }

    /**
     * Month 6 is July because Calendar months start at zero, so 1999 gives 30 July 1999. Hour and
     * minute keep whatever the last call left, but asTriple reads only YEAR.
     */
    private static synchronized Calendar getYear(int year) {
        CALENDAR.set(Calendar.YEAR, year);
        CALENDAR.set(Calendar.MONTH, 6);
        CALENDAR.set(Calendar.DAY_OF_MONTH, 30);
        return CALENDAR;
    }

    private static synchronized Calendar getDate(long timeStamp) {
        // Replaces every field that getYear set, because the whole instant is overwritten.
        CALENDAR.setTimeInMillis(timeStamp);
        return CALENDAR;
    }

}
