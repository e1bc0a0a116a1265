package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.App;
import com.vallenex.android.itvfusion.devices.shared.players.voplayer.HlsPlayer;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

/*****************
 * Media Stream Selector.
 */
public class MediaStreamSelector extends PopupWindow implements CompoundButton.OnCheckedChangeListener {
    private OnItemSelectionChangedListener mListener;
    private Context mContext;
    private LinearLayout mContentLayout;

    /**
     * ARGB value: alpha 0x80 (128 of 255) over black, so the list sits on a roughly
     * half-transparent dark backdrop.
     */
    private int backgroundColor = 0x80000000;
    private boolean displayed = false;


    /** The listener interface for receiving onItemSelectionChanged events.
     * The class that is interested in processing a onItemSelectionChanged
     * event implements this interface, and the object created
     * with that class is registered with a component using the
     * component's setOnItemSelectionChangedListener method.
     */
    public interface OnItemSelectionChangedListener {

        /**
         * On item selection changed.
         */
        void onItemSelectionChanged(int id, HlsPlayer.Track name);
    }



    /**
     * Instantiates a new media stream selector.
     *
     * @param context the context
     */
    public MediaStreamSelector(Context context) {
        super(context);
        initializeMediaStreamSelector(context);
    }

    /**
     * Instantiates a new media stream selector.
     *
     * @param context the context
     * @param attr the attr
     */
    public MediaStreamSelector(Context context, AttributeSet attr) {
        super(context, attr);
        initializeMediaStreamSelector(context);
    }

    /**
     * Instantiates a new media stream selector.
     *
     * @param context the context
     * @param attr the attr
     * @param defStyle the def style
     */
    public MediaStreamSelector(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initializeMediaStreamSelector(context);
    }

