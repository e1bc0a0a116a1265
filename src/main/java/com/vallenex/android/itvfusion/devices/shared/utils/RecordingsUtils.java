package com.vallenex.android.itvfusion.devices.shared.utils;

import android.support.annotation.NonNull;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.constants.ExternalSourceType;

/**
 * Static helpers only.
 */
public class RecordingsUtils {
    /*
     * Builds a placeholder object carrying only the given URI and the parsed external source type.
     */
    @NonNull
    public static ItvCommonObject getDummyCommonObject(String mediaUri, String sourceType) {
        ItvCommonObject receivedContent = new ItvCommonObject();
        receivedContent.setUri(mediaUri);
        receivedContent.setExternalSourceType(ExternalSourceType.parse(sourceType));
        return receivedContent;
    }
}
