/*
 * Loads images for ImageViews or for Message callbacks through three tiers: an in-memory LruCache
 * keyed by hash, PNG files in a cache directory named after the hash's hashCode, and HTTP
 * downloads. Every request first goes to one decoder thread, which checks memory and then storage.
 * Misses are forwarded to a PoolScheduler that spreads them over four downloader threads, and
 * those threads write fetched images back to storage. ImageView results are posted through a
 * static Handler and applied only if the view's tag still holds the requested URL. Expired or
 * empty files are deleted when the decoder thread starts, and the file cache is trimmed by size
 * whenever the whole download pool goes idle.
 */
package com.vallenex.android.cachers;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.vallenex.android.R;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.utils.ItvLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

public class ImageCacher {
    private static final String TAG = ImageCacher.class.getSimpleName();

    /**
     * Memory cache budget of 4 MiB (4,194,304); sizeOf in the constructor counts bitmap bytes, so
     * this limit is in bytes, not entries.
     */
    private static final int MEM_CACHE_SIZE = 1024 * 1024 * 4;
    
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * initializes the class, and every BitmapDisplayer runs there.
     */
    private static Handler imgDisplayerHandler = new Handler();

    private File cacheDir;

    private final LruCache<String, Bitmap> bitmapCache;
    private static final int POOL_SIZE = 4;

    /**
     * Read by every queue manager thread and cleared by stop(), so it is volatile so that the loop
     * in run() sees the change.
     */
    private volatile boolean running = true;
    /**
     * Static, so constructing another ImageCacher replaces the client used by the downloads of all
     * instances.
     */
    private static Communicator httpClient;

	/*
     * drawables available as placeholders while posters are downloaded
	 */

    private Drawable mRestricted;
    private Drawable mDefaultVodPoster;
    private Drawable mDefaultSchedulePoster;
    private Drawable mDefaultFolderPoster;
    private Drawable mDefaultSeasonPoster;

    /**
     * remove old files from cache after this lifetime
     */
    private final long FLASH_CACHE_LIFE;


