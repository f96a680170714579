/*
 * Loads one locale's strings from a bundled resource into a shared static table and answers
 * lookups from it. getInstance must run first, because it creates the table that load fills and
 * that get and put use. load resolves the locale once through detectLocale, picks a resource name
 * from supportedLocales and parses the records.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class LocalizedStrings {
    private static LocalizedStrings instance = null;
    private static String locale;
    private static Hashtable strings;

    private final static String []supportedLocales = {
    	"en-US",
    	"fr-FR",
    	"iw-IL",
    	"tr-TR",
    	"vi-VT"
    };

    public static LocalizedStrings getInstance() {
        if (instance == null) {
            instance = new LocalizedStrings();
            strings = new Hashtable(450);
        }

        return instance;
    }

    public final void load()  {
    	detectLocale();
    	
    	String localeFileName = "/JClientStrings.";
    	
    	for (int i=0; i<supportedLocales.length; ++i) {
    		// An exact match ends the search; otherwise a two-letter prefix match is taken. A
    		// detected "fr_fr" never equals "fr-FR" because of the underscore, so the prefix test
    		// is what loads /JClientStrings.fr-FR.dat.
    		if (supportedLocales[i].equalsIgnoreCase(locale)) {
    			localeFileName += supportedLocales[i] + ".dat";
    			break;
    		} else if (supportedLocales[i].startsWith(locale.substring(0, 2))) {
    			localeFileName += supportedLocales[i] + ".dat";
    		}
    	}
    	
    	// No supported locale matched: the first one, en-US, is the fallback.
    	if (!localeFileName.endsWith(".dat")) {
    		localeFileName += supportedLocales[0] + ".dat";
    	}
    	
    	InputStream stream = getClass().getResourceAsStream(localeFileName);
    	DataInputStream reader;

    	int index;
    	String line;
    	
    	reader = new DataInputStream(stream);

    	// entries are stored as "key^value"
    	while (true) {
    		try {
    			// readUTF reads one length-prefixed modified UTF-8 string; end of stream or any
    			// read error stops the loop.
    			line = reader.readUTF();
    		} catch (Exception e) {
    			break;
    		}
    		
    		// Splits at the first '^', so a value may itself contain '^'. Records without one are
    		// skipped, and a repeated key keeps its last value.
    		if ((index = line.indexOf('^')) != -1) {
    			strings.put(line.substring(0, index), line.substring(index + 1));
    		}
    	}

    	// Closes the resource stream too. A missing resource fails here as it did in the loop.
    	try {
    		reader.close();
    	} catch (Exception e) {
    	}
    }

    /**
     * An unknown key is returned unchanged, so a missing translation shows the key text itself.
     */
    public static String get(String key) {
        if (strings.containsKey(key)) {
            return (String)strings.get(key);
        }
        else {
            return key;
        }
    }

    /**
     * The locale is resolved once and cached. It comes from the Language property with any LOCALE_
     * prefix stripped and lowercased, else from microedition.locale with '-' turned into '_' and
     * lowercased, else en_US.
     */
    private static String detectLocale() {
		if (locale != null) {
			return locale;
		}

		locale = AppContext.getAppProperty2("Language");
		
		if (locale != null) {
			if (locale.startsWith("LOCALE_"))
					locale = locale.substring(7).toLowerCase();
			
			return locale;
		}

		locale = System.getProperty("microedition.locale");
        locale = locale == null ? null : locale.replace('-', '_').toLowerCase();
        
        if (locale != null) {
            return locale;
        }
        else {
            locale = "en_US";
            return locale;
        }
	}

	public static void put(String key, String value) {
		strings.put(key, value);
	}
}
