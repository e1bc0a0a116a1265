/*
 * Draws a scrollable TV program guide on a Canvas: a header row of time-slot labels, a left column
 * of channel entries, and one row of time-positioned program cells per channel. Scroll state is
 * two pixel offsets, currentX from the first time slot and currentY from the first channel. Touch
 * gestures, flings and navigation calls all drive a Scroller, and a ValueAnimator copies its
 * position into those offsets on every frame. When scrolling stops, the listener receives the
 * visible rectangle in channel-index and second units plus an EpgHandler; program pages and logos
 * posted to that handler are stored and redrawn. A lineup and setMaxSlots must be set before the
 * first layout or draw, because those paths read mChannels and timeLables without null checks.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.vallenex.android.ItvList;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.utils.ItvLog;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

/**
 * Grid coordinates exclude the channel column and the header. x grows from startMillis at
 * mSecondWidth pixels per second, and y grows by mChannelHeight per lineup index.
 */
public class EpgView extends FrameLayout {
  private static final String TAG = EpgView.class.getSimpleName();

  /**
   * Divisor applied to fling velocity, so a value of 2 halves the fling distance.
   */
  private static int FLING_SCALE = 2;

  /**
   * Orientation value that puts the number, logo and marker side by side in one channel row. Any
   * other value stacks the logo below the number.
   */
  private static final int HORIZONTAL = 1;
  private DateFormat localizedFormat;
  private boolean mCatchupTvEnabled;
  private EpgHandler mHandler;
  private GestureDetector mDetector;
  /**
   * Scratch reference reassigned for each visible row during onDraw.
   */
  private ItvList<TvProgram> currentChannelData;
  private Scroller mScroller;

  /**
   * Width of the left channel column; every grid x is offset by this amount.
   */
  private float mChannelWidth;
  private float mChannelHeight;
  float mTitleLeftPadding;
  private float mChannelPadding;
  private float mThumbnailPadding;
  private float mTimeslotPadding;
  private float mTimeslotHeight;
  /**
   * Minutes covered by one slot. mTimeslotCount is how many slots fit in the visible grid width.
   */
  private int mTimeslotMin;
  private int mTimeslotCount;
  private float mTextSize;
  private float mProgramDelimiterWidth;
  private float mThumbnailWidth;
  private float mThumbnailHeight;
  private float mChannelMarkerSize;
  private float mThumbnailMargin;
  /**
   * In horizontal layout this is the space left for the channel number after the logo, the marker
   * and two margins. It is also the x of the divider line drawn there.
   */
  private float mChannelNumberWidth;

  private int gridColor;
  private int timelineColor;
  private int timelineMarkerColor;
  /**
   * Pixel x of the slot just after the reverse slots; set once in the pre-draw hook.
   */
  private int nowTimeSlotStartX;

  // Event time labels in header
  private String[] timeLables;
  /**
   * Total slots the grid spans. mReverseSlotCount of them lie before the slot that contains now.
   */
  private int mSlotCount;
  private int mReverseSlotCount;
  private TvChannel[] mChannels;
  /**
   * Parallel to mChannels and allocated as zeros; setChannelThumbnail matches a message's what
   * value against these entries.
   */
  private int[] channelHashes;
  private ChannelNumbers mChannelIntNumbers;
  /**
   * Logo per lineup index; the drawing code uses it only when the matching received flag is set.
   */
  private ChannelLogo[] channelThumbnails;
  private boolean[] channelThumbnailReceived;
  private Bitmap mChannelCutvMarker;
  private Bitmap mChannelNdvrMarker;
  private Bitmap mChannelEmptyMarker;
  /**
   * Epoch millis at grid x 0; every time-to-pixel conversion subtracts it.
   */
  private long startMillis;
  private long nowMillis;
  private int nowX; // X value for current time
  /**
   * Horizontal scroll in pixels from startMillis; assigned only through setCurrentX, which clamps
   * it.
   */
  private int currentX;
  private int currentY;

  private int width = 0;

  private Paint mPaint;
  private Paint mChannelSelectorPaint;
  private Paint mNowTimelinePaint;
  private Paint mNowTimelineMarkerPaint;
  private Paint mBackgroundPaint;
  private Paint mBitmapPaint;
  private TextPaint mTextPaint;
  private int textColor;
  private int catchupScheduleTextColor;
  private int secondLineTextColor;
  private int runningScheduleTextColor;
  private int unrecordedScheduleTextColor;
  /**
   * Percentages passed to lightenColor: positive values move toward white, negative toward black.
   */
  private final int RESTART_TINT = 10;
  private final int CATCHUP_TINT = 20;
  private final int UNRECORDED_TINT = -50;
  private int restartScheduleTextColor;
  private int restartTvBackgroundColor;
  private int catchupTvBackgroundColor;
  private int unrecordedTvBackgroundColor;
  private int progressColor;
  private int selectedTextColor;
  private int timeSlotNowBackgroundColor;
  private int selectedBackgroundColor;
  private int progressBackgroundColor;

  /**
   * Pixels per slot and pixels per second. Example: a 1080 px view, 150 px channel column and 4
   * slots give 232.5 px per slot, and with 30-minute slots 232.5 / 1800 ≈ 0.129 px per second.
   */
  private double mTimeslotWidth;
  private double mSecondWidth;
  /**
   * Index into timeLables of the slot containing now, recorded by setBeginTime.
   */
  private int mNowTimeslotIndex;
  private boolean mRemoteSchedulingEnabled;
  private boolean mRestartTvEnabled;
  private int mChannelOrientation;

  /**
   * Cleared at the start of onDraw and set by the postInvalidate override, so repeated posts
   * between two frames schedule only one redraw.
   */
  private boolean invalidateScheduled = false;
  private int backgroundColor;
  private int defaultChannelNumberBackground;

  // View size
  private int mMaxX;
  /**
   * mMaxX is the full grid width in pixels (slot count × slot width). mMaxY is the full height of
   * all rows, or -1 when every row fits and vertical scrolling is off.
   */
  private int mMaxY;

  /**
   * Accepted page together with its container rectangle; mData is that page and is what onDraw
   * reads.
   */
  private EpgData mEpgData;
  private EpgPage mData;
  private EpgListener mListener;
  /**
   * Channel highlighted as playing, matched against lineup entries with equals.
   */
  private CommonInfo mCurrentChannel;
  private float playingChannelMarkerWidth;
  private float timelineMarkerWidth;
  private int playingChannelColor;
  /**
   * Set by setCurrentPlayable from the playable's type: a live channel or a catch-up schedule.
   */
  private boolean mPlayingLiveChannel;
  private boolean mPlayingCUTV;
  private CommonInfo mCurrentPlayable;
  /**
   * Selects the boxed channel-number badge in the stacked layout.
   */
  private boolean isNewServer;
  
  // Marker icons
  private Bitmap mRecordMarker;
  private Bitmap mRecordMarkerDisabled;
  private Bitmap mRecordCurrentMarker;
  private Bitmap mRecordFailedMarker;
  private Bitmap mSeriesRecordMarker;
  private Bitmap mSeriesRecordMarkerDisabled;
  private Bitmap mRecordWarningMarker;
  private Bitmap mRecordAssetMarker;
  private Bitmap mNowMarkerIcon;
  private Bitmap mChannelFilterAllIcon;
  private Bitmap mChannelFilterCutvIcon;
  private Bitmap mChannelFilterHlsIcon;
  /**
   * The filter icon is drawn, and taps on the header corner are handled, only when more than one
   * filter exists.
   */
  private int channelFiltersCount = 1;
  private Bitmap mChannelFilterIcon;
  /**
   * Returns the branded bitmap, or decodes the bundled fallback resource when branding supplies
   * none.
   */
  private Bitmap brandIcon(Bitmap branded, int defaultResource) {
    return (branded == null) ? BitmapFactory.decodeResource(getResources(), defaultResource) : branded;
  }

  private EpgDataManager.ChannelFilter mCurrentFilter;
  /**
   * Pixel x of the catch-up playback position, or -1 when there is none.
   */
  private int mCurrentPlaybackX;
  /**
   * Runs from 0 to 1 for the Scroller's duration. Its values are ignored; each update pulls the
   * Scroller position in tickScrollAnimation.
   */
  private ValueAnimator mScrollAnimator;
  /**
   * One-shot action run after the next animation ends, then cleared.
   */
  private Runnable onAnimationEndRunnable;
  private int tempCurrentY;

  /**
   * Centers a logo inside the thumbnail box. For example, a 75 px box and a 60 px bitmap give
   * paddingX 7.5; a bitmap larger than the box gets negative padding and overflows evenly on both
   * sides.
   */
  private class ChannelLogo {
    Bitmap logo;
    float paddingX = 0;
    float paddingY = 0;

    ChannelLogo(Bitmap bmp) {
      logo = bmp;
      if(bmp != null) {
        paddingX = (mThumbnailWidth - bmp.getWidth()) / 2;
        paddingY = (mThumbnailHeight - bmp.getHeight()) / 2;
      }
    }
  }

  /**
   * Pairs a page with a Rect whose left and right are channel indices and whose top and bottom are
   * seconds. setEpgData keeps a page only when this rectangle equals the visible or target
   * rectangle.
   */
  public static class EpgData {
    private EpgPage mData;
    private Rect mDataContainer;

    /**
     * Builds the container from the page: epoch seconds from its start and end times, and channels
     * from its start index to one past its last.
     */
    public EpgData(EpgPage data) {
      mData = data;
      mDataContainer = new Rect();

      int startChannel = data.getStartChannel();
      int startingSecond = (int) (data.getStartDateTime() / 1000);
      int endingSecond = (int) (data.getEndDateTime() / 1000);
      // rect is described as an array {left, top, right, bottom}
      mDataContainer.left = startChannel;
      mDataContainer.right = data.size() + startChannel;
      mDataContainer.top = startingSecond;
      mDataContainer.bottom = endingSecond;
    }

    /**
     * Uses the caller's rectangle as is, so it can be built from the rectangle passed to
     * onScrollStopped.
     */
    public EpgData(Rect dataContainer, EpgPage data) {
      mDataContainer = dataContainer;
      mData = data;
    }

    public Rect getContainer() {
      return mDataContainer;
    }

    public EpgPage getData() {
      return mData;
    }

    /**
     * Grows the container to the union of both rectangles, then builds a new page over the union's
     * channels. A channel present in both pages gets a copy of this page's list with the other
     * list accumulated in start order; a channel present in one page keeps that list; a channel in
     * neither gets null. Example: channels 5..8 merged with 3..6 gives left 3 and right 8, so i
     * runs from 3 to 7. Returns this.
     */
    private synchronized EpgData mergeWith(EpgData data) {
      if (data != null) {
        EpgPage page = data.getData();
        Rect mergingRect = data.getContainer();
        mDataContainer.left = Math.min(mDataContainer.left, mergingRect.left);
        mDataContainer.top = Math.min(mDataContainer.top, mergingRect.top);
        mDataContainer.right = Math.max(mDataContainer.right, mergingRect.right);
        mDataContainer.bottom = Math.max(mDataContainer.bottom, mergingRect.bottom);

        int startingChannel = mDataContainer.left;
        int span = mDataContainer.width();
        // The merged page starts at the union's earliest second, converted back to millis.
        EpgPage newPage = new EpgPage(startingChannel, span, mDataContainer.top * 1000l);
        for (int i = startingChannel; i < startingChannel + span; i++) {
          ItvList<TvProgram> current = mData.getChannelWithIndex(i);
          ItvList<TvProgram> merging = page.getChannelWithIndex(i);
          ItvList<TvProgram> result = null;
          if (current != null && merging != null) {
            result = new ItvList<TvProgram>(current);
            result.accumulate(merging, comparator);
          } else if (current != null) {
            result = current;
          } else if (merging != null) {
            result = merging;
          }
          newPage.set(i - startingChannel, result);
        }
        mData = newPage;
      }
      return this;
    }