    /**
     * approximate size the quasi permanent file cache
     */
    private final long FLASH_CACHE_SIZE;

    
    /**
     * Sorts newest first: rhs is compared against lhs, so a file modified at 2000 ms sorts before
     * one modified at 1000 ms. The size trim in PoolScheduler.onIdle relies on this order to keep
     * recent files.
     */
    Comparator<File> dateModifiedComparator = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            return Long.compare(rhs.lastModified(), lhs.lastModified());
        }
    };
    
    /**
     * Thrown by a queue manager's getBitmap to mean the request should be retried; run() puts the
     * request back at the head of its queue instead of dropping it.
     */
    private static class GetImageException extends Exception {
		private static final long serialVersionUID = 1L;

		public GetImageException(Throwable e) {
            super(e);
        }
        
    }


    /**
     * Applies a loaded bitmap on the Handler thread. A null bitmap or a null view leaves the view
     * untouched.
     */
    private class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        ImageView imageView;
        String url;

        public BitmapDisplayer(Bitmap b, ImageView i, String u) {
            bitmap = b;
            imageView = i;
            url = u;
        }

        public void run() {
            if (bitmap != null) {
                if (imageView != null) {
                	try {
	                    // The view's tag is set to the latest requested URL in displayImage, so a
	                    // recycled view that has since asked for another image ignores this older
	                    // result.
	                    String tag = (String) imageView.getTag(R.id.image_cacher_tag);
	                    if (url.equals(tag)) {
	                        imageView.setImageBitmap(bitmap);
	                        if (imageView.getVisibility() == View.INVISIBLE) {
	                            imageView.setVisibility(View.VISIBLE);
	                        }
	                    }
                	} catch (Exception e) {
                		ItvLog.d(TAG, e.toString());
                	}
                }
            }
        }
    }

    /**
     * Entry point for every queued request. It checks memory and then storage, and its next
     * scheduler is the download pool.
     */
    private final ImageQueueManager decoderQueueManager;

    /**
     * The list's synchronized methods lock on the list itself, which is the same monitor that
     * ImageQueueManager takes with synchronized(mQueue) and synchronized(iQueue). Compound steps
     * in the two classes therefore exclude each other.
     */
    private class ManagerQueue<T extends RequestRef<?,?>> extends ArrayList<T> {
		private static final long serialVersionUID = 1L;

		/**
		 * Pending entries with the same uuid are dropped and recycled before the new one is
		 * appended. For views this means that only the newest request for an ImageView stays
		 * queued.
		 */
		public synchronized T push(T object) {
            clean(object);
            super.add(object);
            return object;
        }

        /**
         * Returns the entry with the highest priority; on a tie the earliest index wins because
         * the comparison is strict. The callers check that the list is non-empty first, since
         * remove(0) on an empty list would throw.
         */
        public synchronized T pop() {
            int size = this.size();
            long maxPriority = -1;
            int position = 0;
            for (int i = 0; i < size; i++) {
                long priority = this.get(i).getPriority();
                if (priority > maxPriority) {
                    maxPriority = priority;
                    position = i;
                }
            }
            return super.remove(position);
        }
        
        /**
         * Returns -1 for an empty queue, so an empty queue counts as lower than any positive
         * priority in PoolScheduler.schedule(MessageRef).
         */
        public synchronized long getMaxPriority() {
            int size = this.size();
            long maxPriority = -1;
            for (int i = 0; i < size; i++) {
                long priority = this.get(i).getPriority();
                if (priority > maxPriority) {
                    maxPriority = priority;
                }
            }
            return maxPriority;
        }

        /**
         * Only refs with a non-null uuid are deduplicated; MessageRef returns null, so messages
         * are never removed here.
         */
        private void clean(T ref) {
            if(ref.getUuid() != null) {
                for (int i = 0; i < this.size(); i++) {
                    if (ref.getUuid().equals(this.get(i).getUuid())) {
                        final T oldRef = this.remove(i);
                        oldRef.recycle();
                    }
                }
            }
        }
    }


    /**
     * Pairs a request with extra data; subclasses decide what identifies a duplicate (getUuid) and
     * how urgent the request is (getPriority).
     */
    private abstract class RequestRef<T, U> {
        final T request;
        final U extra;

        public RequestRef(T image, U extra) {
            request = image;
            this.extra = extra;
        }
        public abstract U getUuid();

        public abstract void recycle();

		public abstract long getPriority();
    }

    /**
     * The extra holds the image hash. equals and hashCode use it, so contains() in schedule finds
     * a pending message for the same image.
     */
    private class MessageRef extends RequestRef<Message, String> {
    	
        private long priority;

          public MessageRef(Message request, String extra) {
              super(request, extra);
              // By default a newer request has a larger timestamp and is popped first. A positive
              // arg2 replaces the timestamp; the same positive arg2 also disables file caching in
              // run(), where cacheImage is true only for arg2 == 0.
              priority = System.currentTimeMillis();
              if(request.arg2 > 0) {
            	  priority = request.arg2;
              }
          }

        @Override
        public String getUuid() {
            return null;
        }

        @Override
        public void recycle() {
            request.recycle();
        }

		/**
		 * Two refs are equal only when this one has a non-null hash and it equals the other's
		 * hash; a ref with a null hash equals nothing, not even itself.
		 */
		@Override
		public boolean equals(Object o) {
			return (o instanceof MessageRef && 
					extra != null && 
					(extra).equals(((MessageRef)o).extra));
		}

		@Override
		public int hashCode() {
			return extra != null ? (extra).hashCode() : super.hashCode();
		}

		@Override
		public long getPriority() {
			return priority;
		}
    }

    /**
     * The target ImageView is the uuid, so a second request for the same view replaces the pending
     * one. Priority is the creation time, so the most recent request is popped first.
     */
    private class ViewRef extends RequestRef<UrlHashPair, ImageView> {
		private final long priority;
    	private final String url;
    	private final String hash;
        public ViewRef(UrlHashPair request, ImageView extra) {
            super(request, extra);
            priority = System.currentTimeMillis();
            url = request.url;
            hash = request.hash;
        }

        /**
         * Nothing to release for a view request; the view is simply no longer referenced by the
         * queue.
         */
        @Override
        public ImageView getUuid() {
            return extra;
        }

        @Override
        public void recycle() {
        }

		@Override
		public long getPriority() {
			return priority;
		}
    }

    /**
     * A worker loop over two queues. Message requests are always served before view requests, and
     * misses go to nextManager when there is one. Subclasses supply getBitmap, which is a storage
     * read for the decoder and a network fetch for the pool threads.
     */
    private abstract class ImageQueueManager implements Runnable, Scheduler {
        /**
         * Written only by this manager's own thread; PoolScheduler reads it from other threads to
         * decide whether the whole pool is idle.
         */
        private boolean isIdle = true;
        private final Object lock = new Object();
        private final ManagerQueue<MessageRef> mQueue = new ManagerQueue<MessageRef>();
        private final ManagerQueue<ViewRef> iQueue = new ManagerQueue<ViewRef>();
        private final Scheduler nextManager;
        private final String name;

        public ImageQueueManager(String name, Scheduler next) {
            nextManager = next;
            this.name = name;
        }

        /**
         * When a request for the same hash is already pending, the new one is given priority 1,
         * far below any timestamp, so it is served only after the other work. push does not drop
         * the earlier ref, because MessageRef has no uuid.
         */
        public void schedule(MessageRef msg) {
        	synchronized (mQueue) {
        		// Example: a message for hash "a" is pending with priority 1700000000000; a second
        		// one for "a" gets priority 1 and is popped after every timestamped entry.
        		if(mQueue.contains(msg)) {
            		msg.priority = 1;
            	}
                mQueue.push(msg);
			}
            
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        /**
         * push drops any queued request for the same ImageView, then notifyAll wakes a run() loop
         * that may be waiting on lock.
         */
        @Override
        public void schedule(ViewRef ref) {
        	synchronized (iQueue) {
				iQueue.push(ref);
			}
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        /**
         * Each loop pass serves at most one request. With both queues empty it reports idle once
         * per idle period and waits on lock for up to 2 s, so a schedule() call or the timeout
         * lets it recheck running. An interrupt during wait raises InterruptedException, which
         * ends the thread.
         */
        public void run() {
        label:
            try {
                onPreRun();
                while (running) {
                    // isIdle stays true until work arrives, so onIdle fires only on the change
                    // from busy to idle, not on every 2 s timeout.
                    if (iQueue.size() == 0 && mQueue.size() == 0) {
                        if (!isIdle) {
                            isIdle = true;
                            onIdle();
                        }

                        synchronized (lock) {
                        	lock.wait(2000L);
						}
                    }

                    // Size is read without the lock, but only this thread pops from its own queues
                    // and other threads only add, so a non-zero size still holds when pop runs.
                    if (mQueue.size() != 0) {
                        isIdle = false;
                        final MessageRef msgRef;
                        synchronized (mQueue) {
                        	msgRef = mQueue.pop();
						}
                        final Message msg = msgRef.request;
                        final String hash = msgRef.extra;
                        final String url = (String) msg.obj;
                        // arg2 of 0 means the downloaded image is also written to flash; any other
                        // value fetches it without storing the file.
                        final boolean cacheImage = msg.arg2 == 0 ? true : false;

                        Bitmap bmp = getBitmapFromLruCache(hash);
                        if (null == bmp) {
                            // Only the pool managers throw here, on a socket timeout. The ref goes
                            // back to index 0 and continue retries it on the next pass, ahead of
                            // newer work only if its priority is still the highest.
                            try {
                                bmp = getBitmap(url, hash, cacheImage);
                            } catch (GetImageException e) {
                                ItvLog.w(TAG, e.toString());

                                // add(0, ...) bypasses push, so no deduplication happens for the
                                // retried ref.
                                synchronized (mQueue) {
                                    mQueue.add(0, msgRef);
								}

                                continue;
                            }

                            // A miss in the decoder goes on to the pool. A miss in a pool thread,
                            // whose nextManager is null, sends no message at all. Only non-empty
                            // bitmaps are cached in memory.
                            if (bmp == null && nextManager != null) {
                                nextManager.schedule(msgRef);
                            } else if (bmp != null && bmp.getByteCount() != 0) {
                                synchronized (bitmapCache) {
            						bitmapCache.put(hash, bmp);
								}
                            }
                        }

                        // The Message is sent from this worker thread with obj replaced by the
                        // bitmap, so obj no longer holds the URL.
                        if (bmp != null) {
                            msg.obj = bmp;
                            msg.sendToTarget();
                        }
                    } else if (iQueue.size() != 0) {
                        // Reached only when no message request is pending.
                        isIdle = false;
                        final ViewRef imageToLoad;
                        synchronized (iQueue) {
                        	imageToLoad = iQueue.pop();
						}
                        final String hash = imageToLoad.hash;

                        // A memory hit still goes through the Handler, so the view update always
                        // happens on the Handler's thread.
                        Bitmap bmp = getBitmapFromLruCache(hash);
                        if (null == bmp) {
                            try {
                                bmp = getBitmap(imageToLoad.url, hash, true);
                            } catch (GetImageException e) {
                                ItvLog.w(TAG, e.toString());

                                synchronized (iQueue) {
                                	iQueue.add(0, imageToLoad);
								}

                                continue;
                            }

                            // On a download miss nextManager is null, so a BitmapDisplayer with a
                            // null bitmap is posted, which changes nothing.
                            if (bmp == null && nextManager != null) {
                                //file is not on storage
                                nextManager.schedule(imageToLoad);
                            } else {
                                if (null != bmp) {
                                    synchronized (bitmapCache) {
                                        bitmapCache.put(hash, bmp);
									}
                                }

                                // The URL captured here is compared with the view's tag when the
                                // displayer runs, not now.
                                BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp, imageToLoad.extra, imageToLoad.url);
                                imgDisplayerHandler.post(bmpDisplayer);
                            }

                        } else {
                            //image loaded from memory cache, apply directly!
                            BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp, imageToLoad.extra, imageToLoad.url);
                            imgDisplayerHandler.post(bmpDisplayer);
                        }
                    }

                    // Thread.interrupted() clears the flag; the break leaves the try block and the
                    // thread ends.
                    if (Thread.interrupted()) {
                        break label;
                    }
                }
			} catch (InterruptedException e) {}
        }

        /**
         * Shares the bitmapCache lock with the callers in ImageCacher, because the cache is used
         * from the UI thread and from every worker.
         */
        @Nullable
        public final Bitmap getBitmapFromLruCache(String hash) {
            synchronized (bitmapCache) {
                return bitmapCache.get(hash);
            }
        }
        
        /**
         * Returning null means not found at this tier; throwing GetImageException means try again.
         */
        @Nullable
        public abstract Bitmap getBitmap(final String url, final String hash, boolean cache) throws GetImageException;

        /**
         * Runs once on the worker thread before the loop starts; the decoder uses it for startup
         * cleanup of the file cache.
         */
        public void onPreRun() {
        }

        public boolean isIdle() {
            return isIdle;
        }

        /**
         * Called from run() when the manager has just turned idle.
         */
        public void onIdle() {
        }
    }

    /**
     * Shared by a single ImageQueueManager and by the pool, so the decoder can forward misses
     * without knowing which one it talks to.
     */
    private interface Scheduler {
        void schedule(MessageRef msg);

        void schedule(ViewRef ref);

		boolean isIdle();

		void onIdle();
    }

    /**
     * responsible for downloading images. uses a pool of ImageQueueManager instances for downloading.
     * the size of the pool is given as constructor argument.
     */
    private class PoolScheduler implements Scheduler {

        /**
         * Number of downloader threads; the constructor receives POOL_SIZE (4).
         */
        int size;
        private Thread[] imageDownloaderPool;
        private ImageQueueManager[] downloaderQueuePool;

        /**
         * Starts at 0 and is pre-incremented, so the first view request goes to index 1, then 2,
         * 3, 0 and so on.
         */
        private volatile int counter;// increased after each scheduling

        /**
         * Every downloader is created with a null next manager, so a failed download ends there.
         * The threads start at minimum priority to stay behind UI work.
         */
        public PoolScheduler(int poolSize) {
            size = poolSize;

            imageDownloaderPool = new Thread[size];
            downloaderQueuePool = new ImageQueueManager[size];
            for (int i = 0; i < size; i++) {
                // Only SocketTimeoutException is turned into a retry; every other download failure
                // comes back from getBitmapFromNetwork as null.
                downloaderQueuePool[i] = new ImageQueueManager("downloader pool", null) {
                    @Override
                    public Bitmap getBitmap(String url, String hash, boolean cache) throws GetImageException {
                        try {
                            return getBitmapFromNetwork(url, hash, cache);
                        } catch (SocketTimeoutException e) {
                            throw new GetImageException(e);
                        }
                    }

                    @Override
                    public void onIdle() {
                        ItvLog.d(TAG, Thread.currentThread().getName() + " isIdle");
                        PoolScheduler.this.onIdle();
                    }
                };
                imageDownloaderPool[i] = new Thread(downloaderQueuePool[i], "image downloader pool thread " + i);
                imageDownloaderPool[i].setPriority(Thread.MIN_PRIORITY);
                imageDownloaderPool[i].start();
            }
        }

        @Override
        public void schedule(MessageRef msg) {
        	long priority = msg.getPriority();
            
            int lowestIndex = -1;
            int leastFilled = Integer.MAX_VALUE;
            
            int availableIndex = -1;
            int availableSize = Integer.MAX_VALUE;
            
            // Prefers the smallest queue whose highest pending priority is below the new
            // message's, so the message is served first there; otherwise it falls back to the
            // smallest queue. Example with priority 1000, max priorities [2000, 500, -1, 900] and
            // sizes [1, 3, 0, 2]: queues 1, 2 and 3 qualify, and queue 2 wins with size 0.
            for (int i = 0; i < size; i++) {
                ManagerQueue<?> queue = downloaderQueuePool[i].mQueue;
                long p = queue.getMaxPriority();
                int s = queue.size();
                //select ImageQueueManager with least pictures and lower priorities than given
				if(p < priority && availableSize > s) {
					availableSize = s;
					availableIndex = i;
				}
                //select ImageQueueManager with least pictures
                if (s < leastFilled) {
                    leastFilled = s;
                    lowestIndex = i;
                }
			}
            // Both indices are -1 only when size is 0; with four threads lowestIndex is always set
            // because every size is below Integer.MAX_VALUE.
            int index = availableIndex>=0 ? availableIndex : lowestIndex;
            downloaderQueuePool[index].schedule(msg);
        }

        @Override
        public void schedule(ViewRef ref) {
            // Plain round robin for view requests, with no look at queue load or priority.
            int index = ++counter % size;

            downloaderQueuePool[index].schedule(ref);
        }

        /**
         * True only when every downloader reports idle; the first busy one ends the scan.
         */
        @Override
        public boolean isIdle() {
        	boolean isIdle = true;
            for (ImageQueueManager iqm : downloaderQueuePool) {
				if(!iqm.isIdle) {
					isIdle = false;
					break;
				}
			}
            return isIdle;
        }

        /**
         * Every downloader calls this when it goes idle, but the trim runs only once all of them
         * are idle, so no download is writing a file while files are removed. A null listing or
         * any other failure is swallowed by the empty catch.
         */
        @Override
        public void onIdle() {
            if (isIdle()) {
                ItvLog.d(TAG, "image cacher pool isIdle");
                
                int count = 0;
                long totalSize = 0;
                try {
                    //delete files if cache size was reached
                    File[] files = cacheDir.listFiles();
                    long size = 0;
                    boolean startDeleting = false;
                    // Newest first, so the running total covers the most recent files and
                    // everything older than the limit is deleted.
                    Arrays.sort(files, dateModifiedComparator);
                    for (File file : files) {
                        if (startDeleting) {
                            final long length = file.length();
                            if (file.delete()) {
                                count++;
                                totalSize += length;
                            }
                        } else {
                            size += file.length();
                            // The file that pushes the total past the limit is kept, and only the
                            // older ones are deleted. Example with a 10 MB limit and files of 4,
                            // 4, 3 and 2 MB from newest: the total reaches 11 at the third, so
                            // only the 2 MB file is removed, and the log reports 11 MB.
                            if (size > FLASH_CACHE_SIZE) {
                                startDeleting = true;
                            }
                        }
                    }
                    if (count != 0) {
                        ItvLog.i(TAG, "max cache exceeded, removed " + count + " files, freed " + totalSize + " bytes. cache trimmed to " + size + " bytes");
                    } else {
                        ItvLog.i(TAG, "no files were removed");
                    }
                } catch (Exception e) {
                }
            } else {
                ItvLog.d(TAG, "image cacher pool isNOTIdle");
            }
        }
    }

    /**
     * Example: resources giving 30 and 50 produce a lifetime of 2,592,000,000 ms and a size of
     * 52,428,800 bytes. The size product is int until the final 1024L, so it is computed as a long
     * only at the last step.
     */
    public ImageCacher(Context context, Communicator _httpClient) {
        FLASH_CACHE_LIFE = TimeUnit.DAYS.toMillis(context.getResources().getInteger(R.integer.image_cache_lifetime));
        FLASH_CACHE_SIZE = context.getResources().getInteger(R.integer.image_cache_size) * 1024 * 1024L;

        // The Resources.getDrawable overload that takes a Theme exists only from Lollipop on, so
        // older devices use the overload without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	setDrawablesWithTheme(context);
        } else {
        	setDrawables(context);
        }

        boolean created = false;
        try {
            // Prefers app-specific external storage under Pictures and falls back to internal
            // files when it is unavailable (null) or throws. mkdirs runs only when the directory
            // is missing.
            cacheDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (cacheDir == null) {
                cacheDir = context.getFilesDir();
                if (!cacheDir.exists()) {
                    created = cacheDir.mkdirs();
                }
            } else {
                if (!cacheDir.exists()) {
                    created = cacheDir.mkdirs();
                }
            }
        } catch (Exception e) {
            ItvLog.d(TAG, "could not use external storage for caching, reason: " + e.toString());
            cacheDir = context.getFilesDir();
            if (!cacheDir.exists()) {
                created = cacheDir.mkdirs();
            }
        }

        if (created) {
            ItvLog.d(TAG, "cache dir created " + cacheDir.getAbsolutePath());
        }
        ItvLog.d(TAG, "using " + cacheDir.getAbsolutePath() + " for caching images");

        // The four downloader threads start here, before the decoder that forwards work to them.
        Scheduler downloaderQueueManager = new PoolScheduler(POOL_SIZE);

        decoderQueueManager = new ImageQueueManager("decoder", downloaderQueueManager) {
            @Override
            @Nullable
            public Bitmap getBitmap(String url, String hash, boolean cache) throws GetImageException {
                ItvLog.d(TAG, "getting bitmap from storage " + url + " hash " + hash);
                return getBitmapFromStorage(hash);
            }

            // Runs on the decoder thread before it takes any request. It removes files older than
            // FLASH_CACHE_LIFE and zero-length files, which storage reads treat as misses anyway.
            @Override
            public void onPreRun() {

                // Example with a 30-day lifetime: any file last modified more than 2,592,000,000
                // ms ago is deleted.
                final long lastValidTime = System.currentTimeMillis() - FLASH_CACHE_LIFE;
                final File[] files = cacheDir.listFiles();
                if (null == files) {
                    return;
                }
                int countDeleteFiles = 0;
                long deletedSize = 0;
                long remainingSize = 0;
                for (File file : files) {
                    // deletedSize is added before delete() is tried, so it also counts files whose
                    // deletion failed.
                    if (file.lastModified() < lastValidTime || (file.exists() && file.length() == 0)) {
                        deletedSize += file.length();
                        if (file.delete()) {
                            countDeleteFiles++;
                        }
                    } else {
                        remainingSize += file.length();
                    }
                }

                int remainingFiles = files.length - countDeleteFiles;
                ItvLog.i(TAG, "deleted " + countDeleteFiles + " old files totaling " + deletedSize + " bytes. remaining cache " + remainingFiles + " files totaling " + remainingSize + " bytes.");
            }
        };

        // Minimum priority keeps cache lookups and decoding from competing with the UI thread.
        final Thread imageDecoderThread = new Thread(decoderQueueManager, "Image Decoder Thread");
        imageDecoderThread.setPriority(Thread.MIN_PRIORITY);
        imageDecoderThread.start();

        httpClient = _httpClient;

        // sizeOf returns bytes, so the 4 MiB limit holds about four bitmaps of 1 MiB each, for
        // example 512x512 at 4 bytes per pixel.
        bitmapCache = new LruCache<String, Bitmap>(MEM_CACHE_SIZE) {
            @Override
            public int sizeOf(String k, Bitmap v) {
                return v.getByteCount();
            }
        };
    }

	/**
	 * Loads the five placeholders with the context theme applied; the order of these calls does
	 * not matter.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setDrawablesWithTheme(Context context) {
		mRestricted = context.getResources().getDrawable(R.drawable.poster_restricted, context.getTheme());
		mDefaultVodPoster = context.getResources().getDrawable(R.drawable.default_vod_poster, context.getTheme());
		mDefaultSchedulePoster = context.getResources().getDrawable(R.drawable.default_epg_poster, context.getTheme());
		mDefaultFolderPoster = context.getResources().getDrawable(R.drawable.default_folder_poster, context.getTheme());
		mDefaultSeasonPoster = context.getResources().getDrawable(R.drawable.default_season_poster, context.getTheme());
	}

	/**
	 * Pre-Lollipop path: the same five drawables, loaded without a theme.
	 */
	private void setDrawables(Context context) {
        mRestricted = context.getResources().getDrawable(R.drawable.poster_restricted);
        mDefaultVodPoster = context.getResources().getDrawable(R.drawable.default_vod_poster);
        mDefaultSchedulePoster = context.getResources().getDrawable(R.drawable.default_epg_poster);
        mDefaultFolderPoster = context.getResources().getDrawable(R.drawable.default_folder_poster);
        mDefaultSeasonPoster = context.getResources().getDrawable(R.drawable.default_season_poster);
	}

	/**
     * set resource as placeholder of target ImageView while images are fetched
     */
    private void setDefaultImage(CommonInfo itvObject, ImageView imageView) {

        // Makes the view visible and shows a placeholder picked from the object's type while the
        // real image loads.
        if (imageView.getVisibility() == View.INVISIBLE)
            imageView.setVisibility(View.VISIBLE);

        switch (itvObject.getType()) {
            case CATEGORY:
            case RECOMMENDATION:
				imageView.setImageDrawable(mDefaultFolderPoster);
                break;
            case TV_SCHEDULE:
            case RECORDING:
				imageView.setImageDrawable(mDefaultSchedulePoster);
                break;
            case SEASON:
				imageView.setImageDrawable(mDefaultSeasonPoster);
                break;
            case TV_CHANNEL:
                // Channels get no placeholder: the previous image is cleared and the view is left
                // empty.
                imageView.setImageBitmap(null);
                break;
            case USER_ACCOUNT:
                imageView.setImageResource(R.drawable.log_in_avatar_00);
                break;
            default:
				imageView.setImageDrawable(mDefaultVodPoster);
                break;
        }
    }

    /**
     * Passes zero stack dimensions on to the full overload.
     */
    public void displayImage(CommonInfo itvObject, ImageUsage usage, int width, int height, ImageView imageView, @NonNull ItvEdgeManager edgeManager) {
        displayImage(itvObject, usage, width, height, 0, 0, imageView, edgeManager);
    }

    /**
     * The edge manager builds both the URL and the cache key from the same arguments, so one image
     * at one size maps to one hash.
     */
    public void displayImage(CommonInfo itvObject, ImageUsage usage, int width, int height, int stackWidth, int stackHeight, ImageView imageView, @NonNull ItvEdgeManager edgeManager) {
        String url = edgeManager.getThumbnail(itvObject, usage, width, height, stackWidth, stackHeight);
        String hash = edgeManager.getThumbnailHash(itvObject, usage, width, height, stackWidth, stackHeight);

        displayImage(itvObject, imageView, url, hash);
    }
    
    /**
     * For restricted objects this shows the restricted drawable and loads nothing. Otherwise the
     * placeholder shows first, and a fetch is started only when a URL exists.
     */
    public void displayImage(CommonInfo itvObject, ImageView imageView, String url, String hash) {
    	imageView.setColorFilter(null);
        // Set before any lookup, so a displayer still pending for this view with an older URL will
        // see a mismatch and skip it.
        imageView.setTag(R.id.image_cacher_tag, url);
        if (itvObject.isRestricted()) {
        	imageView.setVisibility(View.VISIBLE);
        	imageView.setImageDrawable(mRestricted);
        } else {
        	setDefaultImage(itvObject, imageView);
        	if(null != url) {
        		displayImage(url, hash, imageView);
        	}
        }
    }
    
    /**
     * Invalid dimensions return without sending the Message, so the caller gets no reply at all. A
     * missing URL is answered at once with obj set to null.
     */
    public void displayImage(CommonInfo itvObject, ImageUsage usage, int width, int height, Message msg, @NonNull ItvEdgeManager edgeManager) {
    	if(0 >= width || 0 >= height) {
    		ItvLog.e(TAG, "image requested with invalid dimensions "+width+":"+height);
    		return;
    	}
        String url = edgeManager.getThumbnail(itvObject, usage, width, height, 0, 0);

        if (url == null) {
            //no thumbnail available
            msg.obj = null;
            msg.sendToTarget();
        } else {
        	String hash = edgeManager.getThumbnailHash(itvObject, usage, width, height, 0, 0);
            displayImage(url, hash, msg, itvObject, usage);
        }
    }
    
    /**
     * Expects the caller to have put the URL in msg.obj. The same size check as above applies, and
     * the width and height are used only for that check.
     */
    public void displayImage(String hash, int width, int height, Message msg) {
    	if(0 >= width || 0 >= height) {
    		ItvLog.e(TAG, "image requested with invalid dimensions "+width+":"+height);
    		return;
    	}
        String url = (String)msg.obj;
        displayImage(url, hash, msg, null, null);
    }
    
    /**
     * Answers on the caller's thread for a memory hit or a missing image; otherwise the Message is
     * queued and sent later from a worker thread. A null Message is logged and ignored.
     */
    public void displayImage(String url, String hash, Message msg, CommonInfo itvObject, ImageUsage usage) {
    	
        if (null == msg) {
        	ItvLog.d(TAG, "Message is null!");
            return;
        }

        // When an object and usage are given, an image is fetched only if the object has an image
        // for that usage or a thumbnail; if it has neither, obj is null in the reply.
        if(null != itvObject && null != usage) {
        	Object imageURL = itvObject.getImage(usage);
    		if(null == imageURL) {
		    	imageURL = itvObject.getThumbnail();
	    		if(null == imageURL) {
	    			msg.obj = null;
	    			msg.sendToTarget();
	    			return;
	    		}
    		}
        }

        // The queue managers read the URL from msg.obj, so it must be set before queueing.
        msg.obj = url;

        Bitmap bmp;
        synchronized (bitmapCache) {
        	bmp = bitmapCache.get(hash);
		}
        if (null != bmp) {
        	msg.obj = bmp;
        	msg.sendToTarget();
        } else {
        	// arg2 still holds whatever the caller set; it decides both the queue priority and
        	// whether the downloaded file is kept.
        	queueImageForDecoding(hash, msg);
        }
    }

    /**
     * Applies a memory hit straight away on the calling thread; a miss goes to the decoder with
     * the view as the dedupe key.
     */
    private void displayImage(final String url, final String hash, final ImageView imageView) {
        if (null != imageView) {
        	Bitmap bmp = null;
            synchronized (bitmapCache) {
            	bmp = bitmapCache.get(hash);
			}
            if (null != bmp) { // should be in memory, is in cache?
                imageView.setImageBitmap(bmp);
                if (imageView.getVisibility() == View.INVISIBLE)
                    imageView.setVisibility(View.VISIBLE);
            } else {
                queueImage(url, hash, imageView);
            }
        }
    }

    /**
     * Clears only the memory tier, without taking the bitmapCache lock used elsewhere; files stay,
     * and the return value is always -1.
     */
    public int purgeCache() {
        bitmapCache.evictAll();
        return -1;
    }

    /**
     * Wrapping the Message with its hash lets the decoder queue spot duplicates for the same
     * image.
     */
    private void queueImageForDecoding(String hash, Message msg) {
        MessageRef msgRef = new MessageRef(msg, hash);
        decoderQueueManager.schedule(msgRef);
    }

    /**
     * Any request still pending for this view is dropped when the new ref is pushed.
     */
    private void queueImage(String url, String hash, ImageView imageView) {
        ViewRef p = new ViewRef(new UrlHashPair(url, hash), imageView);
        decoderQueueManager.schedule(p);
    }

    /**
     * Returns null for a missing file, an empty file or a file that cannot be decoded, so the
     * decoder forwards the request to the pool in each of those cases.
     */
    private Bitmap getBitmapFromStorage(String hash) {
        // The file name must match the one getBitmapFromNetwork writes, which is the decimal
        // String.hashCode of the hash, possibly negative.
        final String filename = String.valueOf(hash.hashCode());
        File f = new File(cacheDir, filename);
        if (f.exists() && f.length() > 0) {
            ItvLog.d(TAG, "will load hash " + hash + " path " + f.getPath() + " size " + f.length());
            Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
            if (null != bitmap) {
                return bitmap;
            }
        }

        return null;
    }

  /**
   * A non-200 response, an undecodable body or any exception other than a socket timeout gives
   * null. Timeouts are logged and rethrown so the pool thread can retry.
   */
  private Bitmap getBitmapFromNetwork(String url, String hash, boolean cacheImage) throws SocketTimeoutException {
    final long startTime = System.currentTimeMillis();
    Bitmap bitmap = null;
    try {

      // The URL string is parsed here, so a malformed URL ends in the generic catch and the method
      // returns null.
      final Communicator.HttpResponse response = httpClient.get(
              new URL(url), null);

      final InputStream responseInputStream = response.stream;


      // The stream is closed in both branches after use; an exception thrown before close() skips
      // it.
      if (response.code == HttpURLConnection.HTTP_OK) {
        if (responseInputStream == null) {
          ItvLog.d(TAG, "got null stream from " + url);
        }

        bitmap = BitmapFactory.decodeStream(responseInputStream);
        response.close();

        if (null != bitmap) {
          final long fetchTime = System.currentTimeMillis() - startTime;
          ItvLog.d(TAG, "loading " + url + " took " + fetchTime + "ms");
          // Write the image to flash.
          if (cacheImage) {
            // The file is written on the downloader thread before the bitmap goes back to the run
            // loop, so a later decoder pass can find it in storage.
            final File file = new File(cacheDir, String.valueOf(hash.hashCode()));
            writeFile(bitmap, file);
          }
        } else {
          final long fetchTime = System.currentTimeMillis() - startTime;
          ItvLog.d(TAG, "loading " + url + " took " + fetchTime + "ms and returned null image");
        }
      } else {
        ItvLog.d(TAG, "loading " + url + " returned http code " + response.code);

        response.close();
      }
    } catch (SocketTimeoutException e) {
        // Passed up unchanged so PoolScheduler's getBitmap can wrap it in GetImageException.
        ItvLog.w(TAG, e.toString());
        throw e;
    } catch (Exception e) {
        ItvLog.w(TAG, url + " download failed " + e.toString());
    }

    return bitmap;
  }


    /**
     * A null bitmap leaves a zero-length file, which storage reads treat as a miss and the
     * decoder's startup cleanup deletes.
     */
    private void writeFile(Bitmap bmp, File f) {

        if (null == bmp) {
            // create empty file as placeholder
            try {
                if (f.createNewFile()){
            		ItvLog.d(TAG, "empty file created");
            	}
            } catch (IOException e) {
                ItvLog.e(TAG, e.toString());
            }
            return;
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            // PNG is lossless, so Android ignores the quality value of 95.
            bmp.compress(Bitmap.CompressFormat.PNG, 95, fos);
        } catch (Exception e) {
            // A partly written file is removed so a later read does not find a broken image.
            if (f.delete()) {
                ItvLog.d(TAG, "file caching failed, deleted " + e.toString());
            }
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (Exception ignore) {
                    // ignore
                }
            }
        }
    }

    /**
     * Deletes every file in the cache directory; the memory cache is left as it is, and a null
     * listing does nothing.
     */
    public void clearHardCache() {
        int count = 0;
        File[] files = cacheDir.listFiles();
        if (null != files) {
            for (File f : files) {
                if (f.delete()) {
                    count++;
                }
            }
            ItvLog.d(TAG, "deleted " + count + " of " + files.length);
        }
    }

    /**
     * Worker threads see this on their next loop check, which can take up to the 2 s wait or the
     * length of a download in progress.
     */
    public void stop() {
        this.running = false;
    }

    /**
     * Key and address of one view request; only ImageCacher can build it, because the constructor
     * is private.
     */
    public static class UrlHashPair {
    	private final String url;
    	private final String hash;
        private UrlHashPair(String url, String hash) {
        	this.url = url;
			this.hash = hash;
		}
    }
}
