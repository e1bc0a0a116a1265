/*
 * Extends the cast library's mini controller so that it tells registered listeners when its
 * visibility really changes, and fills its title and subtitle from the remote media's metadata
 * where it can. Listeners are held through weak references, so registering one does not keep it
 * alive. Entries whose listener has been collected are skipped when notifying but stay in the
 * list. setTitle sends locked or loading states to setLoadingOrRestrictedTitle, which hides
 * play/pause and blanks the subtitle. Every other state shows play/pause and prefers the two lines
 * that MediaMetadataFactory builds from the remote media info.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.android.libraries.cast.companionlibrary.widgets.MiniController;
import com.vallenex.android.itvfusion.devices.shared.interfaces.ViewVisibilityListener;
import com.vallenex.android.itvfusion.devices.shared.utils.MediaMetadataFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * MiniController widget that also reports visibility changes to listeners.
 */
public class MiniCastController extends MiniController {

    /** The listeners. */
    private List<WeakReference<ViewVisibilityListener>> listeners = new ArrayList<>();

    /**
     * Instantiates a new mini cast controller.
     *
     * @param context the context
     */
    public MiniCastController(Context context) {
        super(context);
    }

    /**
     * Instantiates a new mini cast controller.
     *
     * @param context the context
     * @param attrs the attrs
     */
    public MiniCastController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds the visibility listener.
     *
     * @param listener the listener
     */
    public void addVisibilityListener(ViewVisibilityListener listener) {
        // Each call adds a new entry, so a listener added twice is held twice and needs two
        // removeVisibilityListener calls to be dropped.
        listeners.add(new WeakReference<>(listener));
    }

    /**
     * Removes the visibility listener.
     *
     * @param listener the listener
     */
    public void removeVisibilityListener(ViewVisibilityListener listener) {
        // Matches by identity with the referent and removes only the first match. A collected
        // entry returns null, so it never matches a non-null argument and is not pruned here.
        for (int i = 0; i < listeners.size(); i++) {
            WeakReference<ViewVisibilityListener> listenerRef = listeners.get(i);
            if (listenerRef.get() == listener) {
                listeners.remove(i);
                break;
            }
        }
    }

    /* (non-Javadoc)
     * @see android.view.View#setVisibility(int)
     */
    @Override
    public void setVisibility(int visibility) {
        // Visibility is read before and after the super call so that listeners hear only of a real
        // change. For example, VISIBLE to VISIBLE notifies nobody, while VISIBLE to GONE passes
        // (this, VISIBLE, GONE).
        int oldVisibility = getVisibility();
        super.setVisibility(visibility);
        int newVisibility = getVisibility();
        if (oldVisibility != newVisibility) {
            for (int i = 0; i < listeners.size(); i++) {
                // The referent is null once the listener has been garbage collected, and such
                // entries are skipped.
                ViewVisibilityListener listener = listeners.get(i).get();
                if(listener != null){
                    listener.onVisibilityChanged(this, oldVisibility, newVisibility);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.google.android.libraries.cast.companionlibrary.widgets.MiniController#setTitle(java.lang.String, com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager.CastParentalStatus)
     */
    @Override
    public void setTitle(String title, VideoCastManager.CastParentalStatus castParentalStatus) {
        Pair<String, String> lines = null;
        if (VideoCastManager.CastParentalStatus.LOCKED == castParentalStatus ||
                VideoCastManager.CastParentalStatus.LOADING == castParentalStatus) {
            setLoadingOrRestrictedTitle(title, castParentalStatus);
        } else {
            setPlayPauseVisibility(true);
            // If the cast manager reports no connection or a transient disconnection, lines stays
            // null and the caller's title is shown without a subtitle.
            try {
                VideoCastManager castManager = VideoCastManager.getInstance();
                MediaInfo info = castManager.getRemoteMediaInformation();
                if (info != null) {
                    lines = MediaMetadataFactory.asPair(getContext(), info.getMetadata());
                }
            } catch (TransientNetworkDisconnectionException | NoConnectionException ignore) {
            }

            if (lines != null) {
                // Whatever status came in on this branch, the superclass receives UNLOCKED.
                super.setTitle(lines.first, VideoCastManager.CastParentalStatus.UNLOCKED);
                setSubtitle(lines.second);
            } else {
                super.setTitle(title, VideoCastManager.CastParentalStatus.UNLOCKED);
            }
        }
    }

    /**
     * Sets the loading or restricted title.
     *
     * @param title the title
     * @param castParentalStatus the cast parental status
     */
    public void setLoadingOrRestrictedTitle(String title, VideoCastManager.CastParentalStatus castParentalStatus){
        setPlayPauseVisibility(false);
        super.setTitle(title, castParentalStatus);
        // Clears any subtitle left over from an earlier metadata title.
        super.setSubtitle("");
    }
}
