/*
 * Runs a started-only background service that pages photo metadata from a remote API, caches
 * thumbnails on disk, serves cached thumbnail bitmaps and downloads single full-size images. Each
 * command arrives as an Intent and is handed to a task on its own single-thread executor. The task
 * signs its requests through OAuth.getSignedRequests, then chains callbacks for metadata,
 * thumbnails, count or download. Results are posted through DoOnMainThread to a main-looper
 * Handler, which alone updates totalCount, the loaded metadata list and the finished flag before
 * notifying the static Listener. A busy flag on each task keeps at most one task of each kind in
 * flight.
 */
package com.velritec.docomo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.velritec.docomo.OAuth.Method;
import com.velritec.docomo.OAuth.SignedRequestsCallback;
import com.velritec.docomo.OAuth.SignedRequestsCallback.UriAndHeader;
import com.velritec.docomo.api.Cancelable;
import com.velritec.docomo.api.Download;
import com.velritec.docomo.api.Metadata;
import com.velritec.docomo.api.Metadata.Content;
import com.velritec.docomo.api.Metadata.CountContent;
import com.velritec.docomo.api.Response;
import com.velritec.docomo.api.Thumbnails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class PhotoCollectionService extends Service {
    public interface Listener {
        /**
         * Called when the service wants a new token.
         */
        void needsToken();

        /**
         * Called when there's an error.
         *
         * @param msg description of the error that occurred
         */
        void error(String msg);

        /**
         * Called when more photos are ready.
         *
         * @param loadedCount number of photos loaded so far.
         */
        void newPhotosReady(int loadedCount);

        /**
         * Called when more bitmaps are ready.
         *
         * @param offsets offsets of the bitmaps
         * @param bitmaps the bitmaps which are ready
         */
        void loadedBitmaps(int[] offsets, Bitmap[] bitmaps);

        /**
         * Called when a requested full-resolution image has been downloaded.
         *
         * @param image full resolution image bitmap.
         */
        void downloadedImage(Bitmap image);

        /**
         * Called when the total number of photos has been updated.
         *
         * @param loadedCount number of photos in the collection
         * @param totalCount  total number of remote photos.
         */
        void gotCount(int loadedCount, int totalCount);

        /**
         * Called when there are no more thumbnails to load.
         */
        void allPagesLoaded();
    }


    /**
     * Static, so whichever component calls setListener receives the callbacks of the running
     * service; it is read through the synchronized accessors, and null means nobody is notified.
     */
    private static Listener listener;
    /**
     * Grows only on the main thread, in MESSAGE_THUMBNAILS_READY, and is read by index from the
     * bitmap loader thread, hence its synchronized wrapper.
     */
    private MetadataCollection loadedMetadata;
    private ThumbnailDiskCache thumbnailDiskCache;
    private DoOnMainThread onMainThread;
    private ExecutorService bitmapLoader;

    /**
     * Each constant's name is stored as the Intent action by getIntent and parsed back with
     * valueOf in onStartCommand, so renaming a constant changes the action string.
     */
    private static enum Actions {
        COUNT, LOAD_BITMAPS, LOAD_NEXT_PAGE, DOWNLOAD, CANCEL_DOWNLOAD
    }

    public static synchronized void setListener(Listener newListener) {
        listener = newListener;
    }

    /**
     * Also called by the handler after a needsToken notification, so the listener must register
     * again afterwards.
     */
    public static void clearListener() {
        setListener(null);
    }

    public static synchronized Listener getListener() {
        return listener;
    }

    public PhotoCollectionService() {
    }

    /**
     * Returns null, so the service cannot be bound and works only through startService intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        thumbnailDiskCache = new ThumbnailDiskCache(this);
        loadedMetadata = new MetadataCollection();
        // Each kind of work gets its own single-thread executor, so a slow full-image download
        // never delays page or count requests.
        bitmapLoader = Executors.newSingleThreadExecutor();
        downloadTotalCountExecutor = Executors.newSingleThreadExecutor();
        downloadThumbnailPageExecutor = Executors.newSingleThreadExecutor();
        downloadFullImageExecutor = Executors.newSingleThreadExecutor();
        onMainThread = new DoOnMainThread();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // valueOf throws for any action that is not an Actions constant name, so intents should be
        // built with the static factory methods below.
        Actions action = Actions.valueOf(intent.getAction());
        // The total count is fetched once, on the first command of any kind; later COUNT commands
        // only report the value already held.
        if (firstStart) {
            firstStart = false;
            startDownloadingTotalCount();
        }
        switch (action) {
            case LOAD_NEXT_PAGE:
                // Once a short page has been seen or the known total has been reached, no further
                // request is made and the caller is told right away.
                if (isFinished()) {
                    // There are no more photos to load!
                    if (listener != null) {
                        listener.allPagesLoaded();
                    }
                } else {
                    // Defaults to one photo when the extra is missing; the limit is also the
                    // numRequested later used to detect the last page.
                    int length = intent.getIntExtra("limit", 1);
                    startDownloadingNextPage(length);
                }
                break;
            case DOWNLOAD:
                // The default of -1 is used as a list index by startDownloadingFullImage, so the
                // offset must point into the already loaded metadata.
                int offset = intent.getIntExtra("offset", -1);
                startDownloadingFullImage(offset);
                break;
            case CANCEL_DOWNLOAD:
                cancelDownloadingFullImage();
                break;
            case LOAD_BITMAPS:
                int[] offsets = intent.getIntArrayExtra("offsets");
                loadBitmaps(offsets);
                break;
            // Answers at once with the current values; totalCount is still -1 if the count request
            // has not come back yet.
            case COUNT:
                if (listener != null) {
                    listener.gotCount(loadedMetadata.size(), totalCount);
                }
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated just to run
        // again with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Tasks are canceled before their executors are shut down, so that network callbacks still
        // arriving afterwards see isCanceled and drop their results.
        bitmapLoader.shutdownNow();

        if (downloadTotalCountTask != null) {
            downloadTotalCountTask.cancel();
        }
        if (downloadFullImageTask != null) {
            downloadFullImageTask.cancel();
        }
        if (downloadThumbnailPageTask != null) {
            downloadThumbnailPageTask.cancel();
        }

        downloadTotalCountExecutor.shutdownNow();
        downloadFullImageExecutor.shutdownNow();
        downloadThumbnailPageExecutor.shutdownNow();

        super.onDestroy();
    }

    /**
     * The component is set explicitly and the action carries the command, so onStartCommand can
     * dispatch on it.
     */
    private static Intent getIntent(Context context, Actions action) {
        Intent intent = new Intent(context, PhotoCollectionService.class);
        intent.setAction(action.toString());
        return intent;
    }

    public static Intent countIntent(Context context) {
        return getIntent(context, Actions.COUNT);
    }

    /**
     * The offsets are indexes into the loaded metadata list, read back under the same "offsets"
     * key in onStartCommand.
     */
    public static Intent loadIntent(Context context, int[] offsets) {
        Intent intent = getIntent(context, Actions.LOAD_BITMAPS);
        intent.putExtra("offsets", offsets);
        return intent;
    }

    /**
     * limit is the page size, read back under "limit" with a default of 1.
     */
    public static Intent moreIntent(Context context, int limit) {
        Intent intent = getIntent(context, Actions.LOAD_NEXT_PAGE);
        intent.putExtra("limit", limit);
        return intent;
    }

    public static Intent downloadIntent(Context context, int offset) {
        Intent intent = getIntent(context, Actions.DOWNLOAD);
        intent.putExtra("offset", offset);
        return intent;
    }

    public static Intent cancelDownloadIntent(Context context) {
        return getIntent(context, Actions.CANCEL_DOWNLOAD);
    }

    /**
     * Moves every result from worker or network callback threads onto the main looper, so listener
     * callbacks and changes to shared counters happen on one thread in arrival order.
     */
    private class DoOnMainThread {
        private static final int MESSAGE_THUMBNAILS_READY = 1;
        private static final int MESSAGE_BITMAPS_READY = 2;
        private static final int MESSAGE_DOWNLOADED = 3;
        private static final int MESSAGE_SHOW_ERROR = 4;
        private static final int MESSAGE_COUNT = 5;
        private static final int MESSAGE_NEEDS_TOKEN = 6;

        private final Handler handler = new MyHandler(Looper.getMainLooper());

        public void thumbnailsUpdated(List<Metadata.Content> newMetadata, int numRequested) {
            // numRequested is packed into arg1 so the handler can compare it with the returned
            // list's size to spot the last page.
            handler.sendMessage(handler.obtainMessage(MESSAGE_THUMBNAILS_READY, numRequested, 0, newMetadata));
        }

        public void thumbnailBitmapsLoaded(int[] offsets, Bitmap[] bitmaps) {
            // Both arrays travel in one Object[] as msg.obj and are unpacked by position in
            // handleMessage.
            handler.sendMessage(handler.obtainMessage(MESSAGE_BITMAPS_READY, new Object[]{offsets, bitmaps}));
        }

        public void showError(String message) {
            handler.sendMessage(handler.obtainMessage(MESSAGE_SHOW_ERROR, message));
        }

        public void imageDownloaded(Bitmap bitmap) {
            handler.sendMessage(handler.obtainMessage(MESSAGE_DOWNLOADED, bitmap));
        }

        public void totalCountUpdated(int count) {
            // The count is carried in arg1; the handler stores it into totalCount before
            // notifying.
            handler.sendMessage(handler.obtainMessage(MESSAGE_COUNT, count, 0));
        }

        public void needsToken() {
            handler.sendMessage(handler.obtainMessage(MESSAGE_NEEDS_TOKEN));
        }

        private class MyHandler extends Handler {

            public MyHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                // The listener is read again in every case through getListener, because it may
                // change between the posting of a message and its handling.
                Listener listener;
                switch (msg.what) {
                    case MESSAGE_SHOW_ERROR:
                        listener = getListener();
                        if (listener != null) {
                            listener.error((String) msg.obj);
                        }
                        break;
                    case MESSAGE_COUNT:
                        // The only place totalCount is set, so it is only ever written on the main
                        // thread.
                        totalCount = msg.arg1;
                        listener = getListener();
                        if (listener != null) {
                            listener.gotCount(loadedMetadata.size(), totalCount);
                        }
                        break;
                    case MESSAGE_THUMBNAILS_READY:
                        int numRequested = msg.arg1;
                        @SuppressWarnings("unchecked")
                        List<Metadata.Content> newMetadata = (List<Metadata.Content>) msg.obj;
                        // Metadata is appended in arrival order; because at most one page task
                        // runs at a time, page offsets follow one another without overlap.
                        loadedMetadata.addAll(newMetadata);
                        // Loading stops when a page returns fewer items than asked, e.g. 13 of 20,
                        // or when the total is known and reached, e.g. 50 loaded out of 50; the
                        // totalCount >= 0 test keeps the unknown value -1 from ending loading at
                        // once.
                        if (newMetadata.size() < numRequested
                                || totalCount >= 0 && loadedMetadata.size() >= totalCount) {
                            setFinished();
                        }
                        listener = getListener();
                        if (listener != null) {
                            listener.newPhotosReady(loadedMetadata.size());
                        }
                        break;
                    case MESSAGE_BITMAPS_READY:
                        listener = getListener();
                        if (listener != null) {
                            Object[] args = (Object[]) msg.obj;
                            int[] offsets = (int[]) args[0];
                            Bitmap[] bitmaps = (Bitmap[]) args[1];
                            listener.loadedBitmaps(offsets, bitmaps);
                        }
                        break;
                    case MESSAGE_DOWNLOADED:
                        listener = getListener();
                        if (listener != null) {
                            Bitmap bitmap = (Bitmap) msg.obj;
                            listener.downloadedImage(bitmap);
                        }
                        break;
                    case MESSAGE_NEEDS_TOKEN:
                        listener = getListener();
                        if (listener != null) {
                            // After the token request the listener is dropped and the service
                            // stops itself, so no further callbacks go out until it is restarted
                            // and a listener is set again.
                            listener.needsToken();
                            // stop listening and self:
                            clearListener();
                            stopSelf();
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        }
    }

    /**
     * Total number of remote photos, or -1 while it is unknown.
     */
    private int totalCount = -1;
    /**
     * If there are no more photos to be loaded.
     */
    private boolean finished = false;

    /**
     * Each task field holds the latest submitted task of its kind; the start methods check it to
     * decide whether a new one may be submitted.
     */
    private ImmediatelyBusyTask downloadTotalCountTask;
    private ExecutorService downloadTotalCountExecutor;
    private ImmediatelyBusyTask downloadThumbnailPageTask;
    private ExecutorService downloadThumbnailPageExecutor;
    private ImmediatelyBusyTask downloadFullImageTask;
    private ExecutorService downloadFullImageExecutor;
    /**
     * Set until the first start command, which starts fetching the total count.
     */
    private boolean firstStart = true;

    /**
     * A Runnable whose network work continues in asynchronous callbacks after run() returns, so
     * completion is tracked by the busy flag rather than by the executor.
     */
    private abstract class ImmediatelyBusyTask implements Runnable, Cancelable {
        // set busy immediately to prevent race condition
        protected volatile boolean busy = true;
        /**
         * Both flags are volatile because they are written by network callback threads and read by
         * the thread that runs the start methods.
         */
        protected volatile boolean canceled = false;

        protected void setBusy(boolean busy) {
            this.busy = busy;
        }

        /**
         * A canceled task counts as not busy, so a new task of the same kind can be started right
         * after cancel() without waiting for the old callbacks.
         */
        public boolean isBusy() {
            return !canceled && busy;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        /**
         * Clears busy as well as reporting, so a failed task does not block the next request of
         * its kind.
         */
        protected void handleError(String msg) {
            onMainThread.showError(msg);
            setBusy(false);
        }

        protected void handleError(String prefix, Throwable error, String responseBody) {
            // Builds a message made of the prefix, the throwable's message and the server response
            // body.
            handleError(prefix + error.getMessage() + "\nbody: " + responseBody);
        }

        protected abstract class DefaultResponse<T> extends Response<T> {
            final String methodName;

            public DefaultResponse(String methodName) {
                this.methodName = methodName;
            }

            @Override
            public boolean isCanceled() {
                // A response counts as canceled when either the response itself or its owning task
                // has been canceled, so success handlers check this before going on.
                return super.isCanceled() || ImmediatelyBusyTask.this.isCanceled();
            }

            @Override
            public void failure(Throwable error, String content) {
                ImmediatelyBusyTask.this.handleError("failure in " + methodName + " request:\n", error, content);
            }

            @Override
            public void needsToken() {
                // Does not clear busy; the main-thread handler stops the service in response to
                // the token request.
                onMainThread.needsToken();
            }
        }

        /**
         * Wraps one method in a one-element array and unwraps the single signed result, skipping
         * the callback if the task was canceled meanwhile.
         */
        protected void getSignedRequest(Method method, final ArgRunnable<UriAndHeader> cb) {
            getSignedRequests(new Method[]{method}, new ArgRunnable<UriAndHeader[]>() {
                @Override
                public void run(UriAndHeader[] arg) {
                    if (!ImmediatelyBusyTask.this.isCanceled()) {
                        cb.run(arg[0]);
                    }
                }
            });
        }

        protected void getSignedRequests(Method[] methods, final ArgRunnable<UriAndHeader[]> cb) {
            OAuth.getSignedRequests(PhotoCollectionService.this, methods, new SignedRequestsCallback() {
                @Override
                public void gotSignedRequests(UriAndHeader[] values) {
                    // Every outcome of signing is dropped once the task is canceled, so a canceled
                    // task neither continues nor reports errors.
                    if (!ImmediatelyBusyTask.this.isCanceled()) {
                        cb.run(values);
                    }
                }

                @Override
                public void error(JSONObject resultsBody) {
                    // An error body from signing is treated as a token problem and routed to
                    // needsToken, not to the error callback.
                    if (!ImmediatelyBusyTask.this.isCanceled()) {
                        onMainThread.needsToken();
                    }
                }

                @Override
                public void failure(Throwable error, String body) {
                    if (!ImmediatelyBusyTask.this.isCanceled()) {
                        ImmediatelyBusyTask.this.handleError("failure from our server");
                    }
                }
            });

        }
    }

    private interface ArgRunnable<T> {
        void run(T arg);
    }

    /**
     * Downloads one page: metadata for the range, then thumbnails for any entries whose cached
     * copy is missing or stale, then posts the page to the main thread.
     */
    private class DownloadThumbnailPageTask extends ImmediatelyBusyTask {

        private final int offset;
        private final int length;

        public DownloadThumbnailPageTask(int offset, int length) {
            this.offset = offset;
            this.length = length;
        }

        @Override
        public void run() {
            // Both requests are signed in one call; signatures[0] belongs to the metadata method
            // and signatures[1] to the thumbnail method, in array order.
            getSignedRequests(new OAuth.Method[]{Metadata.METHOD, Thumbnails.METHOD},
                    new ArgRunnable<UriAndHeader[]>() {
                        @Override
                        public void run(final UriAndHeader[] signatures) {
                            // The request offset is one more than the count already loaded, e.g.
                            // with 20 items loaded it asks from 21.
                            getMetadata(signatures[0], offset + 1, length, new ArgRunnable<Metadata>() {
                                @Override
                                public void run(final Metadata result) {
                                    List<String> downloadGuids = new ArrayList<String>();
                                    for (Metadata.Content meta : result.getContentList()) {
                                        String guid = meta.getGuid();
                                        // The cache is checked by guid and modification value, so
                                        // an entry whose modified value changed is downloaded
                                        // again.
                                        if (!thumbnailDiskCache.has(guid, meta.getModified())) {
                                            downloadGuids.add(guid);
                                        }
                                    }
                                    if (downloadGuids.isEmpty()) {
                                        // No thumbnails to download!
                                        onMainThread.thumbnailsUpdated(result.getContentList(), length);
                                        setBusy(false);
                                    } else {
                                        getThumbnails(signatures[1], downloadGuids, new ArgRunnable<Thumbnails>() {
                                            @Override
                                            public void run(Thumbnails thumbs) {
                                                // Thumbnails are written to disk before the page is
                                                // posted, so loadBitmaps for the new offsets can
                                                // find them.
                                                saveThumbnails(thumbs);
                                                onMainThread.thumbnailsUpdated(result.getContentList(), length);
                                                setBusy(false);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
        }

        private void getMetadata(UriAndHeader signed, int offset, int length, final ArgRunnable<Metadata> cb) {
            Metadata.perform(PhotoCollectionService.this, signed.getUri(), signed.getHeader(), offset, length,
                    new DefaultResponse<Metadata>("metadata") {
                        @Override
                        public void success(Metadata result) {
                            if (!isCanceled()) {
                                cb.run(result);
                            }
                        }
                    });
        }

        private void getThumbnails(UriAndHeader signed, List<String> guids, final ArgRunnable<Thumbnails> cb) {
            Thumbnails.perform(PhotoCollectionService.this, signed.getUri(), signed.getHeader(), guids,
                    new DefaultResponse<Thumbnails>("thumbnail") {
                        @Override
                        public void success(Thumbnails result) {
                            if (!isCanceled()) {
                                cb.run(result);
                            }
                        }
                    });
        }

        private void saveThumbnails(Thumbnails thumbs) {
            for (Thumbnails.Thumbnail thumb : thumbs.getThumbnails()) {
                thumbnailDiskCache.put(thumb.getGuid(), thumb.getBitmap());
            }
        }
    }

    /**
     * Fetches the number of remote photos with one signed count request and posts it to the main
     * thread.
     */
    private class DownloadTotalCountTask extends ImmediatelyBusyTask {
        @Override
        public void run() {
            getSignedRequest(Metadata.METHOD, new ArgRunnable<UriAndHeader>() {
                @Override
                public void run(UriAndHeader signature) {
                    getCount(signature, new ArgRunnable<Integer>() {
                        @Override
                        public void run(Integer count) {
                            onMainThread.totalCountUpdated(count);
                            setBusy(false);
                        }
                    });
                }
            });
        }

        private void getCount(UriAndHeader signed, final ArgRunnable<Integer> cb) {
            Metadata.performCount(PhotoCollectionService.this, signed.getUri(), signed.getHeader(),
                    new DefaultResponse<CountContent>("count") {
                        @Override
                        public void success(CountContent result) {
                            if (!isCanceled()) {
                                cb.run(result.getCount());
                            }
                        }
                    });
        }

    }

    /**
     * Downloads one full-size image by guid and posts it decoded and rotated by the stored
     * orientation.
     */
    private class DownloadFullImageTask extends ImmediatelyBusyTask {

        private final String guid;
        private final int orientation;

        public DownloadFullImageTask(String guid, int orientation) {
            this.guid = guid;
            this.orientation = orientation;
        }

        @Override
        public void run() {
            getSignedRequest(Download.METHOD, new ArgRunnable<UriAndHeader>() {
                @Override
                public void run(UriAndHeader signature) {
                    download(signature, guid, new ArgRunnable<byte[]>() {
                        @Override
                        public void run(byte[] arg) {
                            // The bytes are decoded before the cancel check, so a download
                            // canceled at this point is decoded and then discarded without being
                            // posted.
                            Bitmap bitmap = BitmapFactory.decodeByteArray(arg, 0, arg.length);
                            if (!isCanceled()) {
                                onMainThread.imageDownloaded(ThumbnailDiskCache.fixOrientation(bitmap, orientation));
                                setBusy(false);
                            }
                        }
                    });
                }
            });
        }

        private void download(UriAndHeader signed, String guid, final ArgRunnable<byte[]> cb) {
            Download.perform(PhotoCollectionService.this, signed.getUri(), signed.getHeader(),
                    guid, new DefaultResponse<byte[]>("download") {
                        @Override
                        public void success(byte[] result) {
                            if (!isCanceled()) {
                                cb.run(result);
                            }
                        }
                    });
        }

    }

    private void cancelDownloadingFullImage() {
        // Only marks the task canceled; the request in flight is not interrupted, and its result
        // is dropped by the isCanceled checks in the callbacks.
        if (downloadFullImageTask != null && !downloadFullImageTask.isCanceled()) {
            downloadFullImageTask.cancel();
        }
    }

    private void startDownloadingFullImage(int offset) {
        // A new request is ignored while an uncanceled download is still busy; to switch images,
        // cancel first.
        if (downloadFullImageTask == null || !downloadFullImageTask.isBusy()) {
            Metadata.Content meta = loadedMetadata.get(offset);
            downloadFullImageTask = new DownloadFullImageTask(meta.getGuid(), meta.getOrientation());
            downloadFullImageExecutor.submit(downloadFullImageTask);
        }
    }

    private void startDownloadingNextPage(int length) {
        if (!isFinished()) {
            if (downloadThumbnailPageTask == null || !downloadThumbnailPageTask.isBusy()) {
                // The page offset is the number of items loaded at submit time; the busy check
                // makes sure the previous page has been added to the collection before the next
                // offset is taken.
                downloadThumbnailPageTask = new DownloadThumbnailPageTask(loadedMetadata.size(), length);
                downloadThumbnailPageExecutor.submit(downloadThumbnailPageTask);
            }
        }
    }

    private void startDownloadingTotalCount() {
        // Skipped once a count is known; also skipped while a count task is still busy.
        if (totalCount < 0) {
            if (downloadTotalCountTask == null || !downloadTotalCountTask.isBusy()) {
                downloadTotalCountTask = new DownloadTotalCountTask();
                downloadTotalCountExecutor.submit(downloadTotalCountTask);
            }
        }
    }

    /**
     * Reads only the disk cache, no network, on its own single thread; offsets whose thumbnail is
     * not cached are left out, so the two arrays stay parallel but may be shorter than the input,
     * e.g. {3,4,5} with 4 missing becomes offsets {3,5}.
     */
    private void loadBitmaps(final int[] offsets) {
        bitmapLoader.submit(new Runnable() {
            @Override
            public void run() {
                List<Integer> goodOffsets = new ArrayList<Integer>();
                List<Bitmap> goodBitmaps = new ArrayList<Bitmap>();
                for (int i = 0; i < offsets.length; ++i) {
                    // Each offset must index metadata that has already been loaded, because the
                    // collection is indexed directly.
                    Metadata.Content meta = loadedMetadata.get(offsets[i]);
                    Bitmap bitmap = thumbnailDiskCache.get(meta.getGuid(), meta.getOrientation());
                    if (bitmap != null) {
                        goodOffsets.add(offsets[i]);
                        goodBitmaps.add(bitmap);
                    }
                }
                // The lists are copied into arrays because the message and the listener take
                // parallel primitive and Bitmap arrays.
                int[] finalOffsets = new int[goodOffsets.size()];
                for (int i = 0; i < goodOffsets.size(); ++i) {
                    finalOffsets[i] = goodOffsets.get(i);
                }
                Bitmap[] finalBitmaps = new Bitmap[goodBitmaps.size()];
                for (int i = 0; i < goodBitmaps.size(); ++i) {
                    finalBitmaps[i] = goodBitmaps.get(i);
                }
                onMainThread.thumbnailBitmapsLoaded(finalOffsets, finalBitmaps);
            }
        });
    }

    /**
     * Synchronized on the service so the flag set by the handler is seen by whichever thread calls
     * the start methods.
     */
    private synchronized boolean isFinished() {
        return finished;
    }

    private synchronized void setFinished() {
        finished = true;
    }

    /**
     * Synchronized wrapper around an ArrayList so the main thread can append while the bitmap
     * loader thread reads entries by index.
     */
    private static class MetadataCollection {
        private final ArrayList<Content> wrapped = new ArrayList<Metadata.Content>();

        public MetadataCollection() {
        }

        public synchronized void addAll(Collection<? extends Metadata.Content> collection) {
            wrapped.addAll(collection);
        }

        public synchronized int size() {
            return wrapped.size();
        }

        public synchronized Content get(int index) {
            return wrapped.get(index);
        }
    }
}
