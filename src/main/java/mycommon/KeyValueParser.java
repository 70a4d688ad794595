package mycommon;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

// The motivation for this class is to avoid bugs when handling
// the so-called custom modification text which is basically a
// list of key-value pairs, like so:
// key1=value1, key2=value, ...

public class KeyValueParser {
    private static final String DELIMITERS = "[,\n]";
    private static final String KEY_VALUE_SEPARATOR = "=";

    private String m_rawOptions;

    // The list of comma- and newline-separated strings extracted from the raw options string given in the constructor.
    private List<String> m_options;
    // The map of key-value pairs extracted from the options.
    // The first occurrence of each key is used, the other occurrences of the same key are ignored.
    private Map<String, String> m_keyValues = new HashMap<String, String>();

    public KeyValueParser(String options) {
        initKeyValues(options);
    }

    /**
     * Keys are stored trimmed, so the lookup key is trimmed as well.
     */
    public boolean containsKey(String key) {
        return m_keyValues.containsKey(key.trim());
    }

    public String rawOptions() {
        return m_rawOptions;
    }

    /**
     * Removes every pair whose trimmed key equals key as given; key itself is not trimmed here.
     * The loop walks the list taken before the first removal, so later pairs with the same key are
     * removed too. For example, "a=1, b=2" with key "b" leaves "a=1,".
     */
    public void removeKey(String key) {
        for (String item : options()) {
            String[] parts =  item.split(KEY_VALUE_SEPARATOR, 2);
            if (parts.length == 2) {
                String key2 = parts[0].trim();
                if (key2.equals(key)) {
                    // Found the value for the key!
                    // Remove the pair as it is written, and only where it stands between delimiters.
                    m_rawOptions = m_rawOptions.replaceAll("(?<![^,\n])" + Pattern.quote(item) + "(?![^,\n])", "").trim();
                    // To rebuilt the entire structure of appropriate fields.
                    // I'm not sure if this is fully correct (what if there are repeating occurrences of the key?).
                    // Hopefully this won't be used a lot anyway.
                    initKeyValues(m_rawOptions);
                }
            }
        }
    }

    // If the key is absent, the default value is used. Note that the extracted value is trimmed.
    public String value(String key, String defaultValue) {
        return m_keyValues.getOrDefault(key.trim(), defaultValue);
    }

    /**
     * There is no split limit, so "a=b=c" gives three parts and "a=" gives one, because trailing
     * empty strings are dropped. Both return "" and the item is skipped. "=b" yields an empty key
     * and is skipped too.
     */
    private static String keyFromKeyValue(String keyValue) {
        String[] splits = keyValue.split(KEY_VALUE_SEPARATOR);
        if (splits.length != 2) {
            // The current substring contains anything but a single key-value pair.
            return "";
        }
        String key = splits[0];
        return key.trim();
    }

    private static String valueFromKeyValue(String keyValue) {
        String[] splits = keyValue.split(KEY_VALUE_SEPARATOR);
        if (splits.length != 2) {
            // The current substring contains anything but a single key-value pair.
            return "";
        }
        String value = splits[1];
        return value.trim();
    }

    /**
     * The map is cleared so that removeKey can reparse into the same instance.
     */
    private void initKeyValues(String rawOptions) {
        m_rawOptions = rawOptions;
        m_options = Arrays.asList(rawOptions.split(DELIMITERS));

        m_keyValues.clear();

        for (String keyValue : m_options) {
            String key = keyFromKeyValue(keyValue);
            if (key.isEmpty()) {
                // There are no keys or there are more than one key in the current substring.
                continue;
            }
            if (m_keyValues.containsKey(key)) {
                // We already processed this key earlier and will ignore the later occurrences.
                continue;
            }
            String value = valueFromKeyValue(keyValue);
            m_keyValues.put(key, value);
        }
    }

    private List<String> options() {
        return m_options;
    }
}
