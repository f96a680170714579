package unnamed;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.Downloader.DownloadItem;

/**
 * The server connection and session: turns the controller's events into RequestEncoder
 * requests on the transport (HTTP in connection mode 1, a socket in mode 2), and hands each
 * reply through ServerMessageReader back as events to the controller and the stores.
 */
public final class Storage implements Runnable
{
    /** Sync mode used while none is stored: an SMS from the server asks for a sync */
    public static int defaultMode = 5;

    private static int featureFlags = -1;

    /** The JSESSIONID of the HTTP transport */
    public String httpSessionId;
    /** The current user's own entry */
    public FriendEntry ownEntry;
    /** Roots of the category tree */
    public TreeNode categoryRoot;
    public TreeNode cacheStore;
    public boolean syncPending;
    public String userId;
    public boolean useCollection = true;
    /** Set at login while the buddy list asked for is on its way */
    public boolean ready;
    public boolean readyOverride;
    public boolean initializing;
    public boolean autoPlay;
    public boolean autoRecord;
    /** The screens under the alerts on display, most recent last */
    public final ClipList screensUnderAlerts = new ClipList();
    public boolean stopped;
    public boolean shuttingDown;

    private Navigator navigator;
    private ServerMessageReader reader;
    private QueueWorker transport;
    private final ClipList events = new ClipList();
    private boolean running = true;
    private long serverTimeOffset;
    private int contextId;
    private Timer pollTimer;
    /** Phone and password of a registration, logged in with once the account exists */
    private String[] registration;
    /** The buddy ids of a BUDDY_LIST_RESULT, while its BUDDY_STATUS commands arrive */
    private ClipList buddyIds;
    private int buddyCount;
    /** The list each request context asks for: 6 collection, 19 a category, 20 special clips */
    private final Hashtable purposes = new Hashtable();
    private final ClipList adding = new ClipList();

    public Storage(Navigator navigator)
    {
        this.navigator = navigator;
        reader = new ServerMessageReader(this);
        new Thread(this).start();
    }

    /** Platform bits: 1 Motorola, 2 Nokia, 4 Sony Ericsson, 8 Samsung, 0x20 BlackBerry */
    public static int getFeatureFlags()
    {
        if (featureFlags == -1)
        {
            String platform = System.getProperty("microedition.platform");
            platform = platform == null ? "" : platform.toLowerCase();
            featureFlags = platform.indexOf("motorola") != -1 ? 1 : platform.indexOf("nokia") != -1 ? 2
                    : platform.indexOf("sonyericsson") != -1 ? 4 : platform.indexOf("samsung") != -1 ? 8
                    : platform.indexOf("blackberry") != -1 ? 0x20 : 0;
        }
        return featureFlags;
    }

    /** The requests wait in the transport's queue, so the session is never held up */
    public static boolean isSuspended()
    {
        return false;
    }

    /** The server time in seconds */
    public final long getServerTime()
    {
        return (System.currentTimeMillis() + serverTimeOffset) / 1000;
    }

    public final long getOffsetMillis()
    {
        return serverTimeOffset;
    }

    public final String getAccountId()
    {
        return userId == null ? "" : userId;
    }

    public final boolean isPendingUpload()
    {
        return false;
    }

    /** True while the clip is on its way into the collection, or waits for its purchase */
    public final boolean isAllowed(String clipId)
    {
        return adding.contains(clipId);
    }

    public final boolean isAvailable()
    {
        return !isSuspended();
    }

    public final boolean isPlayerReady()
    {
        return ready && !initializing;
    }

    public final void saveSetting(String mode)
    {
        SmsSync.getInstance().applyMode(mode);
        applySyncMode();
    }

    /** A server message held back until a download finished, read now */
    public final void sendMessage(String message)
    {
        receive(message);
    }

    /** Forgets the clips on their way into the collection */
    public final void flush()
    {
        adding.clear();
    }

    /** Nothing times the user out in this version: the older idle timer is out of the build */
    public final void resetTimeout()
    {
    }

    /** Queues an event for the request thread */
    public final void dispatch(ServerEvent event)
    {
        synchronized (events)
        {
            events.add(event);
            events.notifyAll();
        }
    }

    public final void run()
    {
        while (running)
        {
            ServerEvent event;
            synchronized (events)
            {
                if (events.isEmpty())
                {
                    try
                    {
                        events.wait();
                    }
                    catch (InterruptedException e)
                    {
                    }
                    continue;
                }
                event = (ServerEvent) events.remove(0);
            }
            try
            {
                request(event);
            }
            catch (RuntimeException e)
            {
                AppContext.showLog(e.toString());
            }
        }
    }

