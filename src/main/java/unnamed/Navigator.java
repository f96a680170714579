package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

/**
 * The application controller: builds the stores and screens, switches between them and routes
 * the screens' events to the screen or server request that each code means.
 */
public class Navigator implements CommandListener, DisplayProvider, MarkableListScreen.ResultHandler
{
    private static Navigator instance;
    private static MIDlet app;
    private static LoginSettings loginSettings;
    private static Image defaultIcon;

    /** The server connection and session, set once the screens exist */
    public static Storage server;
    /** Directory URL of the application's files (usage logs) */
    public static String rootDir;
    /** Drawn by the main canvas while its splash is shown */
    public static Image splashImage;

    public MIDlet midlet;
    public Display display;

    /** Server host and HTTP port, and the connection mode: 1 HTTP polling, 2 socket */
    public String serverHost;
    public String serverHttpPort;
    public int connectionMode;
    public long refreshInterval;
    public long longRefreshInterval;

    public UserSection buddyStore;
    public ClipStore clipStore;
    public ContactMediaStore contactStore;

    public MainCanvas canvas;
    public BuddyListScreen buddyScreen;
    public ClipListScreen collectionList;
    public ClipListScreen browseList;
    public NotificationListScreen inbox;
    public ProgressScreen statusScreen;
    public MarkableListScreen pickerScreen;
    public ClipDetailScreen uploadScreen;
    public MessageForm infoScreen;
    public MessageAlert messageAlert;
    public VideoScreen videoScreen;
    private RegistrationForm registrationForm;
    private List settingsScreen;
    /** The categories of the clip catalogue, the way into get more clips */
    private List categoriesScreen;
    private TreeNode categories;
    /** The clip a share sets for the buddies picked */
    private String sharedClip;
    /** Where the contact picker returns to */
    private Screen pickerOrigin;
    private int pickerIndex;

    /** The current screen and its id */
    public DisplayProvider currentProvider;
    public int currentIndex;
    public Screen currentScreen;
    public Displayable currentDisplayable;
    /** Set when the application was hidden with key -11 */
    public boolean hidden;

    private String tempDir;
    private final ListItem connectionStatus = new ListItem();
    private boolean disposed;

    public Navigator(MIDlet midlet)
    {
        // The midlet and the singleton come first, other classes read them while they
        // initialise.
        instance = this;
        app = midlet;
        this.midlet = midlet;
        display = Display.getDisplay(midlet);

        serverHost = midlet.getAppProperty("MivilorServerHost");
        serverHttpPort = midlet.getAppProperty("MivilorServerHttpPort");
        connectionMode = "2".equals(midlet.getAppProperty("MivilorConnectionMode")) ? 2 : 1;

        String[] roots = AppContext.listFileRoots("");
        rootDir = roots.length > 0 ? roots[0] : null;
        tempDir = rootDir;

        // Strings before the commands, the commands before any screen.
        LocalizedStrings.getInstance().load();
        AppContext.init();

        // The stores.
        loginSettings = new LoginSettings();
        messageAlert = new MessageAlert(midlet, this);
        infoScreen = new MessageForm("");
        infoScreen.addCommand(AppContext.backCommand);
        infoScreen.setCommandListener(this);
        splashImage = loadImage("/splash.png");
        defaultIcon = loadImage("/clipicon.png");

        contactStore = new ContactMediaStore();
        clipStore = new ClipStore();
        clipStore.load();
        buddyStore = new UserSection();

        // The screens, before the server and the downloader deliver data.
        canvas = new MainCanvas(this);
        AppContext.updateDisplayWidth(canvas);
        buddyScreen = new BuddyListScreen(this);
        collectionList = new ClipListScreen(this, 1);
        browseList = new ClipListScreen(this, 0);
        // beginRefresh builds the lists' info alert and status text before they are shown.
        collectionList.beginRefresh();
        browseList.beginRefresh();
        inbox = new NotificationListScreen(this);
        statusScreen = new ProgressScreen(this, splashImage);
        pickerScreen = new SearchInputScreen(this, this);
        registrationForm = new RegistrationForm(this);
        videoScreen = new VideoScreen(this);
        uploadScreen = new ClipDetailScreen(this);

        // The server connection; the loaded clips sort by the session's user id.
        server = new Storage(this);
        // UserSection hands the loaded entries to the buddy list; the stored clips go on the
        // main canvas and the collection.
        buddyStore.readStore();
        Object[] records = ClipStore.getActiveRecords().toArray();
        for (int i = 0; i < records.length; i++)
        {
            canvas.upsertClip((Downloader.DownloadItem) records[i]);
        }
        collectionList.loadClipsFromStore();

        // A user who has logged in before has a login name and logs in by himself.
        if (LoginSettings.getLoginName().length() == 0)
        {
            registrationForm.setMode(RegistrationForm.defaultMode);
            show(registrationForm, 0);
        }
        else
        {
            show(canvas, 1);
            registrationForm.autoLogin = true;
            handleEvent(new ServerEvent(8, new String[] { AppContext.getServerAddress(), "0" }));
        }
    }

