package com.vallenex.android;

import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class implemented by all {@link com.vallenex.android.interfaces.CommonInfo CommonInfo} object managers
 *
 */
public abstract class AbsDataManager extends MultithreadedExecutor {
	/**
	 * A single static listener for all managers, held weakly so it is not kept alive here. It
	 * starts empty, so notifications only log until one is set.
	 */
	private static WeakReference<DataUpdateListener> dataUpdater = new WeakReference<DataUpdateListener>(null);
	protected final ItvEdgeManager edgeManager;
	
	protected AbsDataManager(@NonNull ItvEdgeManager edgeManager) {
		this.edgeManager = edgeManager;
	}

	/**
	 * Asynchronously puts a thumbnail of the default image type for specified CommonInfo object on the passed ImageView
	 * @param item the CommonInfo object
	 * @param thumbnailWidth
	 * @param thumbnailHeight
	 * @param img the ImageView
	 */
	public final void putThumbnail(CommonInfo item, int thumbnailWidth, int thumbnailHeight, ImageView img) {
		// item must not be null, because its default image usage is read here.
		putThumbnail(item, item.getDefaultImageUsage(), thumbnailWidth, thumbnailHeight, img);
	}

	/**
	 * Asynchronously puts a thumbnail of the specified image type for specified CommonInfo object on the passed ImageView
	 * @param item the CommonInfo object
	 * @param usage the {@link ImageUsage} type
	 * @param thumbnailWidth
	 * @param thumbnailHeight
	 * @param img the ImageView
	 */
	public final void putThumbnail(CommonInfo item, ImageUsage usage, int thumbnailWidth, int thumbnailHeight, ImageView img) {
		ItvSession.getInstance().getImageManager().displayImage(item, usage, thumbnailWidth, thumbnailHeight, img, this.edgeManager);
	}

	/**
     * Asynchronously puts a thumbnail of the specified image type for specified CommonInfo object on the passed ImageView
     * @param item the CommonInfo object
     * @param usage the {@link ImageUsage} type
     * @param thumbnailWidth
     * @param thumbnailHeight
     * @param stackWidth
     * @param stackHeight
     * @param img the ImageView
     */
    public final void putThumbnail(CommonInfo item, ImageUsage usage, int thumbnailWidth, int thumbnailHeight, int stackWidth, int stackHeight, ImageView img) {
        ItvSession.getInstance().getImageManager().displayImage(item, usage, thumbnailWidth, thumbnailHeight, stackWidth, stackHeight, img, this.edgeManager);
    }

	/**
	 * <p>Retrieves the data associated with the given URI. Anything with a valid content type can be possible.</p>
	 * <p>The URI is parsed by the session's {@link ItvEdgeManager}, its content type is used to look up the
	 * {@link ItvObjectType}, whose default {@link AbsDataManager} creates the CommonInfo object.</p>
	 *
	 * <p>Usage:</p>
	 * <ul>
	 * <li> <code>CommonInfo content = AbsDataManager.get(assetUri);</code> </li>
	 * <li> <code>Program program = AbsDataManager.get(eventUri);</code> </li>
	 * <li> <code>CommonInfo channel = AbsDataManager.get(channelUri);</code> </li>
	 * </ul>
	 *
	 * @param remoteUri origin URI for the content
	 * @return CommonInfo object corresponding to the URI, or <code>null</code> otherwise
	 * @throws EdgeCommException
	 * @throws IOException
	 * @throws InstantiationException
	 * @throws JSONException
	 */
	public static <T extends CommonInfo> T get(String remoteUri) throws EdgeCommException, IOException, InstantiationException, JSONException {
		return get(remoteUri, ItvSession.getInstance().getEdgeManager());
	}