    /** Each event code to the request it means */
    private void request(ServerEvent event)
    {
        Object data = event.payload;
        switch (event.code)
        {
            case 2:
                String[] login = (String[]) data;
                send(1, new String[] { login[0], login[1] });
                break;
            case 8:
                send(1, new String[] { LoginSettings.getPhoneNumber(), LoginSettings.getPassword() });
                break;
            case 28:
                Object[] select = (Object[]) data;
                send(1, new String[] { (String) select[1], (String) select[2] });
                break;
            case 65:
                registration = (String[]) data;
                send(26, data);
                break;
            case 52:
                send(7, null);
                break;
            case 63:
                send(25, data);
                break;
            case 7:
                send(14, ((String[]) data)[1]);
                break;
            case 15:
                // One invitation a chosen number: a ClipList of them, or one
                Object[] numbers = data instanceof ClipList ? ((ClipList) data).toArray() : new Object[] { data };
                for (int i = 0; i < numbers.length; i++)
                {
                    send(15, numbers[i]);
                }
                break;
            case 22:
                send(16, data);
                break;
            case 23:
                send(18, data);
                break;
            case 42:
                send(10, ((FriendEntry) data).accountId);
                break;
            case 3:
                send(3, new int[] { 0, 0 });
                break;
            case 6:
            case 20:
                send(event.code, null);
                break;
            case 25:
                TreeNode pager = (TreeNode) data;
                send(19, new int[] { pager.id, pager.pageOffset, pager.pageSize });
                break;
            case 27:
                adding.add(((Object[]) data)[0]);
                send(4, (String) ((Object[]) data)[0]);
                break;
            case 17:
                // The own clip: its collection file becomes the clip and the preview that the
                // contacts without a buddy's clip show.
                String clipId = ((String[]) data)[0];
                Navigator.getLoginSettings().setOwnClipId(clipId);
                send(13, new String[] { clipId, null, null });
                DownloadItem own = collected(clipId);
                FriendEntry.saveRecord(clipId, own.getUrlForType(7), own.getUrlForType(3));
                ownEntry = navigator.buddyStore.findUser(userId, true);
                ownEntry.startRequest(clipId, (int) getServerTime());
                ownEntry.selectRecord(own);
                navigator.contactStore.refreshContacts(event, null);
                break;
            case 38:
                // A buddy's own clip: "0" takes it away; another is the buddy's once its thumbnail
                // has come (UserSection.deliverToSecondary).
                String[] pick = (String[]) data;
                FriendEntry chosen = navigator.buddyStore.findUser(pick[0], true);
                if ("0".equals(pick[1]))
                {
                    chosen.clearSelection();
                }
                else
                {
                    chosen.pendingValue = pick[1];
                    DownloadItem picked = collected(pick[1]);
                    new DownloadItem(3, picked.clipUrl, picked.url, picked.id, picked.subtitle, picked.note).fetchThumbnail(null);
                }
                send(27, data);
                break;
            case 26:
                upload((String) data);
                break;
            case 9:
                send(8, data, 2);
                break;
            case 76:
                // The usage log files, each posted to its UsageLogger.buildUrl and then deleted
                Object[] logs = ((ClipList) ((Object[]) data)[0]).toArray();
                for (int i = 0; i < logs.length; i++)
                {
                    String url = UsageLogger.buildUrl((String) logs[i]);
                    if (url != null && post(url, ContactMediaStore.readFile((String) logs[i])))
                    {
                        ContactMediaStore.deleteFile((String) logs[i]);
                    }
                }
                break;
            case 48:
                // An alert answered: back to the screen under it, and on to an alert that waited
                screensUnderAlerts.clear();
                navigator.show(navigator.currentProvider, navigator.currentIndex);
                break;
            case 46:
                navigator.messageAlert.handleMessage(new Object[] { "3", ((Object[]) data)[0], ((Object[]) data)[1],
                        ((Object[]) data)[2], ((Object[]) data)[3], ((Object[]) data).length > 4 ? ((Object[]) data)[4] : null });
                break;
            default:
                break;
        }
    }

    private void send(int method, Object arg)
    {
        send(method, arg, method);
    }

    private int purposeOf(String context)
    {
        Integer purpose = (Integer) purposes.get(context);
        return purpose == null ? 0 : purpose.intValue();
    }

    /** Encodes and queues one request on the transport, connecting first when needed */
    private synchronized void send(int method, Object arg, int purpose)
    {
        String context = String.valueOf(++contextId);
        purposes.put(context, new Integer(purpose));
        connect();
        if (method == 1 || method == 26)
        {
            RequestEncoder.setSessionId(httpSessionId != null ? httpSessionId : "0");
        }
        transport.enqueue(new SecureDataStream(null, context, true, 0, null, method, arg));
    }