    public static Navigator getInstance()
    {
        return instance;
    }

    public static MIDlet getMidlet()
    {
        return app;
    }

    public static LoginSettings getLoginSettings()
    {
        return loginSettings;
    }

    public static Storage getServer()
    {
        return server;
    }

    public static Storage getRoot()
    {
        return server;
    }

    /** The context whose readiness lets the usage log be written */
    public static Navigator getContext()
    {
        return instance;
    }

    /** Ready once the user has logged in */
    public final boolean isReady()
    {
        return server != null && server.userId != null;
    }

    public static Image getDefaultIcon()
    {
        return defaultIcon;
    }

    private static Image loadImage(String name)
    {
        try
        {
            return Image.createImage(name);
        }
        catch (IOException e)
        {
            return Image.createImage(1, 1);
        }
    }

    public final RegistrationForm getRegistrationForm()
    {
        return registrationForm;
    }

    public final String getTempDir()
    {
        return tempDir;
    }

    /** The connection status: connectionState 0 connecting, 1 online, 2 offline */
    public final ListItem getConnectionStatus()
    {
        return connectionStatus;
    }

    public final Displayable getCurrentDisplayable()
    {
        return currentProvider != null ? currentProvider.toDisplayable() : display.getCurrent();
    }

    public final Displayable toDisplayable()
    {
        return getCurrentDisplayable();
    }

    /** The contact picker is done: back to the screen it was opened from */
    public final void accept(Screen origin, int index)
    {
        pickerOrigin = origin;
        pickerIndex = index;
    }

    public final void complete()
    {
        if (pickerOrigin != null)
        {
            show(pickerOrigin, pickerIndex);
        }
        else
        {
            goBack();
        }
    }

    /** Upload needs a file system to pick a video from */
    public final boolean canUpload()
    {
        return AppContext.listFileRoots("").length > 0;
    }

    /** The page name, title and id of a screen, for the usage log */
    public final String[] screenName(Displayable d)
    {
        String name = d == null ? "NONE" : d.getClass().getName();
        name = name.substring(name.lastIndexOf('.') + 1);
        String title = d == null || d.getTitle() == null ? "" : d.getTitle();
        return new String[] { name, title, String.valueOf(currentIndex) };
    }

    /** The button and its context, for the usage log */
    public static String[] buildParams(Command c, String button, String context)
    {
        return new String[] { c != null ? c.getLabel() : button, context };
    }

    /** Shows a screen and makes it the current one */
    public final void show(DisplayProvider screen, int id)
    {
        currentProvider = screen;
        currentIndex = id;
        if (screen instanceof Screen)
        {
            currentScreen = (Screen) screen;
        }
        currentDisplayable = screen.toDisplayable();
        display.setCurrent(currentDisplayable);
        // An alert that came while another one was on screen is shown now.
        if (messageAlert.alertPending)
        {
            messageAlert.alertPending = false;
            handleEvent(new ServerEvent(18, null));
        }
    }

