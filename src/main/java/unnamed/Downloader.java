package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Background download queue.
 *
 * A single thread, started by {@link #getInstance()}, drains a {@link ClipList}
 * of {@link DownloadTask}s one at a time, opening an HttpConnection per
 * task and handing the response body to the originating {@link DownloadItem}.
 * Errors are reported to that item as well.
 */
public final class Downloader extends Thread {

    private static Downloader instance = null;
    private static boolean running;

    private static ClipList queue;

    /**
     * One 4 KB buffer is reused for every chunk of every task, which works because only the
     * dispatcher thread fills it. Receivers of onDataReceived must copy the bytes before
     * returning, because the next read overwrites them.
     */
    private final byte[] buffer = new byte[4*1024];
    private static String USER_AGENT = "Degel downloader";
    /**
     * run reads paused under the Downloader monitor. A writer must also notify the queue monitor
     * before the thread resumes.
     */
    public boolean paused;

    /**
     * Lazy singleton accessor. Starts the dispatcher thread on first call.
     */
    public static Downloader getInstance() {
        if (instance == null) {
            instance = new Downloader();
        }
        return instance;
    }

    /** Adds a download task to the queue; a task flagged with 1 goes to the head of the queue. */
    public static synchronized void enqueue(final DownloadTask task) {
        // queue is created by the constructor, so getInstance must have run before enqueue;
        // otherwise queue is null here.
        synchronized (queue) {
            // A task with priority 1 jumps ahead of everything queued. Among several such tasks,
            // the latest one runs first.
            if (task.priority == 1) {
                queue.insert(task, 0);
            } else {
                queue.add(task);
            }

            // Wakes the dispatcher from both the empty-queue wait and the pause wait.
            queue.notifyAll();
        }
    }

    /** Drops every queued task without firing error callbacks. */
    public static void clearQueue() {
        synchronized (queue) {
            // Dropped tasks get no callback, so their items keep their downloading and queued
            // flags.
            queue.clear();
        }
    }

    /** Removes any queued tasks whose requestType equals {@code requestType}, notifying each. */
    public static void cancelByType(final int requestType) {
        synchronized (queue) {
            // Walks from the end so removeAt does not shift entries not yet visited.
            for (int i = queue.size - 1; i >= 0; --i) {
                final DownloadTask task = (DownloadTask) queue.get(i);
                if (task.requestType == requestType) {
                    queue.removeAt(i);
                    // A cancelled task gets onComplete, not onError.
                    task.item.onComplete(requestType);
                }
            }
        }
    }

    /** Moves a queued {@code task} to the head of the queue. */
    public static void moveToHead(final DownloadTask task) {
        if (task == null) {
            return;
        }
        synchronized (queue) {
            if (!queue.contains(task)) {
                return;
            }
            final int index = queue.indexOf(task);
            // A task already at the head is left where it is.
            if (index > 0) {
                queue.insert(task, 0);
                // The insert has moved the task one place down.
                queue.removeAt(index + 1);
            } else {
                return;
            }
        }
    }

    /**
     * Creating the instance also creates the queue and starts the thread. The queue exists only
     * after the first getInstance.
     */
    private Downloader() {
        queue = new ClipList();
        running = true;

        start();
    }

    /**
     * Read loop. Blocks on the queue monitor while {@link #paused} or the
     * queue is empty; on wake pops the head task and dispatches it. When the
     * download reports failure, an error is passed to the item.
     */
    @Override
    public final void run() {
        // The queue monitor is held only while picking a task. The download runs outside it, so
        // enqueue and cancel are not blocked during a transfer.
        while (running) {
            final DownloadTask task;
            synchronized (queue) {
                try {
                    // While paused, the thread waits on the queue monitor. Clearing paused has no
                    // effect until something notifies queue, as enqueue does.
                    synchronized (this) {
                        while (paused) {
                            try {
                                queue.wait();
                            } catch (final Exception e) {
                                // ignore interruption during pause
                            }
                        }
                    }
                    // A single wait: any notify wakes the loop, and the emptiness check below
                    // covers wakeups that leave nothing to take.
                    if (queue.isEmpty() && running) {
                        queue.wait();
                    }
                } catch (final InterruptedException e) {
                    // An interrupt while still running falls through to the empty check and loops
                    // again.
                    if (!running) {
                        return;
                    }
                }
                if (queue.isEmpty()) {
                    continue;
                }

                // Tasks are always taken from the head, so anything inserted at index 0 runs next.
                task = (DownloadTask) queue.get(0);
                queue.removeAt(0);
            }
            if (!downloadTask(task)) {
                reportError(task.item, task.body, task.requestType);
            }
        }
    }

    /** True iff {@code s} is non-null. */
    private static boolean isNotNull(final String s) {
        if (s != null) {
            return true;
        }
        return false;
    }

    /** Writes {@code body} bytes to the request stream iff non-null. */
    private void writeBody(final String body, final HttpConnection connection) throws IOException {
        if (isNotNull(body)) {
            final OutputStream os = connection.openOutputStream();
            try {
                os.write(body.getBytes());
            } finally {
                os.close();
            }
        }
    }

    /** Sets GET/POST, User-Agent and Content-Type for the request. */
    private void setRequestHeaders(final String body, final HttpConnection connection) throws IOException {
        if (isNotNull(body)) {
            connection.setRequestMethod(HttpConnection.POST);
        } else {
            connection.setRequestMethod(HttpConnection.GET);
        }
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
    }

    /**
     * Calls getResponseCode; on IOException returns -1 so the redirect loop
     * retries. A final -1 is reported by checkResponseCode.
     */
    private static int fetchResponseCode(final HttpConnection connection, final DownloadItem item, final int requestType) {
        try {
            return connection.getResponseCode();
        } catch (final IOException e) {
            return -1;
        }
    }

    /**
     * Returns true iff {@code code} is 301, 302, or 307
     * (HTTP redirect responses).
     */
    private static boolean isRedirectCode(final int code) {
        if (code == HttpConnection.HTTP_TEMP_REDIRECT || code == HttpConnection.HTTP_MOVED_TEMP || code == HttpConnection.HTTP_MOVED_PERM) {
            return true;
        }
        return false;
    }

    /**
     * Opens one HTTP connection, sets request headers/body, sends,
     * and on redirect (301/302/307) updates task.url to Location and closes.
     * Returns the response code (or -1 on connection failure).
     */
    private int openConnection(final DownloadTask task) throws IOException {
        task.connection = (HttpConnection) Connector.open(task.url);
        if (task.connection == null) {
            // A null connection counts as a failed attempt (-1), which the retry loop treats like
            // a connection error.
            return -1;
        }
        // A non-null body makes the request a POST and is written, a null body sends a plain
        // GET. The method and properties must be set while the connection is still in its setup
        // state, that is, before the body is written or the response code is read.
        setRequestHeaders(task.body, task.connection);
        writeBody(task.body, task.connection);
        final int responseCode = fetchResponseCode(task.connection, task.item, task.requestType);
        if (isRedirectCode(responseCode)) {
            // The new URL is opened on the next loop pass. The redirecting connection is closed
            // here because task.connection is overwritten on that pass.
            task.url = task.connection.getHeaderField("location");
            task.connection.close();
        }
        return responseCode;
    }

    /**
     * Validates the response code: 4xx, 5xx and any other non-200 code are
     * reported as errors; returns true on 200.
     */
    private static boolean checkResponseCode(final int code, final DownloadTask task) {
        // 0x190–0x1f3 is 400–499 and 0x1f4–0x257 is 500–599. Any other code except 200,
        // including 3xx and -1, falls to the last check.
        if (code >= 0x190 && code <= 0x1f3) {
            reportError(task.item, new StringBuffer().append("Error ").append(code).append(" reading ").append(task.url).toString(), task.requestType);
            return false;
        }
        if (code >= 0x1f4 && code <= 0x257) {
            reportError(task.item, new StringBuffer().append("Server error ").append(code).append(" reading ").append(task.url).toString(), task.requestType);
            return false;
        }
        if (code != HttpConnection.HTTP_OK) {
            reportError(task.item, new StringBuffer().append("Response status not OK [").append(code).append("]").toString(), task.requestType);
            return false;
        }
        return true;
    }

    /**
     * Blocking download of one task. Returns true on a clean finish, when the
     * downloader is stopped, after a status other than 200 and after an
     * exception (both reported here).
     */
    private boolean downloadTask(final DownloadTask task) {
        final DownloadItem item = task.item;
        final int requestType = task.requestType;
        final int bufSize = buffer.length;

        // The account id is appended each time the task is dispatched, before any connection
        // opens. A Location value taken from a redirect replaces task.url as received.
        task.url = new StringBuffer().append(task.url).append(AppContext.getAccountId()).toString();


        // When stopped, the task is dropped with no callback and no error.
        if (!running) {
            return true;
        }

        int responseCode = -1;
        DataInputStream dis = null;
        InputStream is = null;

        try {
            // attempts is decremented before the test, so at most two connections are opened: the
            // first try and one retry after a failure (-1) or a redirect. A second redirect leaves
            // the 3xx code in responseCode, which checkResponseCode rejects as not 200.
            int attempts = 3;
            // retry while the connection failed or the server redirected
            while (--attempts > 0 && (-1 == responseCode || isRedirectCode(responseCode))) {
                responseCode = openConnection(task);
            }
            // checkResponseCode has reported the error, so run must not report it again. Returning
            // still runs the finally block.
            if (!checkResponseCode(responseCode, task)) {
                return true;
            }
            // getLength returns -1 when the server sends no length. Both -1 and 0 take the
            // streaming branch.
            final int contentLength = (int) task.connection.getLength();
            if (contentLength > 0) {
                // known length: read exact chunks and flag the last one
                item.onProgress(requestType, contentLength);
                dis = task.connection.openDataInputStream();
                int progress = 0;
                while (progress < contentLength) {
                    // Example: 10,000 bytes with the 4,096-byte buffer gives chunks of 4,096,
                    // 4,096 and 1,808. Only the third has finished set.
                    final int chunk = Math.min(contentLength - progress, bufSize);
                    // readFully blocks until chunk bytes arrive and throws EOFException if the
                    // stream ends early. The outer catch reports that exception.
                    dis.readFully(buffer, 0, chunk);
                    final boolean finished = contentLength == progress + chunk;
                    if (item != null) {
                        item.onDataReceived(requestType, buffer, progress, chunk, finished);
                    }
                    progress += chunk;
                }
            } else {
                // unknown length: fill the buffer and hand it over whenever it is full
                int flushOffset = 0;
                int readCount = 0;
                int accum = 0;
                is = task.connection.openInputStream();
                // read returns -1 at end of stream, which ends the loop. A zero-byte read changes
                // nothing.
                while (readCount >= 0) {
                    try {
                        readCount = is.read(buffer, accum, bufSize - accum);
                    } catch (final IOException e) {
                        reportError(item, new StringBuffer().append("IOException in read: ").append(e).toString(), requestType);
                        return true;
                    }
                    if (readCount > 0) {
                        // Each read asks for at most bufSize - accum bytes, so accum + readCount
                        // never exceeds bufSize. The buffer is handed over only once it is
                        // completely full.
                        if (accum + readCount == bufSize) {
                            // buffer full
                            if (item != null) {
                                item.onDataReceived(requestType, buffer, flushOffset, bufSize, false);
                            }
                            flushOffset += bufSize;
                            accum = 0;
                        } else {
                            accum += readCount;
                        }
                    }
                }
                // end of stream: hand over the rest as the final chunk
                if (item != null) {
                    // Always sent, even when accum is 0, so the streaming branch always ends with
                    // a final chunk. Example: 9,000 bytes gives full handovers at flushOffset 0
                    // and 4,096, then a final 808 bytes at flushOffset 8,192.
                    item.onDataReceived(requestType, buffer, flushOffset, accum, true);
                }
            }
        } catch (final Exception e) {
            // The exception is reported here and the method still returns true, so run does not
            // report it a second time.
            reportError(item, new StringBuffer().append("Exception thrown in downloader : ").append(e).append(" ; downloadId: ").append(requestType).append(" download url: ").append(task.url).append(" postURL: ").append(task.body).toString(), requestType);
        } finally {
            // Runs after success and failure alike, and the null buffer tells the item to clean up
            // its temp files. Unlike the calls above, item is used here without a null check, so
            // every task must carry an item.
            item.onDataReceived(requestType, null, 0, 0, true);

            try {
                if (task.connection != null) {
                    task.connection.close();
                    task.connection = null;
                }
            } catch (final Exception e) {
                // ignore
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (final Exception e) {
                // ignore
            }
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (final Exception e) {
                // ignore
            }
        }
        return true;
    }

    /**
     * Passes an error to the item, if any. The message itself is not
     * forwarded; only {@code requestType} is.
     */
    private static void reportError(final DownloadItem item, final String reason, final int requestType) {
        // Items see only the request type; the reason string is discarded.
        if (item != null) {
            item.onError(requestType);
        }
    }

    /**
     * Per-clip metadata and state holder. Plugged into {@link DownloadTask} as
     * the recipient so the dispatcher knows where to deliver data and what
     * to do on completion.
     */
    public static final class DownloadItem implements FriendListener, ItemCallback {

        private static UsageLogger logger = UsageLogger.getInstance();

        private static LocalizedStrings strings = LocalizedStrings.getInstance();

        private final UserSection userSection = AppContext.getBuddyStore();

        private final ClipStore clipStore = AppContext.getClipStore();

        /**
         * Initialising DownloadItem calls getInstance, which creates the queue that enqueue needs.
         */
        private static Downloader downloader = Downloader.getInstance();

        public int kind;
        public int id;


        public String idText;
        public String clipUrl;

        public TreeNode section;

        public String url;
        public String comment = "";

        public String note = "";
        public String previewUrl;
        public String collectionThumbUrl = "";
        public String fallbackUrl = "";
        public String overlayUrl = "";

        public String iconUrl = "";

        public String cacheKey = "";
        public int state;
        public String subtitle = "";

        public String extra = "";

        public String extraKey = "";

        public boolean imageReady;

        public boolean dataReady;

        public boolean overlayReady;
        public boolean iconReady;
        public Image image = null;

        public Image previewImage = null;


        public byte[] rawData;
        private DownloadTask task;

        public boolean fresh;

        public boolean downloading;

        public boolean queued;
        public boolean previewFailed;
        private String completionMessage;

        private boolean pending;
        private boolean rescheduled;

        private static CommandRegistry registry = CommandRegistry.getInstance();

        public ContactMediaStore mediaStore = AppContext.getContactStore();

        private String sortKey;

        public DownloadItem() {
            this.fresh = true;
            this.sortKey = "999999";
        }

        public DownloadItem(final int kind, final int id, final String clipUrl, final String url, final String previewUrl, final String subtitle, final TreeNode section, final String extra, final String extraKey) {
            this.kind = kind;
            this.id = id;
            this.idText = String.valueOf(id);
            this.clipUrl = clipUrl;
            this.url = url;
            this.previewUrl = previewUrl;
            this.subtitle = (subtitle == null) ? "" : subtitle;
            this.section = section;
            if (extra != null) {
                this.extra = extra;
            }
            if (extraKey != null) {
                this.extraKey = extraKey;
            }

            this.sortKey = this.subtitle;
        }

        /**
         * Populates the common fields plus collectionThumbUrl, fallbackUrl, state, note
         * and comment.
         */
        public DownloadItem(final int kind, final int id, final String clipUrl, final String url, final String collectionThumbUrl, final String previewUrl, final String subtitle, final String fallbackUrl, final int state, final String extra, final String extraKey, final String note, final String comment) {
            assign(kind, id, clipUrl, url, previewUrl, subtitle, null, extra, extraKey);
            this.collectionThumbUrl = collectionThumbUrl;
            if (fallbackUrl != null) {
                this.fallbackUrl = fallbackUrl;
            }
            this.state = state;
            this.note = note;
            this.comment = comment;
        }

        /**
         * Registers the item and checks which of its files are already
         * cached.
         */
        public DownloadItem(final int kind, final String clipUrl, final int id, final String url, final String subtitle, final String overlayUrl, final String iconUrl, final String note, final String cacheKey, final String comment) {
            this.kind = kind;
            this.id = id;
            this.idText = String.valueOf(id);

            this.clipUrl = (clipUrl == null) ? "" : clipUrl;
            this.url = (url == null) ? "" : url;

            this.subtitle = (subtitle == null) ? "" : subtitle;

            this.overlayUrl = (overlayUrl == null) ? "" : overlayUrl;
            this.iconUrl = (iconUrl == null) ? "" : iconUrl;
            this.cacheKey = cacheKey;

            CommandRegistry.store(this);

            this.imageReady = loadImage();
            this.dataReady = checkSourceCached();
            this.overlayReady = checkOverlay();
            this.iconReady = checkIcon();

            this.note = note;
            this.comment = comment;

            this.sortKey = this.subtitle;
        }

        /**
         * Lightweight constructor; the subtitle is taken as given.
         */
        public DownloadItem(final int kind, final String clipUrl, final String url, final int id, final String subtitle, final String note) {
            this.kind = kind;
            this.clipUrl = (clipUrl == null) ? "" : clipUrl;
            this.url = (url == null) ? "" : url;
            this.id = id;
            this.subtitle = subtitle;
            this.idText = String.valueOf(id);
            this.note = note;

            this.sortKey = this.subtitle;
        }

        /**
         * Refreshes the item in place and marks the collection clip for
         * deletion on the next {@link #finish()}.
         */
        public final void refresh(final String clipUrl, final String url, final String collectionThumbUrl, final String previewUrl, final String cacheKey, final String subtitle, final String fallbackUrl, final String note) {
            assign(this.kind, this.id, clipUrl, url, previewUrl, subtitle, null, this.extra, this.extraKey);
            this.collectionThumbUrl = collectionThumbUrl;
            this.cacheKey = cacheKey;
            this.fallbackUrl = fallbackUrl;
            this.note = note;
            // pending makes the next finish delete the collection clip (type 7) once.
            this.pending = true;
        }

        /**
         * Refreshes all fields, re-downloading the collectionThumbUrl, url and clipUrl
         * resources that changed, then notifies the views.
         */
        public final void refreshAll(final String clipUrl, final String url, final String collectionThumbUrl, final String previewUrl, final String subtitle, final String extra, final String extraKey, final String fallbackUrl, final String note, final String comment) {
            checkFields(clipUrl, url, collectionThumbUrl);
            assign(this.kind, this.id, clipUrl, url, previewUrl, subtitle, null, extra, extraKey);
            this.collectionThumbUrl = collectionThumbUrl;
            this.fallbackUrl = fallbackUrl;
            this.note = note;
            this.comment = comment;
            notifyChanged();
        }

        /**
         * Starts a download for each of collectionThumbUrl, url and clipUrl that differs
         * from the current value.
         */
        private void checkFields(final String clipUrl, final String url, final String collectionThumbUrl) {

            // Compared before assign overwrites the fields, since afterwards nothing would differ.
            // The current collectionThumbUrl, url and clipUrl must be non-null for equals to be
            // called.
            if (!this.collectionThumbUrl.equals(collectionThumbUrl)) {
                // The new values are used as download URLs: type 6 is the collection thumbnail, 1
                // the thumbnail and 3 the clip (see getUrlForType).
                startTask(collectionThumbUrl, null, 6, -1, 0, false);
            }
            if (!this.url.equals(url)) {
                startTask(url, null, 1, -1, 0, false);
            }
            if (!this.clipUrl.equals(clipUrl)) {
                startTask(clipUrl, null, 3, -1, 0, false);
            }
        }

        /**
         * Populates the common fields; the subtitle also becomes the sort key.
         */
        private void assign(final int kind, final int id, final String clipUrl, final String url, final String previewUrl, final String subtitle, final TreeNode section, final String extra, final String extraKey) {
            this.kind = kind;
            this.id = id;
            this.idText = String.valueOf(id);
            this.clipUrl = clipUrl;
            this.url = url;
            this.previewUrl = previewUrl;
            this.subtitle = (subtitle == null) ? "" : subtitle;
            this.section = section;
            if (extra != null) {
                this.extra = extra;
            }
            if (extraKey != null) {
                this.extraKey = extraKey;
            }
            this.sortKey = this.subtitle;
        }

        /**
         * Stores the message sent once the download finishes and starts the
         * thumbnail download.
         */
        public final void fetchThumbnail(final String message) {
            // sendCompletionMessage sends the stored message when the thumbnail download finishes or
            // fails. The message stays set, so later sendCompletionMessage calls send it again.
            this.completionMessage = message;
            startTask(this.url, null, 1, -1, 0, false);
        }

        /**
         * Downloads the collection thumbnail unless it is already cached, in
         * which case the item is finished directly.
         */
        public final void loadCollectionThumbnail(final String message) {
            if (!ContactMediaStore.hasCollectionThumb(this.idText)) {
                this.completionMessage = message;
                startTask(this.collectionThumbUrl, null, 6, -1, 0, false);
            } else {
                finish();
            }
        }

        /** Downloads the collection thumbnail. */
        public final void refetchMetadata() {
            startTask(this.collectionThumbUrl, null, 6, -1, 0, false);
        }

        /**
         * Marks every part ready for the current user's keyed entry, otherwise
         * downloads the missing parts; submits the item once all are ready.
         */
        public final void prepare(final String message) {
            this.completionMessage = message;
            // For the current user's entry with a cache key, nothing is fetched and all four parts
            // count as ready.
            if (AppContext.isCurrentUserEntry(this) && this.hasKey()) {
                this.imageReady = true;
                this.dataReady = true;
                this.overlayReady = true;
                this.iconReady = true;
            } else {
                fetchMissing();
            }
            // If a part is still missing, submission happens later from onDataReceived, once the
            // last part arrives.
            if (this.imageReady && this.dataReady && this.overlayReady && this.iconReady) {
                this.submitForDownload();
            }
        }

        /** Starts a download for each part that is not cached yet. */
        public final void fetchMissing() {
            if (!loadImage()) {
                this.imageReady = false;
                startTask(this.url, null, 1, -1, 0, true);
            }
            if (!checkSourceCached()) {
                this.dataReady = false;
                startTask(this.clipUrl, null, 3, -1, 0, true);
            }
            // An empty overlay or icon URL means that part is never downloaded.
            if (!this.overlayUrl.equals("") && !checkOverlay()) {
                this.overlayReady = false;
                startTask(this.overlayUrl, null, 4, -1, 0, true);
            }
            if (!this.iconUrl.equals("") && !checkIcon()) {
                this.iconReady = false;
                startTask(this.iconUrl, null, 5, -1, 0, true);
            }
        }

        /**
         * Replaces the clip URL and downloads the clip from it.
         *
         * @param clipUrl new clip URL.
         */
        public final void setSourceUrl(final String clipUrl) {
            this.clipUrl = clipUrl;
            this.dataReady = false;
            startTask(this.clipUrl, null, 3, -1, 0, true);

        }


        /** Switches the clip URL to {@link #fallbackUrl} and downloads the collection clip from it. */
        public final void resetToFallback() {
            this.clipUrl = this.fallbackUrl;
            AppContext.getClipStore().refreshItem(this);
            this.rescheduled = true;
            // rescheduled lets the type 7 completion sync the record even without a cache key.
            startTask(this.fallbackUrl, null, 7, -1, 1, true);
        }

        /**
         * Appends each chunk to the temporary file of its request type and,
         * on {@code isFinal}, renames it to the final file and acts on the
         * finished download according to the request type and kind.
         */
        public final void onDataReceived(final int requestType, final byte[] bytes, final int offset, final int length, final boolean isFinal) {
            // Chunks are appended to a temp file named after the final path plus "~". Only the
            // final chunk renames it into place, so the final path never holds a partial file.
            final String tempPath = new StringBuffer().append(this.getUrlForType(requestType)).append("~").toString();

            // A null buffer is the downloader's end-of-task call. It only runs deleteMatching on
            // the temp name and returns.
            if (bytes == null) {
                ContactMediaStore.deleteMatching(tempPath, "*~");
                return;
            }
            ContactMediaStore.writeChunk(bytes, offset, length, tempPath);
            // feed the loading-screen progress bar
            if (AppContext.getCanvas().splashVisible) {
                if (AppContext.isCurrentUserEntry(this)) {
                    if (requestType == 3 || (requestType == 7 && this.hasKey())) {
                        // advanceProgress gets each chunk length, while onProgress sets the bar to the
                        // total size. Both apply only on the splash, for the current user's type 3
                        // or keyed type 7 downloads.
                        AppContext.getCanvas().advanceProgress(length);
                    }
                }
            }
            if (!isFinal) {
                return;
            }
            final String finalPath;


            finalPath = this.getUrlForType(requestType);
            // The old file is removed first so the rename target is free.
            ContactMediaStore.deleteFile(finalPath);
            // On a failed rename the flags are cleared, but no callback and no stored message is
            // sent.
            if (!ContactMediaStore.renameFile(tempPath, finalPath)) {
                downloading = false;
                queued = false;
                return;
            }
            logger.log("DOWNLOAD_COMPLETED", new String[] {this.idText, RequestEncoder.getClipFormat(requestType)}, null, null);
            this.downloading = false;
            if (requestType == 6) {
                this.finish();
                return;
            }
            // For the thumbnail, kind picks the follow-up. Kind 0 adds to the open section list, 1
            // adds to or removes from the buddy list by state, 2 counts toward four-part
            // readiness, and 3 saves when a section matches. Any exception is swallowed.
            if (requestType == 1) {
                try {
                    loadImageFor(requestType);
                    if (this.kind == 0) {
                        final TreeNode currentNode = AppContext.getBrowseList().pager;
                        // For kind 0, section must be non-null whenever a current node is set;
                        // otherwise this throws and the catch below swallows it.
                        if (currentNode != null && currentNode.id == this.section.id) {
                            AppContext.getBrowseList().upsertClip(this);
                        }
                        sendCompletionMessage();
                        return;
                    }
                    if (this.kind == 1) {
                        if (this.state == 0) {
                            AppContext.getCollectionList().upsertClip(this);
                        } else {
                            AppContext.getCollectionList().removeItem(this);
                        }
                        AppContext.getBuddyScreen().repaint();
                        return;
                    }
                    if (this.kind == 2) {
                        if (!checkStorage(ContactMediaStore.videoDirKey)) {
                            sendCompletionMessage();
                            return;
                        }
                        this.imageReady = true;
                        // Submission waits until clip, overlay and icon are ready as well.
                        // Whichever part finishes last does the submit.
                        if (!this.dataReady || !this.overlayReady || !this.iconReady) {
                            return;
                        }
                        this.submitForDownload();
                        return;
                    } else if (this.kind == 3) {
                        if (!UserSection.matchesAny(3, this.idText)) {
                            sendCompletionMessage();
                            return;
                        }
                        this.submitForSave();
                        return;
                    } else {
                        return;
                    }
                } catch (final Exception e) {
                    return;
                }
            }
            // The preview is announced only if no error was flagged since previewFailed was last
            // cleared. rawData is dropped before the event.
            if (requestType == 2) {
                if (!this.previewFailed) {
                    this.rawData = null;
                    AppContext.flushState();
                    AppContext.sendEvent(new ServerEvent(16, new Object[] {finalPath, this.idText}));
                    return;
                }
            } else if (requestType == 7) {
                if (checkStorage(ContactMediaStore.collectionVideoDirKey)) {
                    if (!AppContext.getCanvas().playIfCurrent(this)) {
                        AppContext.refreshScreen();
                    }
                    AppContext.getCollectionList().upsertClip(this);
                    if (AppContext.isCurrentUserEntry(this)) {

                        // The record is synced only with a cache key or after a fallback
                        // reschedule. With a memory card, both the collection clip and clip paths
                        // are passed.
                        if (this.hasKey() || this.rescheduled) {
                            if (AppContext.hasMemoryCard()) {
                                FriendEntry.saveRecord(this.idText, this.getUrlForType(7), this.getUrlForType(3));
                            } else {
                                this.mediaStore.updatePreview(this.idText);
                            }
                        }
                    }
                    if (AppContext.getCanvas().splashVisible && AppContext.isCurrentUserEntry(this)) {

                        AppContext.getCanvas().dismissSplash();
                    }
                } else {
                    AppContext.getCanvas().resetSpinner();
                }
                this.rescheduled = false;
                this.queued = false;
                return;
            } else if (requestType == 3) {
                if (!checkStorage(ContactMediaStore.videoDirKey)) {
                    sendCompletionMessage();
                    return;
                }
                if (!UserSection.matchesAny(2, this.idText)) {
                    return;
                }
                this.dataReady = true;
                // An empty overlay or icon URL means that part has nothing to wait for.
                if (this.overlayUrl.equals("")) {
                    this.overlayReady = true;
                }
                if (this.iconUrl.equals("")) {
                    this.iconReady = true;
                }
                if (!this.imageReady || !this.iconReady || !this.overlayReady) {
                    return;
                }
                this.submitForDownload();
                if (!AppContext.isCurrentUserEntry(this)) {
                    return;
                }
                if (AppContext.hasMemoryCard()) {


                    // With a memory card, the clip is also copied to the collection clip path if
                    // it is not there yet.
                    if (!ContactMediaStore.hasCollectionClip(this.idText)) {
                        ensureDownloaded();
                    }
                }
                if (AppContext.getCanvas().splashVisible) {

                    AppContext.getCanvas().dismissSplash();
                }

                final DownloadItem clip = AppContext.getCanvas().findClipByName(this.idText);
                if (clip != null) {
                    clip.queued = false;

                    AppContext.getCanvas().playIfCurrent(clip);

                    return;
                } else {
                    return;
                }
            } else if (requestType == 4) {
                if (!checkStorage(ContactMediaStore.videoDirKey)) {
                    sendCompletionMessage();
                    return;
                }
                if (!UserSection.matchesAny(2, this.idText)) {
                    return;
                }
                this.overlayReady = true;
                // Submission waits until thumbnail, clip and icon are ready as well.
                if (!this.imageReady || !this.dataReady || !this.iconReady) {
                    return;
                }
                this.submitForDownload();
                return;
            } else if (requestType == 5) {
                if (!checkStorage(ContactMediaStore.videoDirKey)) {
                    sendCompletionMessage();
                    return;
                }
                if (!UserSection.matchesAny(2, this.idText)) {
                    return;
                }
                this.iconReady = true;
                if (!this.imageReady || !this.dataReady || !this.overlayReady) {
                    return;
                }
                this.submitForDownload();
                return;
            }
            return;
        }

        /** Downloads the preview from {@link #clipUrl}. */
        public final void fetchPreview() {
            this.previewFailed = false;
            startTask(this.clipUrl, null, 2, -1, 1, true);
        }

        /**
         * Fetches the collection clip unless a download is running or the
         * clip is cached; otherwise dismisses the splash screen.
         */
        public final void retryOrFinish() {
            // Also reached from onError for type 7, after downloading has been cleared. A failed
            // collection clip is therefore queued again unless the file now exists.
            if (!this.downloading && !ContactMediaStore.hasCollectionClip(this.idText)) {
                this.queued = true;
                fetchCollectionClip();
                return;
            }
            AppContext.getCanvas().dismissSplash();
        }

        /**
         * Uses the collection clip cached under {@link #cacheKey} if present,
         * otherwise downloads it.
         */
        public final void loadCollectionClip() {
            if (ContactMediaStore.hasCollectionClip(this.cacheKey)) {
                // Type 8 is the collection clip stored under cacheKey; it is copied to this item's
                // own collection clip path (type 7).
                ContactMediaStore.copyFile(this.getUrlForType(8), this.getUrlForType(7));
                if (AppContext.hasMemoryCard() && AppContext.isCurrentUserEntry(this) && this.hasKey()) {
                    FriendEntry.saveRecord(this.idText, this.getUrlForType(7), this.getUrlForType(3));
                } else if (AppContext.isCurrentUserEntry(this) && this.hasKey()) {
                    this.mediaStore.updatePreview(this.idText);
                }
                AppContext.getCanvas().playIfCurrent(this);
                AppContext.getCanvas().dismissSplash();
                return;
            }
            // queued is set just before startTask, so the last argument is always 0 here.
            this.queued = true;
            startTask(this.clipUrl, null, 7, -1, this.queued ? 0 : 1, true);
        }

        /**
         * Fetches the collection clip if nothing is in flight; otherwise moves
         * the pending task to the head of the queue.
         */
        public final void fetchOrPromote() {
            if (!this.downloading && !this.queued) {
                fetchCollectionClip();
                return;
            }
            // Only reached while a download is running or queued. this.task is the last task this
            // item started.
            Downloader.moveToHead(this.task);
        }

        /**
         * Copies the collection clip from a local file when a memory card is
         * present and the source exists; otherwise downloads it.
         */
        private void fetchCollectionClip() {
            boolean needsDownload = true;
            // With a cache key the source is the cacheKey collection clip (type 8), otherwise this
            // item's clip (type 3). Without a memory card the clip is always downloaded.
            if (AppContext.hasMemoryCard() && (this.hasKey() ? ContactMediaStore.fileExists(this.getUrlForType(8)) : checkSourceCached())) {
                if (ContactMediaStore.copyFile(this.getUrlForType(this.hasKey() ? 8 : 3), this.getUrlForType(7))) {
                    if (!this.queued) {
                        AppContext.getCanvas().playIfCurrent(this);
                    }
                    this.downloading = false;
                    this.queued = false;
                    needsDownload = false;
                } else {
                    startTask(this.clipUrl, null, 7, -1, this.queued ? 0 : 1, true);
                    needsDownload = false;
                }
            }
            if (needsDownload) {
                startTask(this.clipUrl, null, 7, -1, this.queued ? 0 : 1, true);
            }
        }

        /** Downloads the preview from {@link #previewUrl}. */
        public final void fetchPreviewUrl() {
            this.previewFailed = false;
            startTask(this.previewUrl, null, 2, -1, 1, true);
        }

        /**
         * Error handler: clears the download flags, sends the stored message,
         * shows a no-preview error for type 2 and retries type 7.
         */
        public final void onError(final int requestType) {
            this.downloading = false;
            this.queued = false;
            this.rescheduled = false;
            this.sendCompletionMessage();
            if (requestType == 2) {
                if (!this.previewFailed) {
                    this.previewFailed = true;
                    // Shown only once, until fetchPreview or fetchPreviewUrl clears previewFailed.
                    AppContext.postEventWithData(LocalizedStrings.get("ERROR_LABEL"), LocalizedStrings.get("ERROR_NO_PREVIEW"), ServerEvent.CANCEL);
                }
                return;
            } else if (requestType == 7) {
                final boolean splashVisible = AppContext.getCanvas().splashVisible;
                if (AppContext.isCurrentUserEntry(this) && splashVisible) {
                    AppContext.getCanvas().dismissSplash();
                }
                this.retryOrFinish();
            }
        }

        /** Drives the splash progress bar for type 3/7 downloads. */
        public final void onProgress(final int requestType, final int totalSize) {
            if (AppContext.getCanvas().splashVisible) {
                if (AppContext.isCurrentUserEntry(this)) {
                    if (requestType == 3 || (requestType == 7 && hasKey())) {
                        AppContext.getCanvas().progressBar.setValue(totalSize);
                    }
                }
            }
        }

        /**
         * Called when a queued task is cancelled: sends the stored message and,
         * for type 3, updates the matching sections.
         */
        public final void onComplete(final int requestType) {
            // The stored message is sent even though the task never ran.
            this.sendCompletionMessage();
            if (requestType == 3) {
                UserSection.applyToMatches(this.idText);
            }
        }

        /** Returns {@link #subtitle}, or "" when it is null. */
        public final String getSubtitle() {
            if (this.subtitle == null) {
                return "";
            }
            return this.subtitle;
        }


        /**
         * Returns the local file path for a request type, or "" for an
         * unknown type.
         */
        public final String getUrlForType(final int requestType) {
            // Type 8 differs from 7 only in using cacheKey instead of idText. Unknown types give
            // "", which callers pass on to file operations unchanged.
            switch (requestType) {
                case 1:
                    return ContactMediaStore.thumbPath(this.idText);
                case 2:
                    return ContactMediaStore.getMivilorPreviewPath(this.idText);
                case 3:
                    return ContactMediaStore.getClipPath(this.idText);
                case 4:
                    return ContactMediaStore.getPreviewPath(this.idText);
                case 5:
                    return ContactMediaStore.getMediaPath(this.idText);
                case 6:
                    return ContactMediaStore.collectionThumbPath(this.idText);
                case 7:
                    return ContactMediaStore.getCollectionClipPath(this.idText);
                case 8:
                    return ContactMediaStore.getCollectionClipPath(this.cacheKey);
                default:
                    return "";
            }
        }

        /** Loads the cached thumbnail into {@link #image}, if present. */
        private boolean loadImage() {
            if (ContactMediaStore.hasThumb(this.idText)) {
                this.image = ContactMediaStore.loadImage(ContactMediaStore.thumbPath(this.idText));
                return true;
            }
            return false;
        }

        /** True iff subtitle != "". */
        public final boolean hasSubtitle() {
            if (!this.subtitle.equals("")) {

                return true;
            }
            return false;
        }

        /**
         * Loads the image file of a request type; for kind 1 and type 1 into
         * {@link #previewImage}, otherwise into {@link #image}.
         */
        public final void loadImageFor(final int requestType) {
            InputStream is = null;
            try {
                is = ContactMediaStore.openFileStream(getUrlForType(requestType));
                // For kind 1, type 1 fills previewImage and leaves image as it was. A load failure
                // leaves both unchanged.
                if (this.kind == 1 && requestType == 1) {
                    this.previewImage = Image.createImage(is);
                } else {
                    this.image = Image.createImage(is);
                }
            } catch (final Exception e) {
                // ignore
            } finally {
                if (is != null) {
                    try { is.close(); } catch (final Exception e) { /* ignore */ }
                }
            }
        }

        /**
         * Checks whether the clip is available, copying it from the collection
         * clip when a memory card is present, and updates {@link #dataReady}.
         */
        public final boolean checkSourceCached() {
            // The current user's keyed entry counts as having its clip without the file being
            // checked.
            if (ContactMediaStore.hasClip(this.idText) || (AppContext.isCurrentUserEntry(this) && this.hasKey())) {
                this.dataReady = true;
                if (AppContext.isCurrentUserEntry(this)) {


                    if (!this.mediaStore.previewExists()) {
                        this.mediaStore.updatePreview(this.idText);
                    }
                }
                return true;
            }
            if (AppContext.hasMemoryCard() && ContactMediaStore.hasCollectionClip(this.idText)) {

                // Success is decided by checking for the clip file after the copy, not by
                // copyFile's return value.
                ContactMediaStore.copyFile(this.getUrlForType(7), this.getUrlForType(3));
                if (ContactMediaStore.hasClip(this.idText)) {
                    this.dataReady = true;
                    return true;
                }
            }
            this.dataReady = false;
            return false;
        }

        public final boolean isCached() {
            if (ContactMediaStore.hasCollectionClip(this.idText)) {

                return true;
            }
            return false;
        }

        private boolean checkOverlay() {
            // With an empty URL, readiness follows clip availability, and checkSourceCached may
            // copy the clip as a side effect.
            if (this.overlayUrl.equals("")) {
                if (checkSourceCached()) {
                    this.overlayReady = true;
                    return true;
                }
                this.overlayReady = false;
                return false;
            }
            if (ContactMediaStore.hasPreview(this.idText)) {
                this.overlayReady = true;
                return true;
            }
            this.overlayReady = false;
            return false;
        }

        private boolean checkIcon() {
            if (this.iconUrl.equals("")) {
                if (checkSourceCached()) {
                    this.iconReady = true;
                    return true;
                }
                this.iconReady = false;
                return false;
            }
            if (ContactMediaStore.hasAudio(this.idText)) {
                this.iconReady = true;
                return true;
            }
            this.iconReady = false;
            return false;
        }

        /** Returns the clip path of this item. */
        public final String getCachePath() {

            return ContactMediaStore.getClipPath(this.idText);
        }

        /** Deletes the cached files and unregisters the item. */
        public final void deleteFiles() {
            this.clearCache();
            CommandRegistry.remove(this.idText);
        }

        /**
         * Updates the item in the canvas, collection list and clip store and
         * repaints the buddy list.
         */
        public final void notifyChanged() {
            AppContext.getCanvas().upsertClip(this);
            AppContext.getCollectionList().upsertClip(this);
            AppContext.getClipStore().refreshItem(this);
            AppContext.getBuddyScreen().repaint();
        }

        /** Sets the comment and refreshes the item in the clip store. */
        public final void setComment(final String comment) {
            this.comment = comment;
            AppContext.getClipStore().refreshItem(this);
        }

        private void clearCache() {
            ContactMediaStore.deleteFile(ContactMediaStore.thumbPath(this.idText));
            this.imageReady = false;
            ContactMediaStore.deleteFile(ContactMediaStore.getClipPath(this.idText));
            this.dataReady = false;
            // Overlay and icon files are deleted only when their flags are set.
            if (this.overlayReady) {
                ContactMediaStore.deleteFile(ContactMediaStore.getPreviewPath(this.idText));
                this.overlayReady = false;
            }
            if (this.iconReady) {
                ContactMediaStore.deleteFile(ContactMediaStore.getMediaPath(this.idText));
                this.iconReady = false;
            }
        }

        /** Ensures the collection clip exists, copying it from the clip on a miss. */
        public final boolean ensureDownloaded() {
            boolean copied = true;
            if (!isCached()) {
                copied = ContactMediaStore.copyFile(this.getUrlForType(3), this.getUrlForType(7));
            }
            return copied;
        }

        /**
         * Pushes a fresh {@link DownloadTask} onto the {@link Downloader} queue
         * and sets {@link #downloading} to {@code downloading}.
         */
        private void startTask(final String url, final String body, final int type, final int unused, final int priority, final boolean downloading) {
            // Passing false for downloading leaves the flag false while the task is queued.
            this.downloading = downloading;
            this.task = new DownloadTask(url, body, this, type, unused, priority);
            Downloader.enqueue(this.task);
        }

        /**
         * Loads the collection thumbnail, deletes a stale collection clip,
         * notifies the views and sends the stored message.
         */
        private void finish() {

            this.loadImageFor(6);
            if (this.pending) {

                this.pending = false;

                ContactMediaStore.deleteFile(this.getUrlForType(7));
            }
            this.previewImage = null;
            this.notifyChanged();

            this.sendCompletionMessage();
        }

        /**
         * Sort key: for kind 1 the clip store position (the current user
         * sorts first), otherwise the subtitle.
         */
        public final String getLabel() {
            if (this.kind == 1) {
                // indexOf gives -1 for an id not in entries, which yields "0", the same as the
                // current user. The entry at index 0 yields "1".
                final int index = this.clipStore.entries.indexOf(this.idText);
                if (this.idText.equals(AppContext.getUserId())) {
                    return "0";
                }
                return String.valueOf(index + 1);
            }
            return this.sortKey;
        }

        /** Hands the item to the primary section and sends the stored message. */
        private void submitForDownload() {
            UserSection.deliverToPrimary(this);

            this.sendCompletionMessage();
        }
        private void submitForSave() {
            UserSection.deliverToSecondary(this);


            this.sendCompletionMessage();
        }

        private synchronized void sendCompletionMessage() {
            // completionMessage is not cleared, so each call resends the same message. Calls on one
            // item send one at a time.
            if (this.completionMessage != null) {
                AppContext.sendMessage(this.completionMessage);
            }
        }

        public final boolean hasKey() {
            if (this.cacheKey == null || this.cacheKey.equals("")) {
                return false;
            }
            return true;
        }

        private boolean checkStorage(final String path) {
            boolean ok = true;
            // -1 means the size is unknown; the check then passes without any event.
            long availableSize = ContactMediaStore.availableSize(path);
            if (availableSize == -1L) {
                return true;
            }
            // Flag 0x20 scales the size by ten before the thresholds. Example: 300,000 becomes
            // 3,000,000, which passes the 2,000,000 minimum and, being above 2,500,000, clears a
            // pending sync. Without the flag, 300,000 fails.
            if ((AppContext.getFeatureFlags() & 0x20) != 0) {
                availableSize *= 10L;
            }
            if (availableSize < 2000000L) {
                AppContext.dispatchEvent(new ServerEvent(47, null));
                UserSection.resetPending(this.idText);
                ok = false;
            }
            // Between 2,000,000 and 2,500,000 the check passes but a pending sync stays set.
            if (ok && AppContext.isSyncPending() && availableSize > 2500000L) {
                AppContext.clearSyncPending();
                AppContext.getCanvas().repaint();
            }
            return ok;
        }

        /**
         * Serializes the persistent fields.
         */
        public final byte[] serialize() throws IOException {

            final ByteArrayOutputStream baos = new ByteArrayOutputStream();


            final DataOutputStream dos = new DataOutputStream(baos);

            // This field order is the record format, and deserialize reads the same order, so both
            // must change together. writeUTF throws NullPointerException on a null field and
            // UTFDataFormatException when a string encodes to more than 65,535 bytes. idText,
            // extra, images and flags are not stored.
            dos.writeInt(this.id);
            dos.writeInt(this.kind);
            dos.writeUTF(this.clipUrl);
            dos.writeUTF(this.url);
            dos.writeUTF(this.previewUrl);
            dos.writeUTF(this.note);
            dos.writeInt(this.state);
            dos.writeUTF(this.subtitle);
            dos.writeUTF(this.extraKey);
            dos.writeUTF(this.collectionThumbUrl);
            dos.writeUTF(this.cacheKey);
            dos.writeUTF(this.fallbackUrl);
            dos.writeUTF(this.comment);

            dos.flush();
            return baos.toByteArray();
        }


        /** Restores the fields written by {@link #serialize()} and loads the collection thumbnail. */
        public final void deserialize(final byte[] data) throws IOException {
            final ByteArrayInputStream bais = new ByteArrayInputStream(data);
            final DataInputStream dis = new DataInputStream(bais);
            this.id = dis.readInt();
            this.kind = dis.readInt();
            // idText is rebuilt from id rather than stored.
            this.idText = String.valueOf(this.id);
            this.clipUrl = dis.readUTF();
            this.url = dis.readUTF();
            this.previewUrl = dis.readUTF();
            this.note = dis.readUTF();
            this.state = dis.readInt();
            this.subtitle = dis.readUTF();
            this.extraKey = dis.readUTF();
            this.collectionThumbUrl = dis.readUTF();
            this.cacheKey = dis.readUTF();
            this.fallbackUrl = dis.readUTF();
            this.comment = dis.readUTF();



            // A missing collection thumbnail leaves image unchanged.
            this.loadImageFor(6);

            // Restored items have fresh false; only the no-argument constructor sets it true.
            this.fresh = false;

        }
    }
}
