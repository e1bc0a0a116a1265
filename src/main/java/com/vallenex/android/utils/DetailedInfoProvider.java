/*
 * Builds the display strings and spannables for a content details screen, covering titles, timing
 * labels and values, recording status, cast, descriptions, prices and playability messages for TV
 * programs, recordings, VOD assets and bundles. Most public methods take a VideoDetails and branch
 * on its runtime interfaces, with TvRecording tested before TvAsset and VodAsset so that each kind
 * gets its own wording. Shared state set from outside steers the results: setCurrentlyPlaying
 * changes timing and progress output, and setCompanionDevice changes the platform-denial and
 * companion playability checks. The inner Formatter holds one reusable date formatter that outer
 * methods use for start and end times.
 */
package com.vallenex.android.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.vallenex.android.ItvSession;
import com.vallenex.android.MinervaActivity;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.interfaces.VodBundle;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.multiscreen.CompanionScreenType;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.remotescheduler.RecAsset;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.throwables.EdgeCommException;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DetailedInfoProvider {

    private static final String TAG = DetailedInfoProvider.class.getSimpleName();

    /**
     * Levels passed as maxField to formatDuration; their order matters because formatDuration
     * compares with >=, so DAY also enables hours and HOUR stops before days.
     */
    public static final int MINUTE = 0;
    public static final int HOUR = 1;
    public static final int DAY = 2;

    /**
     * Seconds per minute, hour and day, used to split a second count in formatDuration.
     */
    private static final int MIN_DURATION   = 60;
    private static final int HR_DURATION    = 60 * 60;
    private static final int DAY_DURATION   = 60 * 60 * 24;

    private Context context;
    private final SessionDataManager sessionDataManager;

    /**
     * Label prefixes are resolved once at construction with a trailing space so getCast and
     * getDirector can concatenate the value directly.
     */
    private final String castPrefix;
    private final String directorPrefix;
    private final String restricted;
    private final Formatter mFormatter;
    private ItvScreenDevice renderingDevice;
    /**
     * Whatever is set here is compared with equals in isCurrentlyPlaying; while it is null no item
     * counts as playing, so the timing and progress methods use their not-playing branches.
     */
    private CommonInfo mCurrentlyPlaying = null;

    public DetailedInfoProvider(Context context, SessionDataManager sessionDataManager) {
        this.context        = context;
        this.sessionDataManager = sessionDataManager;

        mFormatter = new Formatter(context);

        castPrefix      = context.getString(R.string.cast) + " ";
        directorPrefix  = context.getString(R.string.director) + " ";
        restricted      = context.getString(R.string.restricted);
    }

    public String getTitle(VideoDetails details) {
        return details.isRestricted() ? restricted : details.getTitle();
    }

    /**
     * Restricted items show the restricted label; otherwise Episodic is checked before VodAsset,
     * and any other type gets an empty string.
     */
    public String getSecondaryTitle(VideoDetails details) {
        return details.isRestricted() ? restricted : details instanceof Episodic ? ((Episodic) details).getEpisodeTitle() : details instanceof VodAsset ? ((VodAsset) details).getEpisodeTitle() : "";
    }

    /**
     * The season and episode text is bolded and followed by " | ", then the duration in whole
     * minutes; for a 2700-second episode formatDuration(2700, MINUTE) yields 45 minutes. Bundles
     * get no duration, so a bundle that is not Episodic returns an empty spannable.
     */
    public Spannable getSeasonDurationSpannable(VideoDetails details) {
        SpannableStringBuilder seasonDuration = new SpannableStringBuilder();
        if(details instanceof Episodic) {
            Episodic program = (Episodic) details;
            String seasonEpisodeNumber = program.getSeasonEpisodeString(context);
            if(!TextUtils.isEmpty(seasonEpisodeNumber)) {
                int seasonEpisodeNumberLength = seasonEpisodeNumber.length();
                seasonDuration.append(seasonEpisodeNumber).append(" | ");
                // The bold span covers only the season and episode characters, not the separator
                // appended after them.
                seasonDuration.setSpan(new StyleSpan(Typeface.BOLD), 0, seasonEpisodeNumberLength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
        if(!(details instanceof VodBundle)) {
            seasonDuration.append(formatDuration(details.getDuration(), MINUTE));
        }
        return seasonDuration;
    }

    /**
     * Rating is kept even for restricted items, while genre is added only when unrestricted; the
     * bold span runs over the rating characters alone and is zero-length when there is no rating.
     */
    public Spannable getRatingGenreSpannable(VideoDetails details) {
        SpannableStringBuilder ratingGenre = new SpannableStringBuilder();
        String rating = details.getRating();
        if (rating != null) {
            ratingGenre.append(rating);
        }
        int ratingLength = ratingGenre.length();
        if (!details.isRestricted()) {
            String genre = details.getGenre();
            // need to check if rating or genre is empty as both values could be null or empty
            if ( ratingLength > 0 && genre != null && !"".equals(genre)) {                // not empty means some rating was added
                ratingGenre.append(" | ");                                          // so adding separator
            }

            if (genre != null) {
                ratingGenre.append(genre);
            }
        }
        ratingGenre.setSpan(new StyleSpan(Typeface.BOLD), 0, ratingLength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return ratingGenre;
    }

    /**
     * Recordings are excluded explicitly so that only non-recording TvAssets with a channel get
     * "number | callsign".
     */
    public Spannable getChannelNumberCallSign(VideoDetails details) {
        SpannableStringBuilder channelNumberCallSign = new SpannableStringBuilder();
        if(!(details instanceof TvRecording) && details instanceof TvAsset) {
            TvChannel channel = ((TvAsset) details).getChannel();

            if (channel != null) {
                channelNumberCallSign.append(channel.getChannelNumber()).append(" | ");
                final int channelNumberLength = channelNumberCallSign.length();
                channelNumberCallSign.append(channel.getCallSign());
                // The bold span starts after the separator, so only the call sign is bold.
                channelNumberCallSign.setSpan(new StyleSpan(Typeface.BOLD), channelNumberLength, channelNumberCallSign.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
        return channelNumberCallSign;
    }

    /**
     * Returns the label that pairs with getTimingValue; both methods walk the same branches in the
     * same order, so a change to one needs the matching change in the other.
     */
    public String getTimingString(VideoDetails details) {
        String result = "";

        if(details instanceof TvRecording) {
            if (isCurrentlyPlaying(details)) {
                result = context.getString(R.string.time_remaining);
            } else {
                result = getRecordingStatus(details);
            }
        } else if(details instanceof TvAsset) {
            TvAsset program = (TvAsset)details;
            long currentTime = System.currentTimeMillis();
            // Aired programs are tested first, then running ones (started but not ended), and
            // anything else is upcoming.
            if(program.getEndDateTime() < currentTime) {
                result = context.getString(R.string.aired_on);
            } else if(program.getStartDateTime() < currentTime) {
                result = context.getString(R.string.time_remaining);
            } else {
                result = context.getString(R.string.starts_in);
            }
        } else if(details instanceof VodAsset) {
            Purchasable purchasable = (Purchasable)details;
            if(isCurrentlyPlaying(details)) {
                result = context.getString(R.string.time_remaining);
            } else if(purchasable.isPurchased()) {
                // A purchased VOD with no positive due date gets an empty label, matching the
                // empty value from getTimingValue.
                if(purchasable.getDueDate() > 0) {
                    result = context.getString(R.string.expires_in);
                }
            } else {
                result = context.getString(R.string.rent_for);
            }
        }

        return result;
    }

    /**
     * playbackTime is treated as epoch milliseconds for recordings (subtracted from the end time
     * and divided by 1000) but as seconds into the asset for VOD (subtracted from the duration
     * directly).
     */
    public String getTimingValue(VideoDetails details, Long playbackTime) {
        String result = "";

        if(details instanceof TvRecording) {
            TvRecording recording = (TvRecording)details;
            if(!isCurrentlyPlaying(details)) {
                String pattern = mFormatter.dateTimePattern;

                // The year of the current time is read before the calendar is moved to the
                // recording start, so the year is added to the pattern only for recordings made in
                // a different year.
                long startDateTime = recording.getStartDateTime();
                final Calendar date = Calendar.getInstance();
                int currentYear = date.get(Calendar.YEAR);
                date.setTimeInMillis(startDateTime);
                int recordingYear   = date.get(Calendar.YEAR);

                if(currentYear != recordingYear) {
                    pattern = mFormatter.dateYearTimePattern;
                }
                result = mFormatter.formatStartTime(recording.getStartDateTime(), pattern) + " - " + mFormatter.formatStartTime(recording.getEndDateTime(), mFormatter.timePattern);
            } else {
                // Clamped at zero so playback past the scheduled end shows zero minutes left
                // instead of a negative count.
                long remainingTime = Math.max(recording.getEndDateTime() - playbackTime, 0);
                result = formatDuration((int)(remainingTime / 1000), MINUTE) + " " + context.getString(R.string.left);
            }
        } else if(details instanceof TvAsset) {
            TvAsset program = (TvAsset)details;
            long currentTime = System.currentTimeMillis();
            if (program.getEndDateTime() < currentTime) {
                result = mFormatter.formatStartTime(program.getStartDateTime(), mFormatter.dateTimePattern) + " - " + mFormatter.formatStartTime(program.getEndDateTime(), mFormatter.timePattern);
            } else if(program.getStartDateTime() < currentTime) {
                // Remaining time is given in minutes only; with 5,400,000 ms left this is 5400
                // seconds, shown as 90 minutes plus the "left" string.
                result = formatDuration((int)((program.getEndDateTime() - currentTime) / 1000), MINUTE) + " " + context.getString(R.string.left);
            } else {
                // Upcoming programs use all fields, so a start 183,600 seconds away shows as 2
                // days, 3 hours, with minutes dropped once days are present.
                result = formatDuration((int)((program.getStartDateTime() - currentTime) / 1000));
            }
        } else if(details instanceof VodAsset) {
            Purchasable purchasable = (Purchasable)details;
            if(isCurrentlyPlaying(details)) {
                int remainingTime = details.getDuration() - playbackTime.intValue();
                result = formatDuration(remainingTime, MINUTE) + " " + context.getString(R.string.left);
            } else if(purchasable.isPurchased()) {
                if(purchasable.getDueDate() > 0) {
                    // Time until the due date, using the same day, hour, minute breakdown as an
                    // upcoming program start.
                    result = formatDuration((int)((purchasable.getDueDate() - System.currentTimeMillis()) / 1000));
                }
            } else {
                result = formatRentPriceDuration(purchasable);
            }

        }

        return result;
    }

    /**
     * Private lookup used for VideoDetails-typed arguments; calls whose static type is
     * VideoDetails bind here rather than to the public TvAsset overload. A null data manager or a
     * communication failure both yield null.
     */
    private TvRecording getRecording(VideoDetails details) {
        RecordingsDataManager recordingsDataManager = ItvSession.getInstance().getRecordings();
        if (recordingsDataManager != null) {
            try {
                return recordingsDataManager.get(details);
            } catch (EdgeCommException e) {
                // ignored, no recording is returned
            }
        }
        return null;
    }

    /**
     * Builds a prefix such as the recorded label, then the device name if present, then a colon;
     * when no recording is found the result is empty. Scheduled tasks and finished assets have
     * separate status tables, and any status not matched explicitly reads as failed unless the
     * item is disabled.
     */
    public String getRecordingStatus(VideoDetails details) {
        TvRecording recItem = getRecording(details);
        String recoStatus = "";
        if (recItem != null) {
            if (recItem.isTask()) {
                if (ScheduleStatus.TASK_PENDING == recItem.getStatus()) {
                    recoStatus = context.getString(R.string.scheduled_on);
                } else if (ScheduleStatus.TASK_RECORDING == recItem.getStatus()) {
                    recoStatus = context.getString(R.string.recording_on);
                } else if (ScheduleStatus.TASK_DISABLED == recItem.getStatus()) {
                    recoStatus = context.getString(R.string.disabled);
                } else if(ScheduleStatus.INVALID == recItem.getStatus()) {
                    recoStatus = context.getString(R.string.failed_on);
                } else if(!recItem.isEnabled()) {
                    recoStatus = context.getString(R.string.disabled);
                } else {
                    recoStatus = context.getString(R.string.failed_on);
                }
            } else {
                if (ScheduleStatus.ASSET_WRITABLE == recItem.getStatus()) {
                    recoStatus = context.getString(R.string.recorded_on);
                } else if (ScheduleStatus.ASSET_FULL == recItem.getStatus()) {
                    recoStatus = context.getString(R.string.recorded_on);
                } else if (ScheduleStatus.ASSET_INGESTED == recItem.getStatus()) {
                    recoStatus = context.getString(R.string.recorded_on);
                } else if (ScheduleStatus.ASSET_FAILED == recItem.getStatus()) {
                    recoStatus = context.getString(R.string.failed_on);
                } else if(ScheduleStatus.INVALID == recItem.getStatus()) {
                    recoStatus = context.getString(R.string.failed_on);
                } else if(!recItem.isEnabled()) {
                    recoStatus = context.getString(R.string.disabled);
                } else {
                    recoStatus = context.getString(R.string.failed_on);
                }
            }
            // The device name is appended only when non-empty, so an unnamed device gives just the
            // status text followed by ":".
            String dvrName = recItem.getDeviceName();
            if (dvrName != null && !"".equals(dvrName)) {
                recoStatus += " " + dvrName;
            }
            recoStatus += ":";
        }

        return recoStatus;
    }

    /**
     * Only programs that have already ended and whose expiry time is still in the future get text;
     * everything else returns an empty string.
     */
    public String getExpiration(VideoDetails details) {
        StringBuilder expiration = new StringBuilder("");
        if(details instanceof TvAsset) {
            TvAsset program = (TvAsset)details;
            long current = System.currentTimeMillis();
            long timeToExpire = program.getExpiresDateTime() - current;
            if ( (program.getEndDateTime() < current) && (timeToExpire > 0)) {
                expiration.append(context.getString(R.string.expires_in))
                        .append(" ")
                        .append(formatDuration((int)(timeToExpire / 1000)));
            }
        }
        return expiration.toString();
    }

    /**
     * Restricted items never show cast; an empty or null cast also yields an empty string instead
     * of a bare prefix.
     */
    public String getCast(VideoDetails details) {
        String result = "";

        if (!details.isRestricted()) {
            String cast = details.getCast();
            if (cast != null && !cast.isEmpty()) {
                result = castPrefix + cast;
            }
        }

        return result;
    }

    public String getDirector(VideoDetails details) {
        String result = "";

        if (!details.isRestricted()) {
            String director = details.getDirector();
            if (director != null && !director.isEmpty()) {
                result = directorPrefix + director;
            }
        }

        return result;
    }

    /**
     * For bundles, one separator line leaves a blank line after the description and then each
     * content title follows on its own line, with restricted entries shown by the restricted
     * label.
     */
    public String getDescription(VideoDetails details) {
        String description;
        if (details.isRestricted()) {
            description = "";
        } else {
            String bundleDescription = "";
            if (details instanceof VodBundle) {
                // list the titles of the bundle contents below the description
                List<CommonInfo> contents = ((VodBundle) details).getContents();
                if(contents != null && !contents.isEmpty()) {
                    bundleDescription += System.getProperty("line.separator");
                    for (int i = 0; i < contents.size(); i++) {
                        CommonInfo asset = contents.get(i);
                        String s = asset.isRestricted() ? restricted : asset.getTitle();
                        bundleDescription += System.getProperty("line.separator") + s;
                    }
                }
            }
            description = details.getDescription() + bundleDescription;
        }
        return description;
    }

    /**
     * Uses every field: Integer.MAX_VALUE passes both the DAY and HOUR checks.
     */
    public String formatDuration(int sec) {
        return formatDuration(sec, Integer.MAX_VALUE);
    }

    /**
     * Whole days and hours are removed first only when maxField allows them, so the leftover
     * seconds feed the lower fields. For 93784 seconds with all fields: 1 day, remaining 7384; 2
     * hours, remaining 184; 3 minutes, printed as 1 day, 2 hours. With MINUTE the same input gives
     * 1563 minutes.
     */
    public String formatDuration(int sec, int maxField) {
        StringBuilder value = new StringBuilder();

        int days = 0;
        int hours = 0;
        if( maxField >= DAY ) {
            days = sec / DAY_DURATION;
            sec -= days * DAY_DURATION;
        }
        if (maxField >= HOUR) {
            hours = sec / HR_DURATION;
            sec -= hours * HR_DURATION;
        }
        int minutes = sec / MIN_DURATION;

        // At most two units are shown: days with hours, or hours with minutes, or minutes alone; a
        // zero second count prints 0 minutes. Leftover seconds are truncated, never rounded.
        if( days > 0) {
            value.append(days).append(" ").append(context.getString(R.string.day_short));
            if (hours > 0) {
                value.append(", ").append(hours).append(" ").append(context.getString(R.string.hour_short));
            }
        } else if (hours > 0) {
            value.append(hours).append(" ").append(context.getString(R.string.hour_short));
            if (minutes > 0) {
                value.append(", ").append(minutes).append(" ").append(context.getString(R.string.minute_short));
            }
        } else {
            value.append(minutes).append(" ").append(context.getString(R.string.minute_short));
        }
        return value.toString();
    }

    /**
     * Free items show the free label; otherwise the price is formatted with the session's currency
     * formatter and the currency is placed before or after it as the session specifies. For a rent
     * time of 2 the text is price, " ", the for_ string, " 2 " and the plural days string.
     */
    public String formatRentPriceDuration( Purchasable purchasable) {
        String result = "";
        String separator = " ";
        if(purchasable.isFree()) {
            result = context.getString(R.string.free);
        } else {
            StringBuilder value = new StringBuilder();
            SessionDataManager sessionDataManager = this.sessionDataManager;
            DecimalFormat format = sessionDataManager.getCurrencyFormatter();
            String price = format.format(purchasable.getPrice());
            boolean isCurrencyPrecede = sessionDataManager.isCurrencyPrefixed();
            if(isCurrencyPrecede) {
                value.append(sessionDataManager.getCurrency())
                        .append(price);
            } else {
                value.append(price).append(sessionDataManager.getCurrency());
            }
            value.append(separator)
                    .append(context.getString(R.string.for_))
                    .append(separator);

            int days = purchasable.getRentTime();
            // Only exactly 1 takes the singular day string; 0 and larger counts use the plural.
            if(days == 1) {
                value.append(days)
                        .append(separator)
                        .append(context.getString(R.string.day));
            } else {
                value.append(days)
                        .append(separator)
                        .append(context.getString(R.string.days));
            }

            result = value.toString();
        }
        return result;
    }

    /**
     * Returns null when the session has no playback, when a recording is still only a scheduled
     * task, or when a program has ended without catch-up. Platform denial is checked before
     * technical playability, so it wins when both apply.
     */
    @Nullable
    public String getUnplayableMessage(VideoDetails details) {
        String result = null;
        if(sessionDataManager.hasPlayback()) {
            if(details instanceof TvRecording) {
                TvRecording recItem = getRecording(details);
                if(recItem != null && recItem.isTask()) {
                    // not recorded yet, no need to display anything
                    return null;
                }
            } else if(details instanceof TvAsset) {
                TvAsset schedule = (TvAsset) details;
                long current = System.currentTimeMillis();
                if(schedule.getEndDateTime() < current && !schedule.isCatchupEnabled(current)){
                    // no need to display anything
                    return null;
                }
            }
            if(details instanceof Playable && isPlaybackPlatformDenied((Playable) details)) {
                result = context.getString(R.string.playback_platform_denied);
            } else if(!details.isTechnicallyPlayable()) {
                result = context.getString(R.string.details_unplayable);
            }
        }
        return result;
    }

    /**
     * VOD and recordings show progress only while playing; live programs show it between their
     * start and end.
     */
    public boolean shouldShowProgressBar(VideoDetails details) {
        boolean result = false;

        if((details instanceof VodAsset) || (details instanceof TvRecording)) {
            result = isCurrentlyPlaying(details);
        } else if(details instanceof TvAsset) {
            TvAsset program = (TvAsset)details;
            long currentTime = System.currentTimeMillis();
            result = program.getStartDateTime() < currentTime && program.getEndDateTime() > currentTime;
        }

        return result;
    }

    /**
     * Only non-recording programs are checked, against the current time, for catch-up
     * availability.
     */
    public boolean shouldShowCutvIcon(VideoDetails details) {
        boolean result = false;
        if(details instanceof TvProgram && !(details instanceof TvRecording)) {
            TvProgram program = (TvProgram)details;
            result = program.isCatchupEnabled(System.currentTimeMillis());
        }

        return result;
    }

    /**
     * The same duration unit as getCurrentProgressValue, which reports seconds for every branch.
     */
    public int getMaxProgressValue(VideoDetails details) {
        return details.getDuration() ;
    }

    /**
     * VOD progress is the playback position as given; recording progress is (playbackTime - start)
     * / 1000, so playback 600,000 ms after the start gives 600; live programs use the current time
     * against the start. A null playbackTime gives 0 for VOD and recordings.
     */
    public int getCurrentProgressValue(VideoDetails details, Long playbackTime) {
        int result = 0;

        if((details instanceof VodAsset)) {
            result = playbackTime != null ? playbackTime.intValue() : 0;
        } else if(details instanceof TvRecording) {
            TvRecording recItem = (TvRecording) details;
            result = playbackTime != null ? (int) ((playbackTime - recItem.getStartDateTime()) / 1000) : 0;
        } else if(details instanceof TvAsset) {
            TvAsset program = (TvAsset)details;
            long currentTime = System.currentTimeMillis();
            result = (int)((currentTime - program.getStartDateTime()) / 1000);
        }

        return result;
    }

    /**
     * Relies on the equals implementation of the details object; null details never count as
     * playing.
     */
    private boolean isCurrentlyPlaying(VideoDetails details) {
        return details != null && details.equals(mCurrentlyPlaying);
    }

    /**
     * The context must be a MinervaActivity, since it is cast to read the companion screen type.
     * Local screens defer to the item's technical playability, companion screens always accept,
     * and unavailable or other types refuse.
     */
    private boolean isTargetScreenCapableOfPlaying(CommonInfo obj) {
        boolean result = false;

        CompanionScreenType screenType = ((MinervaActivity)context).getCompanionScreenType();

        switch(screenType) {
            case LOCAL :
                result = obj.isTechnicallyPlayable();
                break;
            case COMPANION :
                result = true;
                break;
            case UNAVAILABLE :
                // fall through
            default :
                result = false;
        }

        return result;
    }

    /**
     * Of all recorded assets for the program, the one with the longest duration wins; with
     * durations 30, 60 and 60 the first 60 is kept because only a strictly longer one replaces it.
     * No data manager, an empty list or a communication failure gives null.
     */
    public TvRecording getRecording(TvAsset tvAsset) {
        TvRecording result = null;
        RecordingsDataManager recordingsDataManager = ItvSession.getInstance().getRecordings();
        if (recordingsDataManager != null) {
            try {
                final List<RecAsset> recordedAssets = recordingsDataManager.getRecordedAssets(tvAsset, null);
                int recordedAssetsSize = recordedAssets.size();
                if(recordedAssetsSize > 0) {
                    RecAsset recAsset = recordedAssets.get(0);
                    int duration = recAsset.getDuration();
                    result = recordingsDataManager.get(recAsset);
                    for(int idx = 1; idx < recordedAssetsSize; idx++) {
                        recAsset = recordedAssets.get(idx);
                        if(recAsset.getDuration() > duration) {
                            duration = recAsset.getDuration();
                            result = recordingsDataManager.get(recAsset);
                        }
                    }
                }
            } catch (EdgeCommException e) {
                result = null;
            }
        }
        return result;
    }

    /**
     * A null device makes isPlaybackPlatformDenied return true and
     * isCompanionDeviceCapableOfPlaying return false.
     */
    public void setCompanionDevice(ItvScreenDevice renderingDevice) {
        this.renderingDevice = renderingDevice;
    }

    /**
     * The themed context passed in is used instead of the stored context; the cancel button has no
     * listener and just closes the dialog.
     */
    public void createBuyPromptDialog(DialogInterface.OnClickListener listener, Context contextThemeWrapper) {
        AlertDialog dialog = new AlertDialog.Builder(contextThemeWrapper)
                .setMessage(R.string.purchase_prompt_message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, null)
                .setTitle("")
                .create();
        dialog.show();
    }

    /**
     * The checks run in order and the first match decides the result. STB devices are handled
     * before the session playback check, so an STB answer does not depend on hasPlayback; below
     * the SERVER_60 API level an STB may play anything except TvProgram items.
     */
    public boolean isCompanionDeviceCapableOfPlaying(Playable obj, boolean isCastConnected) {
        boolean result = false;
        if(renderingDevice == null) {
            result = false;
        } else if(isPlaybackPlatformDenied(obj)) {
            result = false;
        } else if(renderingDevice.getType() == ItvScreenType.STB){
            final boolean mxServer = ItvEdgeManager.getApiLevel() >= ItvEdgeManager.SERVER_60;
            if (!mxServer) {
                result = !(obj instanceof TvProgram);
            } else {
                result = true;
            }
        } else if(!sessionDataManager.hasPlayback()) {
            result = false;
        } else if(isCastConnected) {
            PlayableResource playable = PlayableImpl.getCastPlayableResource(obj);
            result = playable == null ? false : true;
        } else if (obj instanceof TvProgram && ((TvProgram) obj).isCurrentlyRunning()) {
            PlayableResource tvFilePlayable = obj.getDefaultPlayableResource();
            result = tvFilePlayable != null && tvFilePlayable.hasPlaybackUrl();
        } else {
            result = obj.isTechnicallyPlayable();
        }

        return result;
    }

    /**
     * Denied when there is no rendering device or no object; otherwise the device's screen type is
     * mapped to a denied-platform value and the object is asked about it.
     */
    public boolean isPlaybackPlatformDenied(Playable obj) {
        return renderingDevice == null ? true : obj == null ? true
                : obj.isPlaybackDenied(PlayableUnit.DeniedPlatform.getByScreenType(renderingDevice.getType()));
    }

    /**
     * Each call builds a separate Formatter with its own date formatter and Date instance,
     * independent of the one this provider uses.
     */
    public Formatter getNewFormatter(Context appContext) {
        return new Formatter(appContext);
    }

    /**
     * Wraps one SimpleDateFormat and one Date that every format call reuses, and precomputes
     * patterns composed from the locale's short time pattern and the UIUtils date patterns.
     */
    public class Formatter {
        private final Context mContext;
        private final SimpleDateFormat mDateFormatter;
        private final String dateYearPattern;
        public final String datePattern;
        private final String timePattern;
        private final String dateTimePattern;
        public final String dateYearTimePattern;
        public final String dayOfWeekDateTimePattern;
        public final String dayOfWeekDatePattern;
        private final Date mDateInstance;

        private Formatter(Context context) {
            this.mContext       = context;
            mDateFormatter      = UIUtils.createOtherYearDateFormat();
            dateYearPattern = UIUtils.getOtherYearDatePattern();
            datePattern     = UIUtils.getCurrentYearDatePattern();
            // The locale's short time format is cast to SimpleDateFormat to read its pattern
            // string, which is then combined with the date patterns.
            timePattern    = ((SimpleDateFormat)DateFormat.getTimeInstance(DateFormat.SHORT)).toPattern();
            dateTimePattern = datePattern + ", " + timePattern;
            dateYearTimePattern = dateYearPattern + ", " + timePattern;
            // The "EEE" and "E" prefixes are SimpleDateFormat day-of-week letters placed before
            // the date patterns.
            dayOfWeekDateTimePattern     = "EEE " + dateTimePattern;
            dayOfWeekDatePattern     = "E " + datePattern;
            ItvLog.d(TAG, dateTimePattern);
            mDateInstance = new Date();
        }

        /**
         * Both overloads delegate to formatStartTime; the one-argument form uses the date-and-time
         * pattern without the year.
         */
        public String formatStartDateTime(long startTime, String dateTimePattern) {
            return formatStartTime(startTime, dateTimePattern);
        }

        public String formatStartDateTime(long startTime) {
            return formatStartTime(startTime, dateTimePattern);
        }

        /**
         * The pattern is applied again on every call because the formatter and Date are shared, so
         * no earlier pattern carries over; calls from different threads would act on the same
         * objects.
         */
        public String formatStartTime(long startTime, String pattern) {
            mDateFormatter.applyPattern(pattern);
            mDateInstance.setTime(startTime);
            return mDateFormatter.format(mDateInstance);
        }
    }

    /**
     * Affects later calls to getTimingString, getTimingValue and shouldShowProgressBar; pass null
     * when nothing is playing.
     */
    public void setCurrentlyPlaying(CommonInfo currentlyPlaying) {
        this.mCurrentlyPlaying = currentlyPlaying;

    }
}