    public final void showMessage(String text)
    {
        messageAlert.showAlert(null, text);
    }

    public final void showMessage(String text, Displayable next)
    {
        messageAlert.showAlertThen(null, text, next);
    }

    public final void showAlert(String text, Displayable next)
    {
        messageAlert.showNextAlert(null, text, next);
    }

    /**
     * Shows the current screen again, unless an alert is over it; before login, on the registration
     * form or the splash, it is called when the connection was refused: then the access notice.
     */
    public final void refresh()
    {
        if (!isReady() && currentIndex <= 1)
        {
            infoScreen.setText(AppContext.getAccessNoticeText());
            display.setCurrent(infoScreen);
        }
        else if (server.screensUnderAlerts.isEmpty() && !(display.getCurrent() instanceof Alert))
        {
            // An alert on display stays until it is answered
            display.setCurrent(getCurrentDisplayable());
        }
    }

    /** The main screen, the home of every back command */
    public final void goBack()
    {
        show(canvas, 1);
    }

    public final void resume()
    {
        display.setCurrent(getCurrentDisplayable());
    }

    public final void dispose()
    {
        if (disposed)
        {
            return;
        }
        disposed = true;
        if (server != null)
        {
            server.stop();
        }
        videoScreen.release();
        Downloader.getInstance().clearQueue();
        contactStore.closeContactList();
    }

    public final void exit()
    {
        dispose();
        midlet.notifyDestroyed();
    }

    private void showProgress(String text, ClipListener listener, Object arg)
    {
        statusScreen.listener = listener;
        statusScreen.callbackArg = arg;
        statusScreen.setMessage(false, text);
        display.setCurrent(statusScreen);
    }