    /**
     * Orders programs by ascending start time. Equal starts compare as -1 in both directions, so
     * their relative order is left to accumulate.
     */
    private static Comparator<TvProgram> comparator = new Comparator<TvProgram>() {
      @Override
      public int compare(TvProgram lhs, TvProgram rhs) {
        return lhs.getStartDateTime() > rhs.getStartDateTime() ? 1 : -1;
      }
    };
  }

  /**
   * Callbacks out of the view. Scroll updates pass the first visible channel index and a time;
   * onScrollStopped passes a lineup copy and the handler through which results are posted back.
   */
  public interface EpgListener {
    public void onScrollStopped(Rect visibleRect, TvChannel[] visibleChannels, EpgHandler handler);

    public void onScroll(int currentChannelIdx, long currentProgramStart);

    public void onChannelLineupChanged(final TvChannel[] newLineup);

    public void onClick(CommonInfo channel);

    public void onLongClick(CommonInfo obj, int x, int y);

    void needChannelThumbnail(TvChannel c, int w, int h, Message msg);

    public void onFilterClick(EpgView epgView, EpgDataManager.ChannelFilter currentFilter);
  }

  /**
   * Routes posted results: an EpgData object goes to setEpgData, a Bitmap goes to
   * setChannelThumbnail with msg.what as the channel hash, and any other object is dropped. It
   * uses the looper of the thread that created the view.
   */
  public static class EpgHandler extends Handler {
    private EpgView mEpgView;

    private EpgHandler(EpgView view) {
      mEpgView = view;
    }

    @Override
    public void handleMessage(Message msg) {
      if (msg.obj != null) {
        if (msg.obj instanceof EpgData) {
          mEpgView.setEpgData((EpgData) msg.obj);
        } else if (msg.obj instanceof Bitmap) {
          mEpgView.setChannelThumbnail(msg.what, (Bitmap) msg.obj);
        }
      }
    }

    /**
     * Lets holders of the handler compare their request with the current visible rectangle.
     */
    public Rect getVisibleRect() {
      return mEpgView.getVisibleRect();
    }
  }

  /**
   * Maps each channel's integer number to its lineup index; SparseIntArray keeps the keys sorted.
   */
  private static class ChannelNumbers extends SparseIntArray {
    private final int length;

    private ChannelNumbers(TvChannel[] channels) {
      super(channels.length);
      length = channels.length;
      for (int i = 0; i < length; i++) {
        put(channels[i].getChannelIntNumber(), i);
      }
    }

    /**
     * Returns the lineup index of the first key greater than number, or of the last key when none
     * is greater. With keys 1, 5 and 9, number 4 yields 5's index, number 5 yields 9's, and number
     * 20 yields 9's. An empty lineup yields 0.
     */
    private int getIndexOf(int number) {
      if (length != 0) {
        int index = length - 1;
        for (int i = 0; i < length; i++) {
          if (keyAt(i) > number) {
            index = i;
            break;
          }
        }
        return valueAt(index);
      } else {
        return 0;
      }
    }

    private int getMaxNumber() {
      return length == 0 ? 0 : keyAt(length - 1);
    }
  }

  /**
   * Only the attribute-set constructor reads styled dimensions and the server level. The other
   * constructors initialize with those fields at their Java defaults.
   */
  public EpgView(Context context) {
    super(context);
    initializeEpgView(context);
  }

  public EpgView(Context context, AttributeSet attrs) {
    super(context, attrs);

    isNewServer = ItvEdgeManager.getApiLevel() >= ItvEdgeManager.SERVER_60;

    // Attribute indices within R.styleable.EpgView
    TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EpgView, 0, 0);
    // Attributes are read by position within R.styleable.EpgView. The fallbacks are raw pixel
    // values, not dp.
    try {
      mChannelWidth = a.getDimension(2, 150);
      mChannelHeight = a.getDimension(1, 48);
      mTimeslotHeight = a.getDimension(3, 48);
      mTimeslotMin = a.getInt(4, 30);
      mTimeslotCount = a.getInt(5, 4);
      mTextSize = a.getDimension(0, 18);
      mProgramDelimiterWidth = a.getDimension(6, 4);
      // The thumbnail and marker defaults derive from the channel box, cast to int before use.
      mThumbnailWidth = a.getDimension(7, (int) mChannelWidth / 2);
      mThumbnailHeight = a.getDimension(8, (int) mChannelHeight / 2);
      mChannelMarkerSize = a.getDimension(9, (int) mChannelHeight / 3);
      mChannelOrientation = a.getInt(10, HORIZONTAL);
      mThumbnailMargin = a.getDimension(11, 10);
    } finally {
      a.recycle();
    }

    // correct epg widget measurements wrt font Scale
    float fontScale = getResources().getConfiguration().fontScale;
    // Widens the channel column by the extra width the number area needs at the current font
    // scale. Example: 150 - 75 - 16 - 25 = 34 px; at scale 1.3 that becomes 44.2 px, so the width
    // grows by 10.2 px to 160.2.
    if (mChannelOrientation == HORIZONTAL) {
      float normalFontChannelNumberWidth = mChannelWidth - mThumbnailWidth - mChannelMarkerSize - 25;
      float scaledFontChannelNumberWidth = normalFontChannelNumberWidth * fontScale;
      float diff = scaledFontChannelNumberWidth - normalFontChannelNumberWidth;
      mChannelWidth += diff;
    }

    // initial mChannelNumberWidth references
    if (mChannelOrientation == HORIZONTAL) {
      // Must run after the widening above, so the number area gets the added width.
      mChannelNumberWidth = mChannelWidth - mThumbnailWidth - mChannelMarkerSize - 2 * mThumbnailMargin;
    } else {
      mChannelNumberWidth = mChannelWidth;
    }