    /**
     * Initialize media stream selector.
     *
     * @param context the context
     */
    private final void initializeMediaStreamSelector(Context context) {
        // On API 19 and below, the widgets built here are themed with Holo through a wrapper;
        // newer versions use the caller's context unchanged.
        Context theme = (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
                ? new ContextThemeWrapper(context, android.R.style.Theme_Holo)
                : context ;
        mContext = theme;
        ScrollView scroller = new ScrollView(theme);
        scroller.setBackgroundColor(backgroundColor);
        mContentLayout = new LinearLayout(theme);
        mContentLayout.setOrientation(LinearLayout.VERTICAL);
        scroller.addView(mContentLayout, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(scroller);
        // PopupWindow only wraps its content for key and touch handling when a background is set;
        // the empty bitmap satisfies that while drawing nothing over the scroller's color.
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(false);
    }

    /**
     * Clear all.
     */
    public void clearAll() {
        mContentLayout.removeAllViews();
    }

    /**
     * Adds a titled group of tracks to choose from.
     *
     * @param subtitleEnabled the subtitle enabled
     * @param title the title
     * @param groupId the group id
     * @param selectedItem the selected item
     * @param items the items
     */
    public void add(boolean subtitleEnabled, int title, int groupId, int selectedItem, HlsPlayer.Track... items) {
        boolean isAduio = false;
        // When subtitles are off, the first entry is forced as the selection, whatever index was
        // passed.
        if (title == R.string.subtitles && !subtitleEnabled) {
            selectedItem = 0;
        } else if (title == R.string.audio) {
            isAduio = true;

            Map<String, HlsPlayer.Track> map = App.languageStreamsMap;

            // Renaming and sorting happen only when the language map has entries and there are
            // tracks to order.
            if(map.size() > 0 && items != null && items.length > 0){
                // Sorting reorders the caller's array in place, so the selected index is remapped
                // to the track's new position.
                selectedItem = renameAndSortAudioTracks(selectedItem, map, items);
            }
        }
        // Each call replaces the whole popup content, so only one titled group is shown at a time.
        clearAll();
        TextView titleView = new TextView(mContext);
        titleView.setText(title);
        mContentLayout.addView(titleView);
        RadioGroup group = new RadioGroup(mContext);
        group.setId(R.id.radio_group);
        group.setOrientation(LinearLayout.VERTICAL);
        // Stays -1 if selectedItem is outside 0..items.length-1; check(-1) then leaves the group
        // with nothing selected.
        int selectionId = -1;
        for (int i = 0; i < items.length; i++) {
            RadioButton button = new RadioButton(mContext);
            // A name of -1 means there is no string resource, so the language code is shown as the
            // label.
            if (items[i].getName() != -1) {
                button.setText(items[i].getName());
            } else {
                button.setText(items[i].getLangCode());
            }
            // These tags are read back in onCheckedChanged to rebuild the choice.
            button.setTag(R.id.group_id, groupId);
            button.setTag(R.id.is_audio, isAduio);
            button.setTag(R.id.language_code, items[i].getLangCode());
            // Button ids are the post-sort indices, which is also what the selection index refers
            // to.
            button.setId(i);
            if (i == selectedItem) {
                selectionId = i;
            }
            // The listener is attached before group.check() below, so the initial selection also
            // fires onCheckedChanged and is reported to mListener.
            button.setOnCheckedChangeListener(this);
            group.addView(button);
        }
        mContentLayout.addView(group);
        group.check(selectionId);
    }

    /**
     * Rename and sort audio tracks.
     *
     * @param selectedItem the selected item
     * @param map the map
     * @param items the items
     * @return the int
     */
    private int renameAndSortAudioTracks(int selectedItem, Map<String, HlsPlayer.Track> map, HlsPlayer.Track[] items) {
        renameTracksIfRequired(map, items);
        return sortTracksAndGetCurrentSelection(selectedItem, items);
    }

    /**
     * Sort tracks and get current selection.
     *
     * @param selectedItem the selected item
     * @param items the items
     * @return the int
     */
    private int sortTracksAndGetCurrentSelection(int selectedItem, HlsPlayer.Track[] items) {

        // The selected track object is captured before sorting, because sorting moves it to a
        // different index.
        HlsPlayer.Track selected = null;
        // A negative index means nothing is selected, and it is returned unchanged.
        if (selectedItem >= 0){
            selected = items[selectedItem];
        }

        Arrays.sort(items, new Comparator<HlsPlayer.Track>() {
            @Override
            public int compare(HlsPlayer.Track lhs, HlsPlayer.Track rhs) {
                // Descending priority, e.g. 3, -1, 5 becomes 5, 3, -1. Arrays.sort on objects is
                // stable, so tracks with equal priority keep their relative order.
                return rhs.getPriority() - lhs.getPriority();
            }
        });

        return (selected != null) ? Arrays.asList(items).indexOf(selected) : selectedItem;
    }

    /**
     * Rename tracks if required.
     *
     * @param map the map
     * @param items the items
     */
    private void renameTracksIfRequired(Map<String, HlsPlayer.Track> map, HlsPlayer.Track[] items) {
        for(HlsPlayer.Track item : items){
            // Only the base language is looked up, e.g. "en-US" becomes "en".
            String languageCode = item.getLangCode().split("-")[0];;
            if(map.containsKey(languageCode)) {
                HlsPlayer.Track currentTrack = map.get(languageCode);
                // The track takes its display name and priority from the map entry; the items are
                // modified in place.
                item.setName(currentTrack.getName());
                item.setPriority(currentTrack.getPriority());
            }else{
                // Tracks whose language is not in the map get priority -1, so they sort after any
                // mapped track with a higher priority.
                item.setPriority((byte)-1);
            }
        }
    }

    /**
     * Sets the on item selection changed listener.
     *
     * @param listener the new on item selection changed listener
     */
    public void setOnItemSelectionChangedListener(OnItemSelectionChangedListener listener) {
        mListener = listener;
    }

    /**
     * Checks if is displayed.
     *
     * @return true, if is displayed
     */
    public boolean isDisplayed() {
        return displayed;
    }

    /* (non-Javadoc)
     * @see android.widget.PopupWindow#dismiss()
     */
    @Override
    public void dismiss() {
        // Only showAtLocation sets this flag, so isDisplayed() reflects only popups shown through
        // that method.
        displayed = false;
        super.dismiss();
    }

    /* (non-Javadoc)
     * @see android.widget.PopupWindow#showAtLocation(android.view.View, int, int, int)
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        displayed = true;
        super.showAtLocation(parent, gravity, x, y);
    }

    /* (non-Javadoc)
     * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        if (checked) {
            // These casts rely on the tags that add() sets on every button.
            int groupId = (Integer) button.getTag(R.id.group_id);
            boolean isAudio = (Boolean) button.getTag(R.id.is_audio);
            // The listener gets a new Track built from the visible label, not one of the Track
            // objects passed to add().
            String key = button.getText().toString();

            HlsPlayer.Track chosenTrack = new HlsPlayer.Track(key,-1,(byte)-1);

            // Only audio choices carry the language code on to the listener.
            if(isAudio){
                String languageCode = (String) button.getTag(R.id.language_code);
                chosenTrack.setLangCode(languageCode);
            }

            if (mListener != null) {
                mListener.onItemSelectionChanged(groupId, chosenTrack);
            }
        }
    }
}