    /** Routes an event of a screen to the screen or server request that its code means */
    public void handleEvent(ServerEvent event)
    {
        Object data = event.payload;
        switch (event.code)
        {
            case 0:
                UsageLogger.getInstance().log("EXIT_REQUESTED", new String[] { "EXIT_MENU" }, null, null);
                exit();
                break;
            case 1:
                if (data instanceof Object[] && ((Object[]) data)[0] != null)
                {
                    show((Screen) ((Object[]) data)[0], currentIndex);
                }
                else
                {
                    goBack();
                }
                break;
            case 2:
            case 8:
                server.dispatch(event);
                break;
            case 5:
                FriendEntry friend = (FriendEntry) data;
                videoScreen.friendEntry = friend;
                playVideo(friend.currentRecord.getUrlForType(3), "video/3gpp");
                break;
            case 7:
                // Flag "1" asks the user first; the confirmed event carries "2" to the server.
                String[] buddy = (String[]) data;
                if ("1".equals(buddy[0]))
                {
                    messageAlert.handleMessage(new Object[] { "3", new Integer(3), LocalizedStrings.get("CMD_REMOVE_BUDDY"),
                            buddy[2], new ServerEvent(7, new String[] { "2", buddy[1], buddy[2], buddy[3] }), null });
                }
                else
                {
                    server.dispatch(event);
                }
                break;
            case 12:
                // With no alert under way, it is the share picker's back: the screen it was opened from
                if (currentProvider == pickerScreen && server.screensUnderAlerts.isEmpty())
                {
                    show(((SearchInputScreen) pickerScreen).originScreen, ((SearchInputScreen) pickerScreen).originIndex);
                    break;
                }
                server.screensUnderAlerts.clear();
                display.setCurrent(getCurrentDisplayable());
                break;
            case 16:
                Object[] preview = (Object[]) data;
                videoScreen.friendEntry = null;
                videoScreen.parentScreen = currentScreen;
                if (preview[0] instanceof String)
                {
                    playVideo((String) preview[0], "video/3gpp");
                }
                else if (videoScreen.loadStream((java.io.InputStream) preview[0], "video/3gpp"))
                {
                    display.setCurrent(videoScreen);
                }
                break;
            case 27:
                // "1": the clip goes to buddies the user picks
                if ("1".equals(((Object[]) data)[2]))
                {
                    openBuddyPicker((String) ((Object[]) data)[0]);
                }
                else
                {
                    server.dispatch(event);
                }
                break;
            case 47:
                openBuddyPicker((String) ((Object[]) data)[0]);
                break;
            case 17:
            case 38:
                server.dispatch(event);
                show(canvas, 1);
                break;
            case 39:
                collectionList.setFilter((String) data);
                show(collectionList, 2);
                break;
            case 18:
                server.screensUnderAlerts.add(getCurrentDisplayable());
                display.setCurrent(messageAlert.alert);
                break;
            case 19:
                server.screensUnderAlerts.clear();
                display.setCurrent(((DisplayProvider) data).toDisplayable());
                break;
            case 20:
                show(inbox, 4);
                break;
            case 21:
                // A buddy request: label is the requestor's id, text the message text.
                Buddy item = (Buddy) data;
                if (item.type == 2)
                {
                    messageAlert.handleMessage(new Object[] { "1", null, item.label, item.text,
                            String.valueOf(item.itemId), item.displayName });
                }
                break;
            case 22:
                show(collectionList, 2);
                break;
            case 24:
                show(browseList, 3);
                break;
            case 23:
                Downloader.getInstance().clearQueue();
                display.setCurrent(getCurrentDisplayable());
                break;
            case 25:
                Object[] target = (Object[]) data;
                if (target[0] != null)
                {
                    show((Screen) target[0], ((Integer) target[1]).intValue());
                }
                else
                {
                    goBack();
                }
                break;
            case 26:
                uploadScreen.open((Object[]) data);
                display.setCurrent(uploadScreen);
                break;
            case 29:
                goBack();
                break;
            case 44:
                showMessage(AppContext.getLibraryHelpText(), collectionList);
                currentProvider = collectionList;
                currentIndex = 2;
                server.dispatch(new ServerEvent(6, null));
                break;
            case 36:
                final ServerEvent sync = event;
                showProgress(LocalizedStrings.get("SYNCHRONIZING"), null, null);
                new Thread()
                {
                    public void run()
                    {
                        contactStore.refreshContacts(sync, null);
                        goBack();
                    }
                }.start();
                break;
            case 13:
            case 37:
                // Get more: the catalogue's categories
                server.dispatch(new ServerEvent(3, null));
                if (categories != null)
                {
                    showCategories(categories);
                }
                break;
            case 40:
                new Timer().schedule(new TimerTask()
                {
                    public void run()
                    {
                        exit();
                    }
                }, ((Long) data).longValue());
                break;
            case 41:
                handleEvent(new ServerEvent(ServerEvent.CLIPS_LIST.code, null));
                break;
            case 42:
                Object[] progress = data instanceof Object[] ? (Object[]) data : new Object[] { String.valueOf(data), null };
                showProgress((String) progress[0], (ClipListener) progress[1], progress[1]);
                break;
            case 46:
                show(buddyScreen, 5);
                break;
            case 48:
                // The buddies picked for a shared clip
                Object[] picked = ((ClipList) data).toArray();
                for (int i = 0; i < picked.length; i++)
                {
                    server.dispatch(new ServerEvent(38, new String[] { (String) picked[i], sharedClip }));
                }
                goBack();
                break;
            case 51:
                hidden = true;
                display.setCurrent(null);
                break;
            case 52:
                showProgress((String) data, null, null);
                break;
            default:
                if (event.code == ServerEvent.CLIPS_LIST.code)
                {
                    openContactPicker();
                }
                else if (event.code == ServerEvent.SESSION_OPTIONS.code)
                {
                    display.setCurrent(categories != null ? categoriesScreen : getCurrentDisplayable());
                }
                else if (event.code == ServerEvent.INBOX_CHANGED.code)
                {
                    showSettings();
                }
                break;
        }
    }

