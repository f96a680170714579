/*
 * Keeps device settings, received as text lines, in one static table shared by every instance, so
 * the static getters see whatever any load put there. load stores the list and parses it into the
 * table; later loads overwrite matching keys and keep the others.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Stores (and parses) device settings.
 */
public final class SettingsStore implements CommandSource {

    private ObjectList properties;

    /**
     * Stores all settings.
     */
    private static Hashtable settings;

    public final void load(ObjectList properties) {

        this.properties = properties;

        if (settings == null) {

            settings = new Hashtable(properties.count);
        }

        parseSettings();
    }

    /**
     * Returns settings value.
     *
     * @param name
     *
     * @return value or 'null'
     */
    public final static String getSetting(String name) {

        return (String)settings.get(name);
    }

    /**
     * Returns integer settings value.
     *
     * @param name
     *
     * @return integer value or -1
     */
    public final static int getIntSetting(String name) {

        try {
            return Integer.parseInt(
                    (String)settings.get(name));
        }
        catch (NumberFormatException e) {
            return -1;
        }
    }

    private void parseSettings() {

        Object[] property = properties.toArray();
        int count = property.length;

        for (int i = 0; i < count; i++) {

            String setting = (String)property[i];
            // Each line needs at least two spaces: the key is the text before the first, the value
            // lies between first and last, e.g. TIMEOUT 30 x stores TIMEOUT=30.
            String key = setting.substring(0,
                    setting.indexOf(' '));
            String value = setting.substring(setting.indexOf(' ')
                    + 1, setting.lastIndexOf(' '));

            settings.put(key, value);
        }
    }
}
