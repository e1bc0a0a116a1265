package com.vallenex.android.interfaces;

import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;

import java.util.List;

/**
 * The common data of every content object: uri, title, description, images and playback flags.
 * Implemented by {@link com.vallenex.android.interfaces.impl.CommonInfoImpl}.
 */
public interface CommonInfoUnit extends Parcelable
{
    /**
     * Get the uri which identifies the object on the backoffice.
     * @return the uri
     */
    String getUri();

    void setUri(String uri);

    String getTitle();

    void setTitle(String title);

    String getDescription();

    String getContentId();

    /**
     * Get the uri of the children list of the object.
     * @return the children uri
     */
    String getChildren();

    String getThumbnail();

    /**
     * The sub object id to report to analytics.
     * @return the analytics sub object id, may be {@code null}
     */
    String getAnalyticsSubObjectId();

    /**
     * Get the first image with the given usage.
     * @param usage the image usage
     * @return the image, or {@code null} if none matches
     */
    ItvCommonObject.Image getImage(ImageUsage usage);

    /**
     * @deprecated use {@link #getImage(ImageUsage)}
     */
    @Deprecated
    ItvCommonObject.Image getImage();

    boolean hasImage(ImageUsage usage);

    /**
     * @deprecated use {@link #hasImage(ImageUsage)}
     */
    @Deprecated
    boolean hasDefaultImage();

    /**
     * @deprecated use {@link #getImage(ImageUsage)}
     */
    @Deprecated
    ImageUsage getDefaultImageUsage();

    List<ItvCommonObject.Image> getImages();

    void setImages(List<ItvCommonObject.Image> images);

    ExternalSourceType getExternalSourceType();

    /**
     * Whether the object can technically be played on this device.
     * @return true if technically playable
     */
    boolean isTechnicallyPlayable();

    boolean isTranscoderAvailable();

    boolean isPlaybackDisabled();

    boolean isDecryptionDisabled();
}
