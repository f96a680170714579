package unnamed;

import java.util.Hashtable;

/**
 * Singleton registry of {@link Downloader.PreviewItem} instances, keyed by id
 * ({@link #byId}) and by name ({@link #byName}), plus helpers that split
 * space-separated request strings.
 *
 * @see Downloader.PreviewItem
 */
public final class MediaRegistry implements UiCommands {
	/** Singleton instance for MediaRegistry. */
	private static MediaRegistry instance = null;

	/** Registered preview items keyed by their id. */
	public static Hashtable byId = new Hashtable();
	/** Registered preview items keyed by name. */
	public static Hashtable byName = new Hashtable();

	/** Get the singleton instance of MediaRegistry. */
	public static MediaRegistry getInstance() {
		if (instance == null) {
			instance = new MediaRegistry();
		}

		return instance;
	}

        /**
         * Register a preview item under its id.
         *
         * @param item item to register
         */
	public static void register(Downloader.PreviewItem item) {
		synchronized (byId) {
			// Keys are stored in string form, so findById and containsId need the string of the
			// id. Only byId is written here.
			byId.put(String.valueOf(item.id), item);
		}
	}

        /**
         * Unregister by id.
         *
         * @param id id to remove
         */
	public static void unregisterById(String id) {
		synchronized (byId) {
			byId.remove(id);
		}
	}

        /**
         * Unregister by name.
         *
         * @param name name to remove
         */
	public static void unregisterByName(String name) {
		synchronized (byName) {
			byName.remove(name);
		}
	}

        /**
         * Lookup by id.
         *
         * @param id id
         * @return registered item or {@code null}
         */
	public static Downloader.PreviewItem findById(String id) {
		// Hashtable methods synchronize on the table itself, the same monitor the blocks above
		// use.
		return (Downloader.PreviewItem) byId.get(id);
	}

        /**
         * Lookup by name.
         *
         * @param name name
         * @return registered item or {@code null}
         */
	public static Downloader.PreviewItem findByName(String name) {
		return (Downloader.PreviewItem) byName.get(name);
	}

	public static boolean containsId(String id) {
		return byId.containsKey(id);
	}

	public static boolean containsName(String name) {
		return byName.containsKey(name);
	}

	/**
	 * Splits a request of six space-separated fields, sets the store flag
	 * for the third field and returns the fields reordered.
	 *
	 * @param req request string
	 * @param writeThumbnailFlag flag value passed to the store
	 * @return fields 5, 1, 3, 6, 4 and 2 of the request
	 */
	public static String[] parseRequest(String req,
			boolean writeThumbnailFlag) {

		// The request needs at least six space-separated fields. A missing space makes indexOf
		// return -1, and substring then throws. Example: "a b c d e f" yields e, a, c, f, d, b.
		int lastIndexedPos = req.indexOf('\u0020');
		String subTag = req.substring(0, lastIndexedPos);

		String itemTag = req.substring(lastIndexedPos + 1,
				lastIndexedPos = req.indexOf(" ", lastIndexedPos + 1));

		String cmdName = req.substring(lastIndexedPos + 1,
				lastIndexedPos = req.indexOf(" ", lastIndexedPos + 1));

		// The store flag is set before the later fields are split, so it is already changed if a
		// short request throws further on.
		AppGlobals.getStore().setFlag(cmdName, writeThumbnailFlag);

		String contentPath = req.substring(lastIndexedPos + 1,
				lastIndexedPos = req.indexOf(" ", lastIndexedPos + 1));

		String thumbUrl = req.substring(lastIndexedPos + 1,
				lastIndexedPos = req.indexOf(" ", lastIndexedPos + 1));

		// The last field takes the remainder of the request, spaces included.
		String urlPrefix = req.substring(lastIndexedPos + 1);

		return new String[]{
			thumbUrl,
			subTag,
			cmdName,
			urlPrefix,
			contentPath,
			itemTag
		};
	}

	/**
	 * Splits a command string into its first two space-separated fields.
	 * 
	 * @param cmd space-separated command string
	 * @return the first field and the second field (up to the next space)
	 */
	public static String[] splitCommand(String cmd) {
		/** Index of the first cmd delimiter (space). */
		int fieldIndex = cmd.indexOf(" ");
		/** First part of the command. */
		String tagLabel = cmd.substring(0, fieldIndex);
		/** End of the second part: next space or end of string. */
		int itemIndex = cmd.indexOf(" ", fieldIndex + 1);
		// Without a second space the second field runs to the end. Example: "x y z" gives x and y,
		// and "x y" gives x and y. A command with no space at all throws.
		if (itemIndex == -1) {
			itemIndex = cmd.length();
		}

		/** Second part of the command. */
		String itemName = cmd.substring(fieldIndex + 1, itemIndex);

		String[] out = {tagLabel, itemName};
		return out;
	}
}