	/**
	 * Using a specific {@link ItvEdgeManager} instance, retrieve the data associated with the given
	 * URI. See method documentation for the edge-manager-less version {@link #get(String)}.
	 * @param remoteUri
	 * @param edgeManager
	 * @return
	 * @throws EdgeCommException
	 * @throws IOException
	 * @throws InstantiationException
	 * @throws JSONException
	 */
	public static <T extends CommonInfo> T get(String remoteUri, ItvEdgeManager edgeManager) throws EdgeCommException, IOException, InstantiationException, JSONException {
		// A null edge manager is reported as InstantiationException, so callers handle it like any
		// other failure to create the object.
		if (edgeManager == null) {
			throw new InstantiationException("ItvEdgeManager is missing");
		}
		JSONObject parsed = edgeManager.parseUri(remoteUri);

		T retVal = null;
		// Without a contentType, or without a default manager for the type, the result is null
		// rather than an exception.
		final String contentType = parsed.optString("contentType", null);
		if (contentType != null) {
			final ItvObjectType type = ItvObjectType.valueOf(contentType);
			if (type != null) {
				final AbsDataManager manager = type.getDefaultDataManager();
				if (manager != null) {
					// The return type is unchecked, so a wrong expected type fails with a cast
					// error at the caller's assignment, not here.
					retVal = manager.parse(parsed);
				}
			}
		}

		return retVal;
	}

	/**
	 * Retrieves and returns this object based on the partial instance passed in. If the object cannot be found, an exception will be thrown.
	 * @param referenceObject A reference to the CommonInfo object required to be retrieved.
	 * @return The fully populated CommonInfo object, or an exception.
	 * @throws EdgeCommException if there was an issue communicating with the Edge
	 * @throws IOException An error occurred getting the result
	 * @throws InstantiationException The object could not be found
	 */
	public abstract <T extends CommonInfo> T get(CommonInfo referenceObject) throws EdgeCommException, IOException, InstantiationException;

	/**
	 * Creates and returns this object based on the JSONObject passed in. If the object cannot be created, an exception will be thrown.
	 * @param parsed A parsed URI as {@link JSONObject}. See {@link #get(String)} for contents
	 * @return
	 * @throws EdgeCommException if there was an issue communicating with the Edge
	 * @throws InstantiationException The object could not be retrieved and/or created
	 */
	public abstract <T extends CommonInfo> T parse(JSONObject parsed) throws EdgeCommException, InstantiationException;
	
	/**
	 * Sets the {@link DataUpdateListener} for retrieval updates sent by implementers of this class.
	 * @param meImplementer The {@link DataUpdateListener} implementer
	 * @deprecated Use {@link #setDataUpdateListener(DataUpdateListener)} instead
	 */
	@Deprecated
	public static void setMinervaActivity(DataUpdateListener meImplementer) {
		setDataUpdateListener(meImplementer);
	}
	
	/**
	 * Sets the {@link DataUpdateListener} for retrieval updates sent by implementers of this class.
	 * @param dataUpdateListener The {@link DataUpdateListener} implementer, or <code>null</code> to clear it
	 */
	public static void setDataUpdateListener(DataUpdateListener dataUpdateListener) {
		if (dataUpdateListener != null) {
			// Each non-null call makes a new reference. Passing null clears the current one, so
			// the listener no longer receives updates.
			dataUpdater = new WeakReference<DataUpdateListener>(dataUpdateListener);
		} else {
			dataUpdater.clear();
		}
	}
	
	/**
	 * Notify the listener of an update on the UI thread
	 * @param source the updated object
	 * @param e the error that occurred, if any
	 */
	protected void notifyForUpdate(final CommonInfo source, final Exception e) {
		// The listener is looked up when the runnable runs on the UI thread, so a listener set or
		// cleared in between is the one that counts.
		ItvSession.getInstance().postOnUIThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Inside the Runnable, this is the runnable, so the manager is passed
					// explicitly.
					getDataUpdateListener().onDataManagerUpdate(AbsDataManager.this, source, e);
				} catch (IllegalStateException e1) {
					//no listener is set; log instead of throwing
					ItvLog.e(getClass().getSimpleName(), "Failed notifyForUpdate()", e1);
				}
			}
		});
	}
	
	/**
	 * Throws when no listener was set or it has been collected; notifyForUpdate logs that case.
	 */
	private DataUpdateListener getDataUpdateListener() throws IllegalStateException {
		DataUpdateListener ret = dataUpdater.get();
		if (ret == null) {
			throw new IllegalStateException("No activity set");
		}
		return ret;
	}
}