    /** The transport of the connection mode: a socket in mode 2, HTTP otherwise */
    private void connect()
    {
        if (transport == null)
        {
            transport = AppContext.isSocketMode() ? (QueueWorker) new TcpService(this) : new HttpUploader(this);
        }
    }

    /**
     * UPLOAD_CLIP: its header, the file's bytes and the clip's metadata in one frame, sent as
     * request 22.
     */
    private synchronized void upload(String path)
    {
        byte[] data = ContactMediaStore.readFile(path);
        if (data == null)
        {
            AppContext.showLog(LocalizedStrings.get("ERR_UPLOAD_FAILED"));
            return;
        }
        String context = String.valueOf(++contextId);
        String title = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
        byte[] header = RequestEncoder.buildUploadClipRequest(context, path, data.length);
        byte[] metadata = RequestEncoder.buildClipMetadata(title, null, null, null);
        byte[] length = (String.valueOf(header.length + data.length + metadata.length) + "\n").getBytes();
        final byte[] frame = new byte[length.length + header.length + data.length + metadata.length];
        System.arraycopy(length, 0, frame, 0, length.length);
        System.arraycopy(header, 0, frame, length.length, header.length);
        System.arraycopy(data, 0, frame, length.length + header.length, data.length);
        System.arraycopy(metadata, 0, frame, frame.length - metadata.length, metadata.length);
        connect();
        transport.enqueue(new SecureDataStream(null, context, true, 0, null, 22, frame)
        {
            public boolean openChunk(int chunkIndex)
            {
                requestData = frame;
                return chunkIndex == 0;
            }
        });
    }

