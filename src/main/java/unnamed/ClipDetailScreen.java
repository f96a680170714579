/*
 * Builds a picker of video files by walking every file root recursively, keeping each list row
 * paired with its full file URL in paths. open() must run before the screen is shown: it records
 * where to return and refills the rows. Choosing a row dispatches event 26 with that file URL. Any
 * command, including back, then hands returnState to the navigator as event 25.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The local videos of the phone's file roots; the chosen one is uploaded as a new clip.
 */
public final class ClipDetailScreen extends List implements CommandListener, DisplayProvider {

    private Navigator navigator;
    /**
     * Row i of the List and element i of paths describe the same file, because addVideos always
     * appends to both together.
     */
    private ClipList paths = new ClipList();
    /** The screen and id to return to, as AppContext.getCurrentState() gives them */
    private Object[] returnState;

    public ClipDetailScreen(Navigator navigator) {
        super(LocalizedStrings.get("CMD_UPLOAD"), List.IMPLICIT);
        this.navigator = navigator;
        addCommand(AppContext.backCommand);
        setCommandListener(this);
    }

    /** Lists the video files found under the file roots. */
    public final void open(Object[] returnState) {
        this.returnState = returnState;
        // Both are emptied together so that list indices and path indices stay aligned after a
        // refresh.
        deleteAll();
        paths.clear();
        String[] roots = AppContext.listFileRoots("");
        for (int i = 0; i < roots.length; i++) {
            addVideos(roots[i]);
        }
        if (paths.isEmpty()) {
            AppContext.showLog(LocalizedStrings.get("INFO_NO_VIDEOS"));
        }
    }

    private void addVideos(String dirUrl) {
        try {
            // Names ending in "/" are subfolders and are walked by recursion, so dirUrl must
            // itself end in "/" for the concatenated URLs to be valid. A failure stops the rest of
            // this folder, but rows already added stay.
            FileConnection dir = (FileConnection) Connector.open(dirUrl, Connector.READ);
            Enumeration names = dir.list();
            // The enumeration is taken before the connection is closed, and only that enumeration
            // is read afterwards.
            dir.close();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                if (name.endsWith("/")) {
                    addVideos(dirUrl + name);
                } else if (AppContext.isVideoFile(name)) {
                    paths.add(dirUrl + name);
                    append(name, null);
                }
            }
        } catch (Exception e) {
            // An unreadable folder is skipped.
        }
    }

    public final void commandAction(Command c, Displayable d) {
        // getSelectedIndex() is -1 on an empty list, so nothing is dispatched then.
        if (c == List.SELECT_COMMAND && getSelectedIndex() >= 0) {
            AppContext.dispatchEvent(new ServerEvent(26, paths.get(getSelectedIndex())));
        }
        navigator.handleEvent(new ServerEvent(25, returnState));
    }

    public final Displayable toDisplayable() {
        return this;
    }
}