    initializeEpgView(context);
  }

  public EpgView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initializeEpgView(context);
  }

  /**
   * Reads the session singleton for features and branding, then builds colors, icons, paints, the
   * Scroller, the animator, the gesture detector and a one-time pre-draw hook. Branding colors are
   * read before lightenColor and the paints use them.
   */
  public void initializeEpgView(Context context) {
    ItvSession itvSession = ItvSession.getInstance();
    SessionDataManager sessionDataManager = itvSession.getSessionData();
    RecordingsDataManager recordingsDataManager = itvSession.getRecordings();
    BrandingDataManager branding = itvSession.getBranding();

    mCatchupTvEnabled = sessionDataManager.hasCatchupTV();
    channelFiltersCount = itvSession.getEpg().getChannelFiltersCount();

    // branding
    backgroundColor = branding.getEpgBackground();
    setBackgroundColor(backgroundColor);
    selectedBackgroundColor = branding.getEpgSelectedBackground();
    timeSlotNowBackgroundColor = branding.getEpgTimeSlotNowBackground();
    selectedTextColor = branding.getEpgSelectedTextColor();
    progressBackgroundColor = branding.getEpgProgressBackground();
    progressColor = branding.getEpgProgressBar();
    textColor = branding.getEpgTextColor();
    secondLineTextColor = branding.getEpgSecondLineTextColor();
    runningScheduleTextColor = branding.getEpgRunningScheduleTextColor();
    gridColor = branding.getEpgGridColor();
    unrecordedScheduleTextColor = branding.getUnplayableTextColor();
    timelineColor = branding.getTimelineColor();
    timelineMarkerColor = branding.getTimelineMarkerColor();
    playingChannelColor = branding.getChannelSelectorColor();
    defaultChannelNumberBackground = branding.getEpgChannelNumberBackground();

    boolean enableHlsFilter = context.getResources().getBoolean(R.bool.hls_filter_enabled);
    // The fallback resources for the All and catch-up icons swap depending on the HLS flag.
    mChannelFilterAllIcon = brandIcon(branding.getEpgFilterAllIcon(), enableHlsFilter ? R.drawable.filter_all : R.drawable.filter_cutv);
    if (mCatchupTvEnabled) {
      mChannelFilterCutvIcon = brandIcon(branding.getEpgFilterCutvIcon(), enableHlsFilter ? R.drawable.filter_cutv : R.drawable.filter_all);
    }
    // The catch-up icon stays null when catch-up is off; getFilterIcon then maps the catch-up
    // filter to this HLS icon instead.
    mChannelFilterHlsIcon = brandIcon(branding.getEpgFilterHlsIcon(), R.drawable.channels_on_device);
    mChannelCutvMarker = brandIcon(branding.getEpgMarkerCutvIcon(), R.drawable.channel_marker_catch_up);
    mChannelNdvrMarker = brandIcon(branding.getEpgMarkerNdvrIcon(), R.drawable.channel_marker_record);
    // The empty marker comes only from resources and has no branded variant.
    mChannelEmptyMarker = BitmapFactory.decodeResource(getResources(), R.drawable.channel_marker_empty);

    // Example with RESTART_TINT 10 and a red channel of 100: 100 + 10 × 155 / 100 = 115.
    // UNRECORDED_TINT -50 takes the same channel to 50.
    restartTvBackgroundColor = lightenColor(backgroundColor, RESTART_TINT);
    catchupTvBackgroundColor = lightenColor(backgroundColor, CATCHUP_TINT);
    unrecordedTvBackgroundColor = lightenColor(backgroundColor, UNRECORDED_TINT);

    // Restart and catch-up cells keep the normal text color; only their backgrounds differ.
    restartScheduleTextColor = textColor;
    catchupScheduleTextColor = textColor;

    playingChannelMarkerWidth = getResources().getDimension(R.dimen.epg_markers_width);
    timelineMarkerWidth = getResources().getDimension(R.dimen.epg_markers_width);
    mTitleLeftPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());

    mRecordMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.rec_marker, null);
    mSeriesRecordMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.rec_ser_marker, null);
    mRecordMarkerDisabled = BitmapFactory.decodeResource(context.getResources(), R.drawable.rec_marker_disabled, null);
    mSeriesRecordMarkerDisabled = BitmapFactory.decodeResource(context.getResources(), R.drawable.rec_ser_marker_disabled, null);
    mRecordWarningMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.rec_warning_marker, null);
    mRecordAssetMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.rec_asset_marker, null);
    mRecordCurrentMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.rec_current_marker, null);
    mRecordFailedMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.rec_failed_marker, null);
    mNowMarkerIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.epg_now_marker, null);

    // The handler captures this view, and results posted to it land on the creating thread.
    mHandler = new EpgHandler(this);
    mPaint = new Paint();
    mPaint.setColor(gridColor);

    mNowTimelinePaint = new Paint();
    mNowTimelinePaint.setColor(timelineColor);
    mNowTimelinePaint.setStrokeWidth(timelineMarkerWidth);

    mNowTimelineMarkerPaint = new Paint();
    mNowTimelineMarkerPaint.setColor(timelineMarkerColor);
    mNowTimelineMarkerPaint.setStrokeWidth(1.0f);

    mChannelSelectorPaint = new Paint();
    mChannelSelectorPaint.setColor(playingChannelColor);
    mChannelSelectorPaint.setStrokeWidth(playingChannelMarkerWidth);

    mRestartTvEnabled = sessionDataManager.hasRestartTv();
    mRemoteSchedulingEnabled = false;
    // Recording markers in channel rows depend on a recordings manager that reports NDVR.
    mRemoteSchedulingEnabled = recordingsDataManager != null && recordingsDataManager.hasNDVR();

    mTextPaint = new TextPaint();
    mTextPaint.setColor(textColor);
    mTextPaint.setSubpixelText(true);

    mBackgroundPaint = new Paint();
    mBackgroundPaint.setColor(selectedBackgroundColor);

    mBitmapPaint = new Paint();
    mBitmapPaint.setColor(backgroundColor);

    mTextPaint.setTextSize(mTextSize);
    // The last argument turns flywheel off, so a new fling does not add the velocity of one still
    // running.
    mScroller = new Scroller(context, new DecelerateInterpolator(), false);

    mScrollAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
    mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator valueAnimator) {
        tickScrollAnimation();
      }
    });
    mScrollAnimator.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // Animator.cancel also ends the animator, so this also runs after tickScrollAnimation
        // cancels it. If the offset has not reached the Scroller's final x, it jumps there and
        // reports a scroll.
        if (currentX != mScroller.getFinalX()) {
          setCurrentX(mScroller.getFinalX());
          if (mListener != null) {
            Rect visibleRect = getVisibleRect();
            // The reported time is the visible rectangle's top, in seconds after startMillis,
            // added to the first slot start computed from the current clock.
            mListener.onScroll(visibleRect.left, TimeUnit.SECONDS.toMillis(visibleRect.top) + getFirstTimeslotStartTime());
          }
        }
        // Reports the resting rectangle with a lineup copy so the listener can load data, then
        // runs any pending one-shot action.
        if (mListener != null) {
          mListener.onScrollStopped(getVisibleRect(), mChannels.clone(), mHandler);
        }
        if (onAnimationEndRunnable != null) {
          onAnimationEndRunnable.run();
          onAnimationEndRunnable = null;
        }
      }

      @Override
      public void onAnimationCancel(Animator animation) {
      }
    });
    mDetector = new GestureDetector(context, mGestureListener);
    mDetector.setIsLongpressEnabled(true);

    nowMillis = System.currentTimeMillis();

    localizedFormat = android.text.format.DateFormat.getTimeFormat(context);

    // Hardware layer up to API 23, no layer on newer versions
    if(Build.VERSION.SDK_INT > 23) {
      // API levels above 23 draw without an offscreen layer; 23 and below use a hardware layer.
      setLayerType(View.LAYER_TYPE_NONE, null);
    } else {
      setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    // Removes itself first, so it runs once, just before the first frame, when getWidth is known.
    getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override
      public boolean onPreDraw() {
        getViewTreeObserver().removeOnPreDrawListener(this);
        calculateParams();
        // Example: 2 reverse slots in a 1080 px view with a 150 px column and 4 slots gives 2 ×
        // 930 / 4 = 465 px.
        nowTimeSlotStartX = (int) ((mReverseSlotCount * (getWidth() - mChannelWidth)) / mTimeslotCount);
        if (currentX < 0) {
            setCurrentX(nowTimeSlotStartX);
        }
        if (currentY == -1) {
          setCurrentY(0);
        }

        if (mListener != null) {
          mListener.onScrollStopped(getVisibleRect(), mChannels.clone(), mHandler);
        }
        return true;
      }
    });

    // Without playback, elapsed programs use the normal background and text colors instead of the
    // dimmed ones.
    if (!sessionDataManager.hasPlayback()) {
      unrecordedTvBackgroundColor = backgroundColor;
      unrecordedScheduleTextColor = textColor;
    }
  }

  /**
   * Runs on every animator frame. It advances the Scroller, clamps x to 0..mMaxX minus the visible
   * grid width and y to 0..the bottom limit, reports the scroll, and redraws. Once the Scroller is
   * done, it snaps x to the final value and cancels the animator, which leads to onAnimationEnd.
   */
  private void tickScrollAnimation() {
    int oldCurrentX = currentX;
    int oldCurrentY = currentY;
    if (mScroller.computeScrollOffset()) {

      int scrollX = mScroller.getCurrX();
      // Example: mMaxX 3720 with a 930 px visible grid allows scrollX up to 2790; larger values
      // pin to 2790.
      if (scrollX >= 0 && getWidth() + scrollX - mChannelWidth <= mMaxX) {
        setCurrentX(scrollX);
      } else if (scrollX < 0) {
        setCurrentX(0);
      } else {
        setCurrentX((int) (mMaxX - getWidth() + mChannelWidth));
      }
      // The visible rows height is view height minus header. Positions past mMaxY minus that
      // height pin to the last full page.
      if (mScroller.getCurrY() >= 0 && mScroller.getCurrY() + getHeight() - mTimeslotHeight <= mMaxY) {
        setCurrentY(mScroller.getCurrY());
      } else if (mScroller.getCurrY() < 0) {
        setCurrentY(0);
      } else {
        setCurrentY((int) (mMaxY - getHeight() + mTimeslotHeight));
      }

      // A fling that reaches the origin from elsewhere, or reaches x 0 with y equal to mMaxY,
      // stops immediately instead of pressing against the edge.
      if ((oldCurrentX != 0 || oldCurrentY != 0) && currentX == 0 && currentY == 0) {

        mScroller.forceFinished(true);
      }
      if ((oldCurrentX != 0 || oldCurrentY != mMaxY) && currentX == 0 && currentY == mMaxY) {

        mScroller.forceFinished(true);
      }

      // The first visible channel is currentY divided by the truncated row height.
      if (mListener != null) {
        mListener.onScroll(currentY / (int) mChannelHeight, getCurrentTime());
      }
    }

    // isScrollerFinished advances the Scroller again before testing it.
    if (isScrollerFinished()) {

      setCurrentX(mScroller.getFinalX());
      mScrollAnimator.cancel();
    }
    invalidate();
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // Parameters are computed here only on the first layout, when width is still 0. onSizeChanged
    // handles later size changes.
    if (width == 0) {
      calculateParams();
    }

    if (mListener != null) {
      mListener.onScrollStopped(getVisibleRect(), mChannels.clone(), mHandler);
    }
  }

  /**
   * Derives all pixel scales from the view width. Everything that converts between time and pixels
   * depends on these values, so it reruns on size or lineup changes.
   */
  private void calculateParams() {
    width = getWidth();
    if (width > 0) {
      double oldSecondWidth = mSecondWidth;
      mTimeslotWidth = (width - mChannelWidth) / mTimeslotCount;
      mSecondWidth = mTimeslotWidth / (mTimeslotMin * 60f);
      nowMillis = System.currentTimeMillis();
      // nowX is the pixel distance of the current clock from startMillis.
      nowX = (int) ((nowMillis - startMillis) / 1000f * mSecondWidth);

      // Save scroll coordinates if we have already scrolled X somewhere
      double ratio = mSecondWidth / oldSecondWidth;
      // Scales currentX by the new-to-old pixels-per-second ratio so the same time stays at the
      // left edge. Example: slot width 232.5 → 300 gives ratio ≈1.29, moving 465 to 600, still two
      // slots. On the first call the old width is 0, and 0 × Infinity is NaN, which casts to 0.
      // The clamp here uses the previous mMaxX because mMaxX is recomputed on the next line.
      setCurrentX((int) (currentX * ratio));
      mMaxX = (int) (mSlotCount * mTimeslotWidth);
      // Example: 10 rows of 48 px (480) fit in a 600 px view with a 48 px header (552), so mMaxY
      // is -1.
      if (mChannels.length * mChannelHeight > getHeight() - mTimeslotHeight) {
        mMaxY = (int) (mChannels.length * mChannelHeight);
      } else {
        mMaxY = -1;
      }
      // Vertical offsets that center text of mTextSize in the header and in a channel row.
      mTimeslotPadding = (mTimeslotHeight - mTextSize) / 2;
      mChannelPadding = (mChannelHeight - mTextSize) / 2;
      // Horizontal layout centers the logo vertically in the row; stacked layout centers it
      // horizontally in the column minus the marker.
      if (mChannelOrientation == HORIZONTAL) {
        mThumbnailPadding = (mChannelHeight - mThumbnailHeight) / 2;
      } else {
        mThumbnailPadding = (mChannelWidth - mChannelMarkerSize - mThumbnailWidth) / 2;
      }
    }
  }

  /**
   * Recomputes scales for the new size and posts one redraw.
   */
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    calculateParams();
    postInvalidate();
  }

  // ////////////////////////////////////////////////////////////////
  // Drawing code
  // ////////////////////////////////////////////////////////////////

  @Override
  protected void onDraw(Canvas canvas) {
    // Paints all layers in order: header labels, channel column, program rows, row dividers, now
    // line and borders. Each section replaces the clip with its own region so it cannot spill into
    // the others. Clearing the flag first lets the next postInvalidate schedule another frame.
    invalidateScheduled = false;
    nowMillis = System.currentTimeMillis();
    // Recomputed each frame so the now line follows the clock.
    nowX = (int) ((nowMillis - startMillis) / 1000f * mSecondWidth);
    int width = getWidth();
    int height = getHeight();

    // Without vertical scrolling y is forced to 0. Otherwise y is pulled back so the last row's
    // bottom does not rise above the view's bottom.
    if (mMaxY == -1) {
      setCurrentY(0);
    } else {
      if (currentY + height - mTimeslotHeight > mMaxY) {
        setCurrentY((int) (mMaxY - height + mTimeslotHeight));
      }
    }

    // Example: currentY 100 with 48 px rows gives first row 2; a 600 px view with a 48 px header
    // gives (100 + 552) / 48 = 13.58, so last row 13, capped at the lineup end.
    int firstVisibleChannel = Math.max((currentY / Math.round(mChannelHeight)), 0);
    int lastVisibleChannel = Math.min((int) ((currentY + height - mTimeslotHeight) / mChannelHeight), mChannels.length - 1);
    if (lastVisibleChannel >= mChannels.length)
      lastVisibleChannel = mChannels.length - 1;
    // An empty lineup gives last -1 and first 0, so the span is 0 and no row loop runs.
    int channelSpan = lastVisibleChannel - firstVisibleChannel + 1;

    // Draw time slot background and header texts ////////////////////////////////////////////////////////////////////
    mTextPaint.setColor(textColor);
    // Pixels of the first visible row hidden above the header; in the example above, 100 - 96 = 4.
    float firstChannelOffset = currentY - firstVisibleChannel * mChannelHeight;

    // Channel filter icon
    if(mChannelFilterIcon != null && channelFiltersCount > 1) {
      // The filter icon is centered in the number area of the top-left corner.
      canvas.clipRect(0, 0, mChannelWidth, mTimeslotHeight, Region.Op.REPLACE);
      float iconWidth = mChannelFilterIcon.getWidth();
      float iconHeight = mChannelFilterIcon.getHeight();
      canvas.drawBitmap(mChannelFilterIcon, (mChannelNumberWidth - iconWidth) / 2f, (mTimeslotHeight - iconHeight) / 2f, mBitmapPaint);
    }

    // HEADER Times
    canvas.clipRect(mChannelWidth, 0, width, mTimeslotHeight, Region.Op.REPLACE);
    // Iterates about view width divided by slot width, which covers a partly visible last slot.
    // Each label is shifted left by currentX modulo the slot width. Example: currentX 500 and slot
    // width 232.5 give first slot index 2 and a 35 px shift.
    for (int i = 0; i < (width / mTimeslotWidth); i++) {
      // Skips slots past the end of the label array.
      if ((currentX / mTimeslotWidth + i) < timeLables.length) {

        // Time-slot
        canvas.drawLine((float) (mChannelWidth + (i * mTimeslotWidth) - (currentX % mTimeslotWidth)), 0, (float) (mChannelWidth + (i * mTimeslotWidth) - (currentX % mTimeslotWidth)), mTimeslotHeight,
            mPaint);

        int timeslotIndex = (int) (currentX / mTimeslotWidth + i);
        // Labels for slots before now use the dimmed color.
        if (timeslotIndex < mNowTimeslotIndex) {
          mTextPaint.setColor(unrecordedScheduleTextColor);
        } else {
          mTextPaint.setColor(textColor);
        }
        // Time label in the top bar
        if (timeslotIndex == mNowTimeslotIndex) {
          // The now slot gets a filled background and a bold centered label. Alignment and
          // typeface are restored afterward for the other labels.
          mTextPaint.setColor(selectedTextColor);
          mBackgroundPaint.setColor(timeSlotNowBackgroundColor);
          canvas.drawRect((float) (mChannelWidth + (i * mTimeslotWidth) - (currentX % mTimeslotWidth) + 1), 0, (float) (mChannelWidth + ((i + 1) * mTimeslotWidth) - (currentX % mTimeslotWidth)),
              mTimeslotHeight, mBackgroundPaint);
          mTextPaint.setTextAlign(Paint.Align.CENTER);
          mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
          canvas.drawText(timeLables[timeslotIndex], (int) (mChannelWidth + (i * mTimeslotWidth) - (currentX % mTimeslotWidth) + (mTimeslotWidth / 2d)), (int) (mTimeslotHeight - mTimeslotPadding),
              mTextPaint);
          mTextPaint.setTextAlign(Paint.Align.LEFT);
          mTextPaint.setTypeface(Typeface.DEFAULT);
        } else {
          // Other labels start 10 px into their slot.
          canvas.drawText(timeLables[timeslotIndex], (int) (mChannelWidth + (i * mTimeslotWidth) - (currentX % mTimeslotWidth) + 10), (int) (mTimeslotHeight - mTimeslotPadding), mTextPaint);
        }
      }
    }

    // ITEM Live format
    canvas.clipRect(0, mTimeslotHeight, mChannelWidth, height, Region.Op.REPLACE);
    // Channel column: row highlight, marker, then the logo or call sign, and the number.
    mTextPaint.setColor(textColor);
    mTextPaint.setTextAlign(Paint.Align.RIGHT);

    // Item live text
    for (int i = 0; i < channelSpan; i++) {
      int currentIndex = firstVisibleChannel + i;

      ItvChannelObject currChannel = (ItvChannelObject) mChannels[currentIndex];
      // The row top is clamped to the header, so a partly hidden first row still starts below it.
      float channelRectTop = mTimeslotHeight + Math.max(0, (i * mChannelHeight - firstChannelOffset) + 1);
      float channelRectBottom = mTimeslotHeight + ((i + 1) * mChannelHeight - firstChannelOffset);

      // Highlight the playing channel
      if (mCurrentChannel != null && mCurrentChannel.equals(currChannel)) {
        mBackgroundPaint.setColor(selectedBackgroundColor);
        canvas.drawRect(0, channelRectTop, mChannelWidth, channelRectBottom, mBackgroundPaint);
      }

      if (currentIndex == mChannels.length) {
        break;
      }

      // Channel marker
      boolean cutvChannel = mCatchupTvEnabled && currChannel.isCatchupEnabled();
      // A catch-up marker takes precedence; the NDVR marker shows only on non-catch-up channels
      // with remote scheduling on.
      boolean ndvrChannel = !cutvChannel && mRemoteSchedulingEnabled && currChannel.isNDVREnabled();
      int prevColor = mPaint.getColor();

      Bitmap marker = mChannelEmptyMarker;
      if(cutvChannel) {
        marker = mChannelCutvMarker;
      } else if(ndvrChannel) {
        marker = mChannelNdvrMarker;
      }
      // The marker sits at the right edge of the column, aligned to the top of the row.
      if(marker != null) {
        canvas.drawBitmap(marker, mChannelWidth - mChannelMarkerSize, channelRectBottom - mChannelHeight, mPaint);
      }
      mPaint.setColor(prevColor);

      // Channel logos
      if (mChannelOrientation == HORIZONTAL) {
        // A logo is drawn only after a thumbnail for this index has arrived; until then the call
        // sign stands in.
        if (channelThumbnailReceived[currentIndex] && channelThumbnails[currentIndex] != null) {
          // Thumbnail
          ChannelLogo chLogo = channelThumbnails[currentIndex];
          canvas.drawBitmap(chLogo.logo, mChannelWidth - mThumbnailWidth - mChannelMarkerSize - mThumbnailMargin + chLogo.paddingX, mTimeslotHeight + (i * mChannelHeight) - firstChannelOffset + mThumbnailPadding + chLogo.paddingY, mBitmapPaint);
        } else {
          String callSign = currChannel.getCallSign();
          // breakText counts the characters that fit in the thumbnail width. A call sign that fits
          // is centered in the logo box; one that does not is left-aligned at the box's left edge
          // and clipped at the marker.
          int maxChar = mTextPaint.breakText(callSign, true, mThumbnailWidth, null);
          boolean couldFit = maxChar == callSign.length();
          Paint.Align align = Paint.Align.LEFT;
          float xCordThumbnail = mThumbnailWidth;
          // TODO multiline callign if not fit

          if (couldFit) {
            align = Paint.Align.CENTER;
            xCordThumbnail = xCordThumbnail / 2;
          }
          canvas.clipRect(0, mTimeslotHeight, mChannelWidth - mChannelMarkerSize, height, Region.Op.REPLACE);
          mTextPaint.setTextAlign(align);
          canvas.drawText(callSign, (int) (mChannelWidth - mChannelMarkerSize - mThumbnailMargin - xCordThumbnail),
              (int) (mTimeslotHeight + ((i + 1) * mChannelHeight) - firstChannelOffset - mChannelPadding), mTextPaint);
          // Restores the full-column clip after the narrower call-sign clip.
          canvas.clipRect(0, mTimeslotHeight, mChannelWidth, height, Region.Op.REPLACE);
        }
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // The number is centered in the area left of the logo.
        canvas.drawText(currChannel.getChannelNumber(), (int) ((mChannelWidth - mThumbnailWidth - mChannelMarkerSize - 2 * mThumbnailMargin) / 2f),
            (int) (mTimeslotHeight + ((i + 1) * mChannelHeight) - firstChannelOffset - mChannelPadding), mTextPaint);
      } else {
        // Stacked layout places the logo at the bottom of the row, offset by mThumbnailPadding.
        float noMarkerChannelWidth = mChannelWidth - mChannelMarkerSize;
        if (channelThumbnailReceived[currentIndex] && channelThumbnails[currentIndex] != null) {
          ChannelLogo chLogo = channelThumbnails[currentIndex];
          canvas.drawBitmap(chLogo.logo, mThumbnailPadding + chLogo.paddingX, mTimeslotHeight + ((i + 1) * mChannelHeight) - firstChannelOffset - mThumbnailHeight + chLogo.paddingY, mBitmapPaint);
        } else {
          String callSign = currChannel.getCallSign();
          float callsignLength = mTextPaint.measureText(callSign);
         // Shortens a call sign in proportion to the overflow. Example: 12 characters measuring
         // 120 px in 80 px keep 12 × 80 / 120 = 8, drawn as 6 characters plus "...". At least one
         // character plus "..." remains.
         if (callsignLength > noMarkerChannelWidth) {
           int maxChar = callSign.length();
           maxChar = Math.min(maxChar, (int)(callSign.length() * (noMarkerChannelWidth / callsignLength)));
           if(maxChar < 3) maxChar = 3;
           callSign = callSign.substring(0, maxChar - 2).concat("...");
          }
          mTextPaint.setTextAlign(Paint.Align.CENTER);
          canvas.drawText(callSign, (int) (noMarkerChannelWidth / 2f),
              (int) (mTimeslotHeight + ((i + 1) * mChannelHeight) - firstChannelOffset - (mThumbnailHeight + mTextSize) / 2 + mTextSize), mTextPaint);
        }
        // With isNewServer the number is left-aligned at the margin on a badge; otherwise it is
        // centered above the logo.
        mTextPaint.setTextAlign(isNewServer ? Paint.Align.LEFT : Paint.Align.CENTER);
        int x = (int) (noMarkerChannelWidth / 2f);
        int y = (int) (mTimeslotHeight + ((i + 1) * mChannelHeight) - firstChannelOffset - mThumbnailHeight - 5);
        int textPaintColor = 0;
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();

        if(isNewServer) {
          x = (int) mThumbnailMargin;
          y = (int) (mTimeslotHeight + ((i + 1) * mChannelHeight) - firstChannelOffset - mThumbnailHeight + mTextSize);
          // The paint color is switched to the badge color for the rectangle, which spans the
          // font's top to bottom plus a margin on each side. It is restored before the number is
          // drawn.
          textPaintColor = mTextPaint.getColor();
          mTextPaint.setColor(defaultChannelNumberBackground);
          canvas.drawRect(x - mThumbnailMargin, y + fm.top, x + mTextPaint.measureText(currChannel.getChannelNumber()) + mThumbnailMargin, y + fm.bottom, mTextPaint);
        }

        if(textPaintColor != 0) mTextPaint.setColor(textPaintColor);
        canvas.drawText(currChannel.getChannelNumber(), x, y, mTextPaint);
        if(isNewServer) {
          mTextPaint.setColor(textPaintColor);
        }
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
      }
    }
    // The schedule loop below assumes left-aligned text.
    mTextPaint.setTextAlign(Paint.Align.LEFT);

    // Draw schedules
    for (int i = 0; i < channelSpan; i++) {
      // Program rows: background shading, program cells, dividers, recording markers, titles, then
      // the playing-channel lines.
      int currentIndex = firstVisibleChannel + i;
      ItvChannelObject currChannel = (ItvChannelObject) mChannels[currentIndex];
      boolean technicallyPlayable = currChannel.isTechnicallyPlayable();
      // Row bounds are clamped to the header above and to the view height below.
      float channelRectTop = mTimeslotHeight + Math.max(0, (i * mChannelHeight - firstChannelOffset));
      float channelRectBottom = Math.min(height, mTimeslotHeight + (i + 1) * mChannelHeight - firstChannelOffset);

      canvas.clipRect(mChannelWidth, mTimeslotHeight, width, height, Region.Op.REPLACE);
      boolean currentChannelIsPlaying = mCurrentChannel != null && mCurrentChannel.equals(currChannel);

      // A channel that is not technically playable is shaded across its whole row. Otherwise only
      // the elapsed span up to now is shaded, for example nowX 600 and currentX 465 shade 135 px.
      if (!technicallyPlayable) {
        mBackgroundPaint.setColor(unrecordedTvBackgroundColor);
        canvas.clipRect(mChannelWidth, channelRectTop, width, channelRectBottom, Region.Op.REPLACE);
        canvas.drawRect(mChannelWidth, channelRectTop, width, channelRectBottom, mBackgroundPaint);
      } else if (nowX > currentX) {
        // Shade the elapsed part of the timeline
        int elpassedWidth = Math.min(nowX - currentX, width);
        mBackgroundPaint.setColor(unrecordedTvBackgroundColor);
        canvas.drawRect(mChannelWidth, channelRectTop, elpassedWidth + mChannelWidth, channelRectBottom, mBackgroundPaint);
      }

      if (mData != null) {
        // The page is read by lineup index; a null list leaves the row with only its background.
        currentChannelData = mData.getChannelWithIndex(currentIndex);

        if (currentChannelData != null) {
          int singleLineY = (int) (mTimeslotHeight + ((i + 1) * mChannelHeight) - firstChannelOffset - mChannelPadding);
          int firstLineY = (int) (mTimeslotHeight + ((i + 1) * mChannelHeight) - firstChannelOffset - ((mChannelHeight - 2 * (mTextSize)) / 2) - mTextSize * 1.2f);
          int secondLineY = (int) (mTimeslotHeight + ((i + 1) * mChannelHeight) - firstChannelOffset - ((mChannelHeight - 2 * (mTextSize)) / 2));

          for (int j = 0; j < currentChannelData.size(); j++) { // Loop through each show for current channel

            TvProgram currentSchedule = currentChannelData.get(j);

            // Both x values are relative to the grid's left edge. Start is clamped at 0 and end at
            // the grid width; a program that ended before the left edge gets a negative end.
            float programStartX = getProgramStartX(currentSchedule.getStartDateTime());
            float programEndX = getProgramEndX(currentSchedule.getEndDateTime(), width);

            // A program is running when the live channel being played is this one and the program
            // is on now, or when its URI matches the current playable. Catch-up means it has ended
            // and still allows catch-up now. Unrecorded means it has ended and either catch-up is
            // off or this playable channel's program disallows catch-up.
            boolean scheduleIsCurrent = nowMillis >= currentSchedule.getStartDateTime() && nowMillis < currentSchedule.getEndDateTime();
            boolean currentScheduleIsNow = technicallyPlayable && scheduleIsCurrent;
            boolean currentScheduleIsRunning = (mPlayingLiveChannel && currentChannelIsPlaying && currentScheduleIsNow)
                || (mCurrentPlayable != null && currentSchedule.getUri().equals(mCurrentPlayable.getUri()));
            boolean currentScheduleIsRestartTV = mRestartTvEnabled && technicallyPlayable && currentScheduleIsNow && currentSchedule.isRestartEnabled();
            boolean currentScheduleIsCatchupTV = mCatchupTvEnabled && technicallyPlayable && nowMillis > currentSchedule.getEndDateTime() && currentSchedule.isCatchupEnabled(nowMillis);
            boolean currentScheduleIsUnrecorded = (!mCatchupTvEnabled && nowMillis > currentSchedule.getEndDateTime()) || (technicallyPlayable && nowMillis > currentSchedule.getEndDateTime() && !currentSchedule
                .isCatchupEnabled(nowMillis));

            // The running program gets the progress background over its whole visible cell.
            if (currentScheduleIsRunning) {
              programEndX = Math.max(programEndX, 0);
              mBackgroundPaint.setColor(progressBackgroundColor);
              canvas.clipRect(mChannelWidth + programStartX, channelRectTop, mChannelWidth + programEndX, channelRectBottom, Region.Op.REPLACE);
              canvas.drawRect(mChannelWidth + programStartX, channelRectTop, mChannelWidth + programEndX, channelRectBottom, mBackgroundPaint);
            }

            canvas.clipRect(mChannelWidth, mTimeslotHeight, width, height, Region.Op.REPLACE);
            // The progress bar reaches now for live playback and the playback x for catch-up, but
            // not left of the cell start. In other cases its width equals the start, so nothing
            // shows.
            if (currentScheduleIsRunning) {
              int progressWidth = (int) programStartX;
              mBackgroundPaint.setColor(progressColor);
              if (mPlayingLiveChannel) {
                progressWidth = Math.min(nowX - currentX, width);
              } else if (mPlayingCUTV) {
                progressWidth = Math.min(mCurrentPlaybackX - currentX, width);
                progressWidth = Math.max((int) programStartX, progressWidth);
              }
              canvas.drawRect(mChannelWidth + programStartX, channelRectTop, progressWidth + mChannelWidth, channelRectBottom, mBackgroundPaint);
            } else if (currentScheduleIsNow) {
              // The elapsed part of the current program is repainted, tinted for restart or with
              // the plain background, over the row's elapsed shading.
              int restartWidth = Math.min(nowX - currentX, width);
              if (currentScheduleIsRestartTV) {
                mBackgroundPaint.setColor(restartTvBackgroundColor);
              } else {
                mBackgroundPaint.setColor(backgroundColor);
              }
              canvas.drawRect(mChannelWidth + programStartX, channelRectTop, restartWidth + mChannelWidth, channelRectBottom, mBackgroundPaint);
            } else if (currentScheduleIsCatchupTV) {
              // Finished programs still in catch-up get the catch-up tint over the whole cell.
              mBackgroundPaint.setColor(catchupTvBackgroundColor);
              canvas.drawRect(mChannelWidth + programStartX, channelRectTop, mChannelWidth + programEndX, channelRectBottom, mBackgroundPaint);
            }

            // Item train divider
            mPaint.setStrokeWidth(mProgramDelimiterWidth);
            // Every cell draws a divider at its start. An end divider is drawn only when the next
            // program starts more than 3 px later, or when the last program ends before the right
            // edge, so adjacent cells share one line.
            canvas.drawLine(mChannelWidth + programStartX, mTimeslotHeight + (i * mChannelHeight) - firstChannelOffset + mChannelPadding / 2, mChannelWidth + programStartX, mTimeslotHeight
                + ((i + 1) * mChannelHeight) - firstChannelOffset - mChannelPadding / 2, mPaint);
            if ((currentChannelData.size() > 0 && j != currentChannelData.size() - 1 && programEndX < getProgramStartX(currentChannelData.get(j + 1).getStartDateTime()) - 3)
                || (j == currentChannelData.size() - 1 && programEndX < width - mChannelWidth)) {
              canvas.drawLine(mChannelWidth + programEndX, mTimeslotHeight + (i * mChannelHeight) - firstChannelOffset + mChannelPadding / 2, mChannelWidth + programEndX, mTimeslotHeight
                  + ((i + 1) * mChannelHeight) - firstChannelOffset - mChannelPadding / 2, mPaint);
            }

            // Clips title and marker to the cell, minus 5 px on the right.
            canvas.clipRect(mChannelWidth + programStartX, channelRectTop, mChannelWidth + programEndX - 5f, channelRectBottom, Region.Op.REPLACE);

            // Program Title
            String programTitle = "";
            // A restricted program shows the localized restricted text. An episodic one gets a
            // second line: the season/episode string when the season is above 0, else the episode
            // title.
            String episodeTitle = "";
            if (currentSchedule.isRestricted()) {
              programTitle = getContext().getString(R.string.restricted);
            } else {
              programTitle = currentSchedule.getTitle();
              if (currentSchedule instanceof Episodic) {
                Episodic episodic = (Episodic) currentSchedule;
                if (episodic.getSeasonNumber() > 0) {
                  episodeTitle = episodic.getSeasonEpisodeString(getContext());
                } else {
                  episodeTitle = episodic.getEpisodeTitle();
                }
              }
            }

            // Each recording state draws its marker 5 px into the cell at the row's text padding.
            // recOffset (marker width plus 10) shifts the title past it.
            int recOffset = 0;
            switch (currentSchedule.isScheduled()) {
            case CONFLICTING_RECORDING:
              recOffset = mRecordWarningMarker.getWidth() + 10;
              canvas.drawBitmap(mRecordWarningMarker, (int) (mChannelWidth + programStartX + 5), (int) (mTimeslotHeight + (i * mChannelHeight) - firstChannelOffset + mChannelPadding), mBitmapPaint);
              break;
            case SERIES_RECORDING:
              recOffset = mSeriesRecordMarker.getWidth() + 10;
              canvas.drawBitmap(mSeriesRecordMarker, (int) (mChannelWidth + programStartX + 5), (int) (mTimeslotHeight + (i * mChannelHeight) - firstChannelOffset + mChannelPadding), mBitmapPaint);
              break;
            case SERIES_RECORDING_DISABLED:
              recOffset = mSeriesRecordMarkerDisabled.getWidth() + 10;
              canvas.drawBitmap(mSeriesRecordMarkerDisabled, (int) (mChannelWidth + programStartX + 5), (int) (mTimeslotHeight + (i * mChannelHeight) - firstChannelOffset + mChannelPadding), mBitmapPaint);
              break;
            case SINGLE_ASSET:
            case SERIES_ASSET:
              recOffset = mRecordAssetMarker.getWidth() + 10;
              canvas.drawBitmap(mRecordAssetMarker, (int) (mChannelWidth + programStartX + 5), (int) (mTimeslotHeight + (i * mChannelHeight) - firstChannelOffset + mChannelPadding), mBitmapPaint);
              break;
            case SINGLE_RECORDING:
              // A single recording that is on air uses the current-recording marker.
              if (scheduleIsCurrent) {
                recOffset = mRecordCurrentMarker.getWidth() + 10;
                canvas.drawBitmap(mRecordCurrentMarker, (int) (mChannelWidth + programStartX + 5), (int) (mTimeslotHeight + (i * mChannelHeight) - firstChannelOffset + mChannelPadding), mBitmapPaint);
              } else {
                recOffset = mRecordMarker.getWidth() + 10;
                canvas.drawBitmap(mRecordMarker, (int) (mChannelWidth + programStartX + 5), (int) (mTimeslotHeight + (i * mChannelHeight) - firstChannelOffset + mChannelPadding), mBitmapPaint);
              }
              break;
            case FAILED_ASSET:
              recOffset = mRecordFailedMarker.getWidth() + 10;
              canvas.drawBitmap(mRecordFailedMarker, (int) (mChannelWidth + programStartX + 5), (int) (mTimeslotHeight + (i * mChannelHeight) - firstChannelOffset + mChannelPadding), mBitmapPaint);
              break;
            case SINGLE_RECORDING_DISABLED:
              recOffset = mRecordMarkerDisabled.getWidth() + 10;
              canvas.drawBitmap(mRecordMarkerDisabled, (int) (mChannelWidth + programStartX + 5), (int) (mTimeslotHeight + (i * mChannelHeight) - firstChannelOffset + mChannelPadding), mBitmapPaint);
              break;
            default:
              break;
            }

            // Text color precedence: running, then catch-up, then restart, then default; ended
            // programs without catch-up and non-playable channels are dimmed.
            if (currentScheduleIsRunning) {
              mTextPaint.setColor(runningScheduleTextColor);
            } else {
              if (!currentScheduleIsUnrecorded && technicallyPlayable) {
                if (currentScheduleIsCatchupTV) {
                  mTextPaint.setColor(catchupScheduleTextColor);
                } else if (currentScheduleIsRestartTV) {
                  mTextPaint.setColor(restartScheduleTextColor);
                } else {
                  mTextPaint.setColor(textColor);
                }
              } else {
                mTextPaint.setColor(unrecordedScheduleTextColor);
              }
            }

            // An empty episode title keeps the title on one centered line.
            final boolean singleLine = episodeTitle.isEmpty();
            if (singleLine) {
              canvas.drawText(programTitle, (int) (mChannelWidth + programStartX + mTitleLeftPadding + recOffset), singleLineY, mTextPaint);
            } else {
              canvas.drawText(programTitle, (int) (mChannelWidth + programStartX + mTitleLeftPadding + recOffset), firstLineY, mTextPaint);
              int color = mTextPaint.getColor();
              float textSize = mTextPaint.getTextSize();
              mTextPaint.setColor(secondLineTextColor);
              // The second line is drawn at 6/7 of the size, for example 18 → 15.43, and the color
              // and size are restored afterward.
              mTextPaint.setTextSize(textSize - textSize / 7);
              canvas.drawText(episodeTitle, (int) (mChannelWidth + programStartX + mTitleLeftPadding + recOffset), secondLineY, mTextPaint);
              mTextPaint.setColor(color);
              mTextPaint.setTextSize(textSize);
            }
          }
        }
        // Resets the stroke widened for program dividers.
        mPaint.setStrokeWidth(1);
      }

      // The playing channel gets two lines at its top and bottom edges across the full width,
      // channel column included.
      if (currentChannelIsPlaying) {
        canvas.clipRect(0, channelRectTop, width, channelRectBottom, Region.Op.REPLACE);
        // current channel highlight
        canvas.drawLine(0, mTimeslotHeight + (i * mChannelHeight) - firstChannelOffset + 1 + playingChannelMarkerWidth / 2, width, mTimeslotHeight + (i * mChannelHeight) - firstChannelOffset + 1
            + playingChannelMarkerWidth / 2, mChannelSelectorPaint);
        canvas.drawLine(0, mTimeslotHeight + ((i + 1) * mChannelHeight) - firstChannelOffset - playingChannelMarkerWidth / 2, width, mTimeslotHeight + ((i + 1) * mChannelHeight) - firstChannelOffset
            - playingChannelMarkerWidth / 2, mChannelSelectorPaint);
      }
    }
    mPaint.setStrokeWidth(1);
    mPaint.setColor(gridColor);

    // Live TV divider
    canvas.clipRect(0, mTimeslotHeight, width, height, Region.Op.REPLACE);
    // Horizontal divider at the bottom of each visible row.
    for (int i = 0; i < channelSpan; i++) {
      canvas.drawLine(0, mTimeslotHeight + ((i + 1) * mChannelHeight) - firstChannelOffset, width, mTimeslotHeight + ((i + 1) * mChannelHeight) - firstChannelOffset, mPaint);
    }

    // The now line is drawn only when it falls inside the grid's visible width.
    int nowOffset = nowX - currentX;
    if (nowOffset >= 0 && nowOffset <= width) {
      // Draw vertical timeline
      canvas.clipRect(mChannelWidth, 0, width, height, Region.Op.REPLACE);
      canvas.drawLine(mChannelWidth + nowOffset, mTimeslotHeight, mChannelWidth + nowOffset, height, mNowTimelinePaint);
      // Without the icon, lines of half-width i are stacked upward from the header bottom, forming
      // a triangle that points down at the line.
      if (mNowMarkerIcon != null) {
        float iconWidth = mNowMarkerIcon.getWidth();
        float iconHeight = mNowMarkerIcon.getHeight();
        canvas.drawBitmap(mNowMarkerIcon, mChannelWidth + nowOffset - iconWidth / 2, mTimeslotHeight - iconHeight, mBitmapPaint);
      } else {
        for (int i = (int) timelineMarkerWidth; i < (int) (5 * timelineMarkerWidth); i++) {
          canvas.drawLine(mChannelWidth + nowOffset - i, mTimeslotHeight - i, mChannelWidth + nowOffset + i, mTimeslotHeight - i, mNowTimelineMarkerPaint);
        }
      }
    }

    // Draw leftside vertical line
    canvas.clipRect(0, 0, width, height, Region.Op.REPLACE);
    // Borders are drawn last, unclipped, so they sit above every other layer.
    canvas.drawLine(mChannelWidth, 0, mChannelWidth, height, mPaint);
    // Draw top horizontal line
    canvas.drawLine(0, mTimeslotHeight, width, mTimeslotHeight, mPaint);

    if (mChannelOrientation == HORIZONTAL) {
      // Draw vertical line between number and thumbnail
      canvas.drawLine(mChannelNumberWidth, 0, mChannelNumberWidth, height, mPaint);
    }
  }

  /**
   * Unhandled up events, such as a drag released without a fling, animate to the nearest slot and
   * row.
   */
  @Override
  @SuppressLint("ClickableViewAccessibility")
  public boolean onTouchEvent(MotionEvent event) {
    boolean result = mDetector.onTouchEvent(event);
    if (!result && event.getAction() == MotionEvent.ACTION_UP) {
      float[] snapCoords = getSnapCoords(currentX, currentY);
      mScroller.startScroll(currentX, currentY, (int) snapCoords[0] - currentX, (int) snapCoords[1] - currentY);
      mScrollAnimator.setDuration(mScroller.getDuration());
      mScrollAnimator.start();
    }
    return result;
  }

  public void setEpgListener(EpgListener listener) {
    mListener = listener;
  }

  /**
   * Allocates the label array; must be called before setBeginTime.
   */
  public void setMaxSlots(int count) {
    mSlotCount = count;
    timeLables = new String[mSlotCount];
  }

  /**
   * Places x on the slot containing now. Before layout the slot width is 0, so x stays 0 and the
   * pre-draw hook positions it.
   */
  public void setReverseEpgSlots(int count) {
    mReverseSlotCount = count;
    setCurrentX((int) (mReverseSlotCount * mTimeslotWidth));
  }

  /**
   * Returns the channel that was at the top before the swap, so callers can restore position. The
   * lineup must not be null. Thumbnail, hash and number tables are rebuilt for the new indices,
   * and loaded data is dropped because its indices refer to the old lineup.
   */
  public TvChannel setChannelLineup(TvChannel[] lineup, EpgDataManager.ChannelFilter filter) {
    TvChannel result = null;
    if (mChannels != null) {
      int firstVisibleChannel = Math.max((currentY / Math.round(mChannelHeight)), 0);
      if (firstVisibleChannel >= 0 && firstVisibleChannel < mChannels.length) {
        result = mChannels[firstVisibleChannel];
      }
    }
    mChannels = lineup;
    mChannelIntNumbers = new ChannelNumbers(lineup);
    channelThumbnails = new ChannelLogo[lineup.length];
    channelThumbnailReceived = new boolean[lineup.length];
    channelHashes = new int[lineup.length];
    mChannelFilterIcon = getFilterIcon(filter);
    mCurrentFilter = filter;

    mEpgData = null;
    mData = null;
    calculateParams();
    requestLayout();

    // The listener gets the new rectangle and lineup immediately so it can request data.
    if (mListener != null) {
      mListener.onScrollStopped(getVisibleRect(), mChannels.clone(), mHandler);
      mListener.onChannelLineupChanged(mChannels.clone());
    }
    return result;
  }

  public EpgDataManager.ChannelFilter getChannelFilter() {
    return mCurrentFilter;
  }

  public TvChannel[] getChannelLineup() {
    return mChannels;
  }

  /**
   * After the delay, a snap animation runs; its end fires onScrollStopped, which makes the
   * listener request data again.
   */
  public void forceRefresh(long millis) {
    mHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        float[] snapCoords = getSnapCoords(currentX, currentY);
        mScroller.startScroll(currentX, currentY, (int) snapCoords[0] - currentX, (int) snapCoords[1] - currentY);
        mScrollAnimator.setDuration(mScroller.getDuration());
        mScrollAnimator.start();
      }
    }, millis);
  }

  private Bitmap getFilterIcon(EpgDataManager.ChannelFilter filter) {
    // use the HLS icon for the catchup filter when catchup TV is disabled
    if(!mCatchupTvEnabled) {
      // With catch-up off the catch-up filter shows the HLS icon, since the catch-up icon was
      // never loaded.
      if(filter == EpgDataManager.ChannelFilter.CATCHUP_ENABLED) {
        filter = EpgDataManager.ChannelFilter.HLS_CHANNELS;
      }
    }

    switch (filter) {
      case ALL:
        return mChannelFilterAllIcon;
      case CATCHUP_ENABLED:
        return mChannelFilterCutvIcon;
      case HLS_CHANNELS:
        return mChannelFilterHlsIcon;
      default:
        // A filter outside these three values throws, and a null filter fails in the switch
        // itself.
        throw new RuntimeException("How did we get here!");
    }
  }

  /**
   * Example with 30-minute slots and 2 reverse slots: a now slot starting at 3,600,000 ms gives 0.
   */
  private long getFirstTimeslotStartTime() {
    return getNowTimeslotStartTime() - TimeUnit.MINUTES.toMillis(mReverseSlotCount * mTimeslotMin);
  }

  /**
   * Floors the clock to a multiple of the slot length in epoch millis; 5,000,000 ms with 30-minute
   * slots floors to 3,600,000.
   */
  private long getNowTimeslotStartTime() {
    return (System.currentTimeMillis() / (mTimeslotMin * 60 * 1000l)) * (mTimeslotMin * 60 * 1000l);
  }

  /**
   * True when now lies within one slot width of the left edge.
   */
  private boolean isScrolledToNow() {
    return nowX >= currentX && nowX < currentX + mTimeslotWidth;
  }

  /**
   * Moves the grid origin while keeping the view sensible. If x is left of where the new start
   * falls, it first animates there; at animation end (after onScrollStopped) it applies the start
   * and steps back one slot. If now is in view it applies the start and returns to now. Otherwise
   * it applies the start and steps back one slot. The one-slot step keeps the same times on screen
   * when the new start is exactly one slot later.
   */
  public void updateBeginTime(final long millis) {
    if (startMillis != millis) {
      if (currentX < (millis - startMillis) / 1000 * mSecondWidth) {
        onAnimationEndRunnable = new Runnable() {
          @Override
          public void run() {
            setBeginTime(millis);
            setCurrentX(currentX - (int) mTimeslotWidth);
            invalidate();
          }
        };
        goToTime(millis);
      } else if (isScrolledToNow()) {
        setBeginTime(millis);
        goToTime(System.currentTimeMillis());
      } else {
        setBeginTime(millis);
        setCurrentX(currentX - (int) mTimeslotWidth);
        invalidate();
      }
    }
    invalidate();
  }

  /**
   * Clamps only below; callers and onDraw handle the bottom limit.
   */
  private void setCurrentY(int y) {
    currentY = y < 0 ? 0 : y;
  }

  /**
   * Clamps to 0..mMaxX minus the visible grid width; when the grid is narrower than the view, 0
   * wins.
   */
  private void setCurrentX(int x) {
    currentX = Math.max(0, Math.min(x, mMaxX - (width - (int) mChannelWidth)));
  }

  public EpgListener getEpgListener() {
    return mListener;
  }

  public float getThumbnailWidth() {
    return mThumbnailWidth;
  }

  public float getThumbnailHeight() {
    return mThumbnailHeight;
  }

  /**
   * Returns the live array, so entries written by the caller are what setChannelThumbnail matches.
   */
  public int[] getChannelHashes() {
    return channelHashes;
  }

  /**
   * set value for labels in TimeBar
   * @param millis start time of first column
   */
  public void setBeginTime(long millis) {
    // Labels are written for every slot; the slot whose start equals the current slot start gets
    // the "now" text and becomes mNowTimeslotIndex. This needs millis aligned to slot boundaries;
    // without a match the previous index stays.
    startMillis = millis;

    // Set time labels to header
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(millis);
    long nowSlotStartTime = getNowTimeslotStartTime();
    for (int i = 0; i < mSlotCount; i++) {
      if (cal.getTimeInMillis() == nowSlotStartTime) {
        timeLables[i] = getContext().getString(R.string.now);
        mNowTimeslotIndex = i;
      } else {
        timeLables[i] = localizedFormat.format(cal.getTime());
      }
      cal.add(Calendar.MINUTE, mTimeslotMin);
    }
  }

  public void setCurrentPlayable(CommonInfo currentPlayable, boolean navigateToPlayable) {
    // Scrolling to the playable is disabled
    boolean navigate = false;
    // A live channel highlights itself and has no playback x. A catch-up schedule highlights its
    // channel and starts the playback x at the program start. Anything else clears the highlight.
    mCurrentPlayable = currentPlayable;
    mPlayingLiveChannel = (currentPlayable == null) ? false : (currentPlayable.getType() == ItvObjectType.TV_CHANNEL);
    mPlayingCUTV = (currentPlayable == null) ? false : (currentPlayable.getType() == ItvObjectType.TV_SCHEDULE);

    if (mPlayingLiveChannel) {
      mCurrentChannel = currentPlayable;
      mCurrentPlaybackX = -1;
    } else if (mPlayingCUTV) {
      mCurrentChannel = ((ItvTvAssetObject) currentPlayable).getChannel();
      // Example: a program 3600 s after startMillis at 0.129 px/s gives x ≈464.
      mCurrentPlaybackX = (int) ((((ItvTvAssetObject) mCurrentPlayable).getStartDateTime() - startMillis) / 1000f * mSecondWidth);
    } else {
      mCurrentChannel = null;
    }

    if (navigate && currentPlayable != null && !currentPlayable.isRestricted()) {
      showPlayableInView();
    }
    invalidate();
  }

  /** Set playback position timestamp in epoch millis. Positions not after the EPG start hide the progress line */
  public void setCurrentPlaybackDateTime(long millis) {
    // Catch-up positions past the program end are held at the end, so the bar stops at the cell
    // edge.
    if (mPlayingCUTV && mCurrentPlayable != null && millis > ((ItvTvAssetObject) mCurrentPlayable).getEndDateTime()) {
      millis = ((ItvTvAssetObject) mCurrentPlayable).getEndDateTime();
    }
    if (millis > startMillis) {
      mCurrentPlaybackX = (int) ((millis - startMillis) / 1000f * mSecondWidth);
    } else {
      mCurrentPlaybackX = -1;
    }
  }

  /**
   * Animated variant.
   */
  public void goToChannel(TvChannel channel) {
    goToChannel(channel, false);
  }

  /**
   * Picks the requested channel, then the playing one, then index 0. It puts that row at the
   * snapped top either instantly or with a vertical-only animation. Near the lineup end, snapping
   * pins to the bottom limit instead.
   */
  public void goToChannel(TvChannel channel, boolean instant) {
    int firstVisibleChannel = -1;

    // search requested channel
    if (channel != null) {
      for (int i = 0; i < mChannels.length; i++) {
        if (mChannels[i].equals(channel)) {
          firstVisibleChannel = i;
          ItvLog.d(TAG, "found requested channel index " + firstVisibleChannel);
          break;
        }
      }
    }

    // search channel along the playing one
    if (firstVisibleChannel == -1 && mCurrentChannel != null) {
      for (int i = 0; i < mChannels.length; i++) {
        if (mChannels[i].equals(mCurrentChannel)) {
          firstVisibleChannel = i;
          ItvLog.d(TAG, "found playing channel index " + firstVisibleChannel);
          break;
        }
      }
    }

    // fallback to first channel
    if (firstVisibleChannel == -1) {
      firstVisibleChannel = 0;
    }

    int dy = (int) getSnapCoords(currentX, firstVisibleChannel * mChannelHeight)[1] - currentY;
    if (instant) {
      currentY += dy;
      postInvalidate();
    } else {
      mScroller.startScroll(currentX, currentY, 0, dy);
      mScrollAnimator.setDuration(mScroller.getDuration());
      mScrollAnimator.start();
    }
  }

  public void goToTime(long millis) {
    goToTime(millis, false);
  }

  /**
   * @param millis
   *          time which you want to go to, give -1 if you want to go now
   *
   */
  public void goToTime(long millis, boolean forceShowChannel) {
    // Does nothing before layout, while pixels per second is still 0. A millis of -1 means the
    // current slot, and also scrolls to the playing channel when something plays.
    if (mSecondWidth != 0) {
      boolean goToPlayingChannel = false;
      if (millis == -1) {
          millis = getNowTimeslotStartTime();
        if (mPlayingLiveChannel || mPlayingCUTV) {
          goToPlayingChannel = true;
        }
      }
      goToPlayingChannel = goToPlayingChannel || forceShowChannel;

      // Floors to a slot boundary in epoch millis.
      millis = (millis / (mTimeslotMin * 60 * 1000l)) * (mTimeslotMin * 60 * 1000l); // align milliseconds
      int dy = 0;
      if (goToPlayingChannel) {
        int playingChannelInFullListIndex = -1;
        if (mCurrentChannel != null) {
          for (int i = 0; i < mChannels.length; i++) {
            if (mCurrentChannel.equals(mChannels[i])) {
              playingChannelInFullListIndex = i;
              break;
            }
          }
        }
        int firstVisibleChannel = Math.max((int) (currentY / mChannelHeight), 0);
        int lastVisibleChannel = mChannels.length - 1;
        if (mMaxY != -1) {
          lastVisibleChannel = Math.min((int) ((currentY + getHeight() - mTimeslotHeight) / mChannelHeight), mChannels.length - 1);
        }

        // dy moves only when the playing row is outside the visible rows. An unfound channel (-1)
        // gives a negative target, which the snap clamps to 0.
        if (playingChannelInFullListIndex < firstVisibleChannel || playingChannelInFullListIndex > lastVisibleChannel) {
          dy = (int) getSnapCoords(currentX, playingChannelInFullListIndex * mChannelHeight)[1] - currentY;
        }
      }
      // The time delta is floored to whole seconds before scaling to pixels and rounded up.
      mScroller.startScroll(currentX, currentY, (int) Math.ceil((millis - startMillis) / 1000 * mSecondWidth - currentX), dy);
      mScrollAnimator.setDuration(mScroller.getDuration());
      mScrollAnimator.start();
    }
  }

  /**
   * Same alignment as goToTime, but jumps without animation, then asks the listener for data.
   */
  public void setTime(long millis) {
    if (millis == -1) {
        millis = getNowTimeslotStartTime();
    }
    millis = (millis / (mTimeslotMin * 60 * 1000l)) * (mTimeslotMin * 60 * 1000l); // align milliseconds

    setCurrentX((int) Math.ceil((millis - startMillis) / 1000 * mSecondWidth));
    invalidate();
    requestDataUpdate();
  }

  /**
   * Requires a lineup, since it clones mChannels.
   */
  public void requestDataUpdate() {
    if (mListener != null)
      mListener.onScrollStopped(getVisibleRect(), mChannels.clone(), mHandler);
  }

  /**
   * Brings the playing channel's row into view when it is at or beyond either visible edge. It
   * moves x to the playback position only when one is known, then notifies the listener.
   */
  private void showPlayableInView() {
    // get channel index
    int playingChannelInFullListIndex = -1;
    if (mCurrentChannel != null) {
      for (int i = 0; i < mChannels.length; i++) {
        if (mCurrentChannel.equals(mChannels[i])) {
          playingChannelInFullListIndex = i;
          break;
        }
      }
    }

    if (playingChannelInFullListIndex >= 0 && playingChannelInFullListIndex < mChannels.length) {
      int firstVisibleChannel = (currentY / Math.round(mChannelHeight));
      int lastVisibleChannel = (int) Math.floor((currentY + getHeight() - mTimeslotHeight) / mChannelHeight);

      if (playingChannelInFullListIndex <= firstVisibleChannel || playingChannelInFullListIndex >= lastVisibleChannel) {
        float[] snaps = getSnapCoords(mCurrentPlaybackX == -1 ? currentX : mCurrentPlaybackX, playingChannelInFullListIndex * mChannelHeight);
        if (mCurrentPlaybackX != -1) {
          setCurrentX((int) snaps[0]);
        }
        setCurrentY((int) snaps[1]);

        if (mListener != null) {
          mListener.onScrollStopped(getVisibleRect(), mChannels.clone(), mHandler);
        }
      }
    }
  }

  /**
   * Keeps a posted page only if its rectangle equals the visible rectangle (replace) or, while
   * scrolling, the scroll target (merge with the stored data). Otherwise the page is discarded and
   * false is returned.
   */
  private boolean setEpgData(EpgData data) {
    Rect targetRect = null;
    if (!mScroller.isFinished()) {
      int x = mScroller.getFinalX();
      int y = mScroller.getFinalY();
      targetRect = getVisibleRect(x, y);
    }
    Rect visibleRect = getVisibleRect();
    Rect dataRect = data.getContainer();
    if (dataRect.equals(visibleRect)) {
      mEpgData = data;
      mData = mEpgData.getData();
    } else if (dataRect.equals(targetRect)) {
      mEpgData = data.mergeWith(mEpgData);
      mData = mEpgData.getData();
    } else {
      return false;
    }
    invalidate();
    return true;
  }

  /**
   * Time at the left grid edge plus one second. Example: currentX 465 at 232.5/1800 px per second
   * gives 3600 + 1 s, so startMillis + 3,601,000.
   */
  public long getCurrentTime() {
    return startMillis + (long) (1000 * ((float) currentX / mSecondWidth + 1));
  }

  public int[] getScrollPositions() {
    return new int[] { currentX, currentY };
  }

  /**
   * Expects at least two entries, x then y. Both are clamped and nothing is redrawn.
   */
  public void setScrollPositions(int[] scrollPositions) {
    setCurrentX(scrollPositions[0]);
    setCurrentY(scrollPositions[1]);
  }

  private void setChannelThumbnail(int channelHash, Bitmap thumbnail) {
    int index = -1;
    // A linear scan in which the last matching hash wins. An unknown hash stores nothing but still
    // posts a redraw.
    for (int i = 0; i < channelThumbnails.length; i++) {
      if (channelHashes[i] == channelHash) {
        index = i;
      }
    }

    if (index != -1) {
      channelThumbnails[index] = new ChannelLogo(thumbnail);
      channelThumbnailReceived[index] = true;
    }
    postInvalidate();
  }

  /**
   * Forwards only the first request since the last onDraw.
   */
  @Override
  public void postInvalidate() {
    if (!invalidateScheduled) {
      invalidateScheduled = true;
      super.postInvalidate();
    }
  }

  /**
   * False only before 00:30 local time: 00:29 gives 29 / 60 ≈ 0.48 < 0.5, while 00:30 gives 0.5.
   */
  public boolean shouldAddOneDayToEpg() {
    Calendar calendar = Calendar.getInstance();
    int hourOfTheDay = calendar.get(Calendar.HOUR_OF_DAY);
    int currentMinutes = calendar.get(Calendar.MINUTE);
    return !(hourOfTheDay == 0 && currentMinutes / 60f < 0.5f);
  }

  /**
   * Uses the whole view width, channel column included. Example: mMaxX 3720 and width 1080 report
   * true from currentX 2640, while the clamp allows up to 2790.
   */
  public boolean isScrolledToTheEnd() {
    return (currentX + width >= mMaxX);
  }

  private float[] getSnapCoords(float x, float y) {
    return getSnapCoords(x, y, false);
  }

  /**
   * x rounds to the nearest slot boundary. y is 0 without vertical scrolling or at 0, else the
   * nearest row boundary. Once the bottom row is in view, y becomes the bottom limit. Example: y
   * 100 with 48 px rows rounds to 96.
   */
  private float[] getSnapCoords(float x, float y, boolean ignoreBorder) {
    float[] result = new float[2];
    // Round to closest timeslot
    result[0] = (float) Math.ceil(Math.round(x / mTimeslotWidth) * mTimeslotWidth);
    if (result[0] < 0) {
      result[0] = 0;
    }

    if (mMaxY == -1 || y == 0) {
      result[1] = 0;
    } else {
      int bottomChannelNumber = (int) ((getHeight() + y - mTimeslotHeight) / mChannelHeight);
      if (bottomChannelNumber < mChannels.length - 1) {
        result[1] = (float) Math.ceil(Math.round(y / mChannelHeight) * mChannelHeight);
      } else {
        result[1] = mMaxY - getHeight() + mTimeslotHeight;
      }
    }

    if (result[1] < 0) {
      result[1] = 0;
    }
    return result;
  }

  /**
   * Side effect: when the bottom limit is positive and below currentY, for example after the
   * lineup shrank, currentY is pulled up to it before the rectangle is built.
   */
  public Rect getVisibleRect() {
    float newY = mMaxY - getHeight() + mTimeslotHeight;
    if (newY < currentY && newY > 0) {
      currentY = (int) newY;
    }
    return getVisibleRect(currentX, currentY);
  }

  /**
   * left and right are the first and last visible lineup indices, both inclusive. top and bottom
   * are seconds after startMillis at the grid's left and right edges. Example: x 465 at 0.129 px/s
   * with a 930 px grid gives seconds 3600..10800.
   */
  public Rect getVisibleRect(float x, float y) {
    int firstVisibleChannel = Math.max((int) (y / mChannelHeight), 0);
    int lastVisibleChannel = mChannels.length - 1;
    if (mMaxY != -1) {
      lastVisibleChannel = Math.min((int) ((getHeight() + y - mTimeslotHeight) / mChannelHeight), mChannels.length - 1);
    }
    int firstVisibleSec = (int) (x / mSecondWidth);
    int lastVisibleSec = (int) ((getWidth() + x - mChannelWidth) / mSecondWidth);
    return new Rect(firstVisibleChannel, firstVisibleSec, lastVisibleChannel, lastVisibleSec);
  }

  public EpgHandler getEpgHandler() {
    return mHandler;
  }

  // ////////////////////////////////////////////////////////////////
  // Private helpers
  // ////////////////////////////////////////////////////////////////

  private float getProgramStartX(long startDateTime) {
    // The time delta is floored to seconds before scaling. Programs that started before the left
    // edge begin at the grid edge.
    return (float) Math.max(0, (startDateTime - startMillis) / 1000 * mSecondWidth - currentX);
  }

  private float getProgramEndX(long endDateTime, int width) {
    return (float) Math.min(width - mChannelWidth, (endDateTime - startMillis) / 1000 * mSecondWidth - currentX);
  }

  /**
   * Locks each gesture to one axis: scroll events only measure until the finger moves more than
   * MIN_DISTANCE on either axis. After that, drags and flings move along the dominant axis only.
   */
  private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
    private static final float MIN_DISTANCE = 10;
    private boolean actionConsumed;

    private boolean directionDetermined;
    private boolean vertical;

    // Resets per-gesture state; returning true lets the detector keep delivering this gesture.
    @Override
    public boolean onDown(MotionEvent e) {
      actionConsumed = false;
      directionDetermined = false;
      vertical = false;
      return true;
    }

    // A press during an animation stops it and snaps. Marking the gesture consumed keeps the later
    // tap or long press from acting as a click.
    @Override
    public void onShowPress(MotionEvent e) {
      if (!isScrollerFinished()) {
        float[] snapCoords = getSnapCoords(currentX, currentY);
        mScroller.forceFinished(true);
        mScroller.startScroll(currentX, currentY, (int) snapCoords[0] - currentX, (int) snapCoords[1] - currentY);
        mScrollAnimator.setDuration(mScroller.getDuration());
        mScrollAnimator.start();
        actionConsumed = true;
      }
    }

    // Taps on the header corner open the filter when more than one exists; other taps report the
    // channel or program under the finger.
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      if (!isScrollerFinished()) {
        float[] snapCoords = getSnapCoords(currentX, currentY);
        mScroller.forceFinished(true);
        mScroller.startScroll(currentX, currentY, (int) snapCoords[0] - currentX, (int) snapCoords[1] - currentY);
        mScrollAnimator.setDuration(mScroller.getDuration());
        mScrollAnimator.start();
      } else if (!actionConsumed && mListener != null) {
        float x = e.getX();
        float y = e.getY();
        if (x < mChannelWidth && y < mTimeslotHeight && channelFiltersCount > 1) {
          mListener.onFilterClick(EpgView.this, mCurrentFilter);
        } else {
          CommonInfo object = getClickedObject(e.getX(), e.getY());
          mListener.onClick(object);
        }
      }
      return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      if (directionDetermined) {
        actionConsumed = false;
        // The fling is unbounded here; tickScrollAnimation clamps each frame, and the end point is
        // replaced with snapped coordinates.
        mScroller.fling(currentX, currentY, vertical ? 0 : (int) -velocityX / FLING_SCALE, vertical ? (int) -velocityY / FLING_SCALE : 0, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE,
            Integer.MAX_VALUE);
        float[] snapCoords = getSnapCoords(mScroller.getFinalX(), mScroller.getFinalY(), true);
        mScroller.setFinalX((int) snapCoords[0]);
        mScroller.setFinalY((int) snapCoords[1]);
        mScrollAnimator.setDuration(mScroller.getDuration());
        mScrollAnimator.start();
      }
      return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
      return true;
    }

    // Long presses report the channel row under the finger together with the raw touch position.
    @Override
    public void onLongPress(MotionEvent e) {
      if (!isScrollerFinished()) {
        float[] snapCoords = getSnapCoords(currentX, currentY);
        mScroller.forceFinished(true);
        mScroller.startScroll(currentX, currentY, (int) snapCoords[0] - currentX, (int) snapCoords[1] - currentY);
        mScrollAnimator.setDuration(mScroller.getDuration());
        mScrollAnimator.start();
      } else if (!actionConsumed && mListener != null) {
        mListener.onLongClick(getClickedChannel(e.getY()), (int) e.getX(), (int) e.getY());
      }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, final float distanceX, final float distanceY) {
      if (directionDetermined) {
        actionConsumed = false;
        // distanceX and distanceY are the previous position minus the current one, so adding them
        // moves content with the finger.
        float dX = vertical ? 0 : distanceX;
        float dY = vertical ? distanceY : 0;

        if (currentX + dX >= 0 && currentX + dX + getWidth() - mChannelWidth <= mMaxX) {
          setCurrentX(currentX + (int) dX);
        } else if (currentX + dX < 0) {
          setCurrentX(0);
        } else {
          setCurrentX((int) (mMaxX - getWidth() + mChannelWidth));
        }

        if (mMaxY == -1) {
          setCurrentY(0);
        } else if (currentY + dY >= 0 && currentY + dY + getHeight() - mTimeslotHeight <= mMaxY) {
          setCurrentY((int) (currentY + dY));
        } else if (currentY + dY < 0) {
          setCurrentY(0);
        } else {
          setCurrentY((int) (mMaxY - getHeight() + mTimeslotHeight));
        }

        if (mListener != null) {
          mListener.onScroll(currentY / (int) mChannelHeight, getCurrentTime());
        }

        postInvalidate();
      } else {
        float deltaX, deltaY;
        deltaX = Math.abs(e1.getX() - e2.getX());
        deltaY = Math.abs(e1.getY() - e2.getY());
        if (deltaX > MIN_DISTANCE || deltaY > MIN_DISTANCE) {
          directionDetermined = true;
          vertical = (deltaY > deltaX);
        }
      }
      // Returning false leaves the up event unhandled when no fling follows, which triggers the
      // snap in onTouchEvent.
      return false;
    }
  };

  /**
   * Header taps yield null, channel-column taps yield the lineup entry for that row, and grid taps
   * look up the program in that row at the time under the finger.
   */
  private CommonInfo getClickedObject(float x, float y) {
    CommonInfo info = null;
    if (y <= mTimeslotHeight) {
    } else if (x < mChannelWidth) {
      int index = (int) ((currentY + y - mTimeslotHeight) / mChannelHeight);
      if (index >= 0 && index < mChannels.length) {
        info = mChannels[index];
      }
    } else if (mData != null) {
      long time = getCurrentTime() + (long) ((x - mChannelWidth) / mSecondWidth) * 1000l;
      info = mData.getProgram((int) ((currentY + y - mTimeslotHeight) / mChannelHeight), time);
    }
    return info;
  }

  /**
   * The header yields null; below it, the row index comes from currentY plus the offset below the
   * header, using truncated row height.
   */
  private TvChannel getClickedChannel(float y) {
    TvChannel channel = null;
    if (y <= mTimeslotHeight) {
    } else {
      int index = (int) (currentY + y - mTimeslotHeight) / (int) mChannelHeight;
      if (index < mChannels.length) {
        channel = mChannels[index];
      }
    }
    return channel;
  }

  /**
   * Moves each RGB channel a percentage of the way toward 255 (positive) or toward 0 (negative),
   * floored at 0. The result is always fully opaque.
   */
  private int lightenColor(int color, int percentage) {
    int sourceRed = Color.red(color);
    int sourceGreen = Color.green(color);
    int sourceBlue = Color.blue(color);
    int diffRed = percentage > 0 ? 255 - sourceRed : sourceRed;
    int diffGreen = percentage > 0 ? 255 - sourceGreen : sourceGreen;
    int diffBlue = percentage > 0 ? 255 - sourceBlue : sourceBlue;
    int destRed = Math.max(0, sourceRed + (percentage * diffRed / 100));
    int destGreen = Math.max(0, sourceGreen + (percentage * diffGreen / 100));
    int destBlue = Math.max(0, sourceBlue + (percentage * diffBlue / 100));
    return Color.argb(255, destRed, destGreen, destBlue);
  }
  public boolean isScrollerFinished() {
    mScroller.computeScrollOffset();
    return mScroller.isFinished();
  }

  public void saveCurrentY() {
    tempCurrentY = currentY;
  }

  public void restoreCurrentY() {
    currentY = tempCurrentY;
  }
}
