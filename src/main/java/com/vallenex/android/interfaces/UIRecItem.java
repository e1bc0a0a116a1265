package com.vallenex.android.interfaces;

import java.util.ArrayList;

/**
 * A recording as shown in the recordings lists, where a master item groups its children.
 */
public interface UIRecItem extends TvRecording
{
    ArrayList<UIRecItem> getRecChildren();

    boolean hasChildren();

    boolean isCurrentTask();

    boolean isForcedToSingle();

    /**
     * @param recording a recording
     * @return true if this item is the master of the given recording
     */
    boolean isMasterFor(TvRecording recording);

    boolean isMasterTask();

    void addChild(UIRecItem child);
}
