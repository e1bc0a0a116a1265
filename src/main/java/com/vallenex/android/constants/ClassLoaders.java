/*
 * Pairs each listed data class with the class loader that loaded it, captured once when the enum
 * initializes, and lets callers find the entry for an object by its exact runtime class.
 */
package com.vallenex.android.constants;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.recommendations.ItvRatedObject;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.backoffice.tv.ItvProgramObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.vod.ItvTrailerObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;

public enum ClassLoaders {
    ITV_COMMON_OBJECT(ItvCommonObject.class),
    ITV_CHANNEL_OBJECT(ItvChannelObject.class),
    ITV_PROGRAM_OBJECT(ItvProgramObject.class),
    ITV_TV_ASSET_OBJECT(ItvTvAssetObject.class),
    ITV_RATED_OBJECT(ItvRatedObject.class),
    ITV_TRAILER_OBJECT(ItvTrailerObject.class),
    ITV_VOD_ASSET_OBJECT(ItvVodAssetObject.class),
    USER_ACCOUNT_OBJECT(UserAccountObject.class);

    public final ClassLoader loader;
    public final Class<?> clazz;

    /**
     * Reads the loader from the class itself, so each entry's loader is whatever loaded that
     * class; no loader is created here.
     */
    ClassLoaders(Class<?> clazz) {
        this.clazz = clazz;
        this.loader = clazz.getClassLoader();
    }

    /**
     * Scans the entries in declaration order comparing classes by identity, so an instance of a
     * subclass of a listed class does not match; a null object or an unlisted class yields null.
     */
    public static ClassLoaders getForObject(Object obj) {
        if (obj != null) {
            Class<?> objClazz = obj.getClass();
            for (ClassLoaders item : values()) {
                if (item.clazz == objClazz) {
                    return item;
                }
            }
        }
        return null;
    }
}