    /** The phone's contacts with a number, to mark the buddies to invite */
    private void openContactPicker()
    {
        SearchInputScreen picker = (SearchInputScreen) pickerScreen;
        picker.open(1, currentScreen, currentIndex, true);
        try
        {
            ContactList contacts = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
            for (Enumeration e = contacts.items(); e.hasMoreElements();)
            {
                Contact contact = (Contact) e.nextElement();
                String number = AppContext.pickContactNumber(contact, false);
                if (number != null)
                {
                    String[] name = AppContext.getContactName(contact);
                    picker.addItem(new SelectableItem(name[0], name[1], number, Boolean.TRUE));
                }
            }
            contacts.close();
        }
        catch (Exception e)
        {
            AppContext.showLog(e.toString());
        }
        picker.finishLoading();
        show(picker, 6);
    }

    /** The buddies, to pick who gets a shared clip */
    private void openBuddyPicker(String clipId)
    {
        sharedClip = clipId;
        SearchInputScreen picker = (SearchInputScreen) pickerScreen;
        picker.open(2, currentScreen, currentIndex, true);
        Object[] buddies = buddyScreen.items.toArray();
        for (int i = 0; i < buddies.length; i++)
        {
            FriendEntry buddy = (FriendEntry) buddies[i];
            picker.addItem(new SelectableItem(buddy.getDisplayNameOrEmpty(), "", buddy.accountId, Boolean.TRUE));
        }
        picker.finishLoading();
        show(picker, 6);
    }

    /** The catalogue's categories; one chosen lists its clips in the browse list */
    public final void showCategories(TreeNode root)
    {
        categories = root;
        if (categoriesScreen == null)
        {
            categoriesScreen = new List(LocalizedStrings.get("LIBRARY"), List.IMPLICIT);
            categoriesScreen.addCommand(AppContext.backCommand);
            categoriesScreen.setCommandListener(this);
        }
        categoriesScreen.deleteAll();
        Object[] nodes = root.childItems.toArray();
        for (int i = 0; i < nodes.length; i++)
        {
            categoriesScreen.append(((TreeNode) nodes[i]).getLabel(), null);
        }
        display.setCurrent(categoriesScreen);
    }

    private void playVideo(String path, String mime)
    {
        if (videoScreen.parentScreen == null)
        {
            videoScreen.parentScreen = currentScreen;
        }
        if (videoScreen.load(path, mime))
        {
            display.setCurrent(videoScreen);
        }
        else
        {
            showAlert(LocalizedStrings.get("ERR_CANNOT_PLAY_CLIP"), getCurrentDisplayable());
        }
    }

    /** The sync period: one choice of AppContext.getPeriodOptions */
    private void showSettings()
    {
        if (settingsScreen == null)
        {
            settingsScreen = new List(LocalizedStrings.get("CMD_SETTINGS"), List.IMPLICIT, AppContext.getPeriodOptions(), null);
            settingsScreen.addCommand(AppContext.backCommand);
            settingsScreen.setCommandListener(this);
        }
        display.setCurrent(settingsScreen);
    }

    public void commandAction(Command c, Displayable d)
    {
        if (d == categoriesScreen && c == List.SELECT_COMMAND)
        {
            TreeNode category = (TreeNode) categories.childItems.get(categoriesScreen.getSelectedIndex());
            category.resetCounters();
            browseList.beginRefresh();
            browseList.pager = category;
            show(browseList, 3);
            server.dispatch(new ServerEvent(25, category));
            return;
        }
        if (d == settingsScreen && c == List.SELECT_COMMAND)
        {
            // The options start at always-on in socket mode and at hourly otherwise.
            int code = settingsScreen.getSelectedIndex() + (connectionMode == 2 ? 0 : 1);
            AppContext.saveSetting(new String[] { "ALWAYS_ON", "HOURLY", "DAILY", "MANUAL" }[code]);
        }
        display.setCurrent(getCurrentDisplayable());
    }
}
