package mycommon;

import brataza.MyUtils;

public class CustomModParser extends KeyValueParser {
    public static final String ENABLE_CALIBRATION_KEY = "calibration";
    public static final String RESAMPLE_RETENTION_TIME_RATE = "resample_retention_time_rate";
    public static final String RESPAMPLE_ION_MOBILITY_RATE = "resample_ion_mobility_rate";
    public static final String USE_FEATURE_FINDER = "use_feature_finder";
    public static final String SIGNAL_TO_NOISE_RATIO = "signal_to_noise_ratio";
    public static final String MIN_SCAN_COUNT = "min_scan_count";
    public static final String OLIGO_SEARCH = "oligo_search";

    public CustomModParser(String rawOptions) {
        super(rawOptions);
    }

    /**
     * Passed together with the key as the message, e.g. "Failed to parse the value for
     * calibration".
     */
    final String errorPrefix = "Failed to parse the value for ";

    // The default value is used only if this option is ABSENT in the custom options.
    // We do NOT use the default value otherwise.

    // If absent the default value will be used, but we do NOT cut out the value itself.
    // That is, we basically always leave everything that is "present" in the raw options.
    public int calibrationOption() {
        // Trimmed first so that " 1 " in the raw options parses like "1".
        String v = value(ENABLE_CALIBRATION_KEY, "0").trim();
        return MyUtils.toIntegerSafe(v, errorPrefix + ENABLE_CALIBRATION_KEY);
    }

    public int useFeatureFinderOption() {
        String v = value(USE_FEATURE_FINDER, "0").trim();
        return MyUtils.toIntegerSafe(v, errorPrefix + USE_FEATURE_FINDER);
    }
    public int signalToNoiseRatioOption() {
        // Unlike most options here, this one defaults to 2 rather than 0 when the key is absent.
        String v = value(SIGNAL_TO_NOISE_RATIO, "2").trim();
        return MyUtils.toIntegerSafe(v, errorPrefix + SIGNAL_TO_NOISE_RATIO);
    }
    public int minScanCountOption() {
        String v = value(MIN_SCAN_COUNT, "3").trim();
        // Defaults to 3 when the key is absent.
        return MyUtils.toIntegerSafe(v, errorPrefix + MIN_SCAN_COUNT);
    }

    public int resampleIonMobilityRateOption() {
        // The options are matched by the string "resample_ion_mobility_rate", not by the
        // constant's spelling.
        String v = value(RESPAMPLE_ION_MOBILITY_RATE, "0").trim();
        return MyUtils.toIntegerSafe(v, errorPrefix + RESPAMPLE_ION_MOBILITY_RATE);
    }

    public int resampleRetentionTimeRateOption() {
        String v = value(RESAMPLE_RETENTION_TIME_RATE, "0").trim();
        return MyUtils.toIntegerSafe(v, errorPrefix + RESAMPLE_RETENTION_TIME_RATE);
    }

    public int oligonucleotidesSearchOption() {
        String v = value(OLIGO_SEARCH, "0").trim();
        return MyUtils.toIntegerSafe(v, errorPrefix + OLIGO_SEARCH);
    }
}