    /** An HTTP POST of the data; true on 200 */
    private static boolean post(String url, byte[] data)
    {
        try
        {
            HttpConnection http = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            http.setRequestMethod(HttpConnection.POST);
            OutputStream out = http.openOutputStream();
            out.write(data);
            out.close();
            boolean ok = http.getResponseCode() == HttpConnection.HTTP_OK;
            http.close();
            return ok;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** A raw server message from the transport; the reader skips its first line */
    public final void receive(String message)
    {
        reader.enqueue("\n" + message);
    }

    /** Connection status on the controller: 0 connecting, 1 online, 2 offline */
    public final void setState(int state)
    {
        navigator.getConnectionStatus().connectionState = state;
        if (state == 2 && !stopped)
        {
            navigator.refresh();
        }
        navigator.canvas.repaint();
    }

    /** The transport has given up: offline until the next request reconnects */
    public final void setConnected(boolean connected)
    {
        if (!connected)
        {
            QueueWorker old = transport;
            transport = null;
            setState(2);
            if (old != null && old != Thread.currentThread())
            {
                old.onShutdown();
            }
        }
    }

    /** An empty HTTP reply carries no command */
    public final void onEmptyResponse(String context)
    {
    }

    public final void onUploadStopped()
    {
        ready = false;
    }

    public final boolean acceptCommand(String cmd, String sessionId)
    {
        if (sessionId != null)
        {
            RequestEncoder.setSessionId(sessionId);
        }
        return true;
    }

    /** A server dialog, shown by MessageAlert with its buttons */
    public final void postDialog(ServerEvent event)
    {
        Object[] dialog = (Object[]) event.payload;
        navigator.messageAlert.handleMessage(new Object[] { "5", dialog[0], dialog[1], dialog[2], dialog[3], dialog[4] });
    }

    /** A parsed server command */
    public final void post(ServerEvent event)
    {
        Object data = event.payload;
        switch (event.code)
        {
            case 12:
                // A refused registration shows the register form again, rebuilt, since submitting
                // dropped its country tables.
                if (registration != null) {
                    registration = null;
                    navigator.getRegistrationForm().setMode(3);
                }
                navigator.showAlert(((String[]) data)[2], navigator.getCurrentDisplayable());
                break;
            case 43:
                // The form becomes the current screen through the alert: the host would show a
                // queued setCurrent(form) after it.
                RegistrationForm form = navigator.getRegistrationForm();
                form.autoLogin = false;
                form.setMode(2);
                navigator.currentProvider = form;
                navigator.currentIndex = 0;
                navigator.showAlert(((String[]) data)[2], form);
                break;
            case 4:
                serverTimeOffset = Long.parseLong((String) data) * 1000 - System.currentTimeMillis();
                break;
            case 66:
                String[] account = registration;
                registration = null;
                Navigator.getLoginSettings().setCredentials(account[0], account[2]);
                send(1, new String[] { account[0], account[2] });
                break;
            case 2:
                userId = ((String[]) data)[1];
                ready = true;
                Navigator.getLoginSettings().setLoginName(userId);
                navigator.getRegistrationForm().submitPassword();
                navigator.canvas.dismissSplash();
                navigator.show(navigator.canvas, 1);
                send(10, userId);
                send(12, null);
                send(5, null);
                send(6, null);
                send(21, null);
                applySyncMode();
                break;
            case 56:
                String interval = ((String[]) data)[1];
                if (interval != null && interval.length() > 0)
                {
                    navigator.refreshInterval = Long.parseLong(interval) * 1000;
                }
                schedulePoll();
                break;
            case 19:
            case 14:
                navigator.showAlert(event.code == 19 ? ((String[]) data)[1] : LocalizedStrings.get("INVITATION_SENT"),
                        navigator.getCurrentDisplayable());
                // An uploaded clip joins the collection
                if (event.code == 19 && ((String[]) data).length > 2)
                {
                    send(8, ((String[]) data)[2], 6);
                }
                break;
            case 5:
                buddyIds = new ClipList();
                buddyCount = Integer.parseInt(((String[]) data)[1]);
                endBuddyList();
                break;
            case 3:
                String[] status = (String[]) data;
                if (buddyIds != null)
                {
                    buddyIds.add(status[1]);
                    endBuddyList();
                }
                else if ("BUDDY".equals(status[2]))
                {
                    send(10, status[1]);
                }
                else
                {
                    FriendEntry gone = navigator.buddyStore.findUser(status[1], false);
                    if (gone != null)
                    {
                        gone.remove();
                    }
                }
                break;
            case 10:
                String[] user = (String[]) data;
                FriendEntry entry = navigator.buddyStore.findUser(user[1], true);
                if (user[1].equals(userId))
                {
                    // The own entry stands for the user once he has an own clip
                    ownEntry = entry.currentRecord != null ? entry : null;
                    navigator.buddyScreen.setOwnEntry(entry);
                }
                entry.update(user[1], user[2], user[4], user[5], false, false);
                break;
            case 34:
                navigator.inbox.reset();
                break;
            case 32:
                // Inbox TYPE 1 request, 2 added, 3 removed, 4 denied; the list draws them by
                // icon 2 request, 4 added, 5 removed, 3 denied.
                String[] item = (String[]) data;
                int type = Integer.parseInt(item[2]);
                navigator.inbox.updateItem(new Buddy(Integer.parseInt(item[1]), type == 1 ? 2 : type == 4 ? 3 : type + 2,
                        Long.parseLong(item[3]), item[7], item[4], null, item[5]));
                break;
            case 36:
                send(5, null);
                break;
            case 6:
                // CLIP lines are "<clipId> <lastUpdate>"; the details of each are asked for.
                Object[] list = (Object[]) data;
                int purpose = purposeOf((String) list[0]);
                Vector ids = new Vector();
                Object[] lines = list[1] == null ? new Object[0] : ((ClipList) list[1]).toArray();
                for (int i = 0; i < lines.length; i++)
                {
                    ids.addElement(CommandRegistry.splitPair((String) lines[i])[0]);
                }
                if (purpose == 6)
                {
                    Object[] records = ClipStore.getActiveRecords().toArray();
                    for (int i = 0; i < records.length; i++)
                    {
                        if (!ids.contains(((DownloadItem) records[i]).idText))
                        {
                            removeClip(((DownloadItem) records[i]).idText);
                        }
                    }
                }
                if (!ids.isEmpty())
                {
                    send(9, ids.elements(), purpose);
                }
                else if (purpose == 6)
                {
                    AppContext.showEmptyCollectionInfo();
                }
                break;
            case 26:
                String[] found = (String[]) data;
                TreeNode node = navigator.browseList.pager;
                node.totalCount = Integer.parseInt(found[1]);
                if (node.pageOffset + Integer.parseInt(found[2]) < node.totalCount)
                {
                    // The row that asks for the next page
                    navigator.browseList.upsertClip(new DownloadItem());
                }
                break;
            case 8:
                String[] clip = (String[]) data;
                String price = "0".equals(clip[10]) || clip[10] == null ? "" : clip[10];
                if (purposeOf(clip[0]) == 6)
                {
                    // A collection clip: FILE_URL 0 is the clip, 1 its thumbnail, 2 its still, 3
                    // its preview (the order of RequestEncoder.getClipFormats).
                    DownloadItem record = new DownloadItem(1, Integer.parseInt(clip[1]), clip[2], clip[3], clip[4], clip[5],
                            clip[6], clip[2], 0, price, clip[11], clip[5], clip[12]);
                    navigator.clipStore.refreshItem(record);
                    record.loadCollectionThumbnail(null);
                    if (AppContext.getEntryNumber(record) >= 2 && !record.isCached())
                    {
                        record.fetchOrPromote();
                    }
                }
                else if (purposeOf(clip[0]) == 2)
                {
                    // A buddy's clip: its thumbnail and the clip, then delivered to the buddies
                    // that show it (UserSection.deliverToPrimary).
                    new DownloadItem(2, clip[2], Integer.parseInt(clip[1]), clip[3], clip[6], "", "", clip[5], "", clip[12])
                            .prepare(null);
                }
                else
                {
                    new DownloadItem(0, Integer.parseInt(clip[1]), clip[2], clip[3], clip[5], clip[6],
                            navigator.browseList.pager, price, clip[11]).fetchThumbnail(null);
                }
                break;
            case 29:
                adding.remove(((String[]) data)[1]);
                send(8, ((String[]) data)[1], 6);
                break;
            case 38:
                removeClip((String) data);
                break;
            case 44:
                navigator.showAlert(((String[]) data)[1], navigator.getCurrentDisplayable());
                break;
            case 18:
                // CATEGORY lines are "<categoryId> <numClips> <name>".
                Object[] categories = (Object[]) data;
                categoryRoot = new TreeNode(0, "", null, 0, true);
                Object[] rows = categories[3] == null ? new Object[0] : ((ClipList) categories[3]).toArray();
                for (int i = 0; i < rows.length; i++)
                {
                    String row = (String) rows[i];
                    int first = row.indexOf(' ');
                    int second = row.indexOf(' ', first + 1);
                    categoryRoot.childItems.add(new TreeNode(Integer.parseInt(row.substring(0, first)), row.substring(second + 1),
                            categoryRoot, Integer.parseInt(row.substring(first + 1, second)), false));
                }
                navigator.showCategories(categoryRoot);
                break;
            case 50:
                // The server's settings, PROPERTY lines "name value type"; LOG_URL takes the usage logs
                new PropertyStore().load((ClipList) ((Object[]) data)[1]);
                if (PropertyStore.get("LOG_URL") != null)
                {
                    Navigator.getLoginSettings().setLogUrl(PropertyStore.get("LOG_URL"));
                }
                break;
            case 33:
                Object[] deleted = ((ClipList) data).toArray();
                for (int i = 0; i < deleted.length; i++)
                {
                    navigator.inbox.removeItem(Integer.parseInt((String) deleted[i]));
                }
                break;
            default:
                break;
        }
    }

    /** The collection's record of a clip */
    private DownloadItem collected(String clipId)
    {
        return (DownloadItem) ClipStore.getActiveRecords().get(navigator.clipStore.entries.indexOf(clipId));
    }

    /** A clip that left the collection */
    private void removeClip(String clipId)
    {
        navigator.clipStore.removeItem(clipId);
        navigator.canvas.removeClipByName(clipId);
        navigator.collectionList.removeClipById(Integer.parseInt(clipId));
    }

    /** Once every buddy of the list has come: the others go, the listed ones are asked for */
    private void endBuddyList()
    {
        if (buddyIds.size == buddyCount)
        {
            UserSection.pruneUsers(buddyIds);
            ready = false;
            if (buddyCount > 0)
            {
                send(11, buddyIds);
            }
            buddyIds = null;
        }
    }

    /** The next POLL, after the server's interval, unless the sync mode is manual or SMS */
    private void schedulePoll()
    {
        if (pollTimer != null)
        {
            pollTimer.cancel();
        }
        int mode = AppContext.getMode();
        if (stopped || mode == 3 || mode == 5)
        {
            return;
        }
        pollTimer = new Timer();
        pollTimer.schedule(new TimerTask()
        {
            public void run()
            {
                dispatch(new ServerEvent(52, null));
            }
        }, mode == 2 ? AppContext.getLongRefreshInterval() : AppContext.getRefreshInterval());
    }

    /** Applies the stored sync mode: timed polls, or the SMS port */
    public final void applySyncMode()
    {
        if (AppContext.getMode() == 5)
        {
            SmsSync.getInstance().open();
        }
        schedulePoll();
    }

    /** Stops the reader, the transport and the request thread */
    public final void stop()
    {
        stopped = true;
        shuttingDown = true;
        running = false;
        if (pollTimer != null)
        {
            pollTimer.cancel();
        }
        synchronized (events)
        {
            events.notifyAll();
        }
        reader.stop();
        if (transport != null)
        {
            transport.onShutdown();
        }
    }
}
