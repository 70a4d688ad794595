package mycommon;

import java.util.regex.Pattern;

public class OptionsParser {
    public static final String MODIFICATION_DELIMITER_STRING = "% Custom modification text below";

    /**
     * Returns everything after the first marker, trimmed, or "" when the marker is absent.
     */
    public static String optionsFromModText(String modText) {
        String[] splits = modText.split(MODIFICATION_DELIMITER_STRING, 2);
        if (splits.length != 2) {
            return "";
        }
        return splits[1].trim();
    }

    /**
     * Split limit 2 keeps any later '=' in the value: "a=b=c" gives "b=c" for key "a". The first
     * matching pair wins.
     */
    public static String optionValue(String rawOptions, String key, String defaultValue) {
        for (String keyValue : rawOptions.split("[,\n]")) {
            // "," and <newline> are the delimiters here.
            String[] parts =  keyValue.split("=", 2);
            if (parts.length == 2) {
                // The current substring contains a single key-value pair.
                String key2 = parts[0].trim();
                if (key2.equals(key)) {
                    // Found the value for the key!
                    String value = parts[1].trim();
                    return value;
                }
            }
        }
        return defaultValue;
    }

    /**
     * Only the first pair with the key is removed. The lookarounds require the pair to sit between
     * delimiters or string ends, and Pattern.quote makes its text literal. "x=1,y=2" with key "x"
     * gives ",y=2".
     */
    public static String cutOption(String rawOptions, String key) {
        // The code here is very similar to the optionValue() code above.
        for (String keyValue : rawOptions.split("[,\n]")) {
            // "," and <newline> are the delimiters here.
            String[] parts =  keyValue.split("=", 2);
            if (parts.length == 2) {
                String key2 = parts[0].trim();
                if (key2.equals(key)) {
                    // Found the value for the key!
                    // Remove the key-value pair containing the key, as it is written and only between delimiters.
                    String trimmedRawOptions = rawOptions.replaceAll("(?<![^,\n])" + Pattern.quote(keyValue) + "(?![^,\n])", "").trim();
                    // TODO: Also replace back-to-back delimeters as a side-effect.
                    return trimmedRawOptions;
                }
            }
        }
        // The key was not found.
        return rawOptions;
    }
}
