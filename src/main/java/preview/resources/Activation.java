/*
 * Provides the base activation object whose checks report no activation, no stored demo time and
 * no expiry, alongside a standalone numeric-string test.
 */
package preview.resources;

import mycommon.ActivationBase;

public class Activation extends ActivationBase {

	Activation(String demoTimeFolderName, boolean initial_launch, String byosphereLicenseKey) {
		super(demoTimeFolderName, initial_launch, byosphereLicenseKey);
	}

    // always false: duplicate activation codes are not tracked here
    public boolean setDemoTimeCheckForDuplicateActivationCode(String nowCode) {

		if (!MyUtils.useLegacyLicense()) {
			return false;
		}

        return false;
    }

    // no demo time is stored
    public void updateDemoTime(long startTime, long lastCheck, long accumulatedMS) {
    }

    /**
     * Accepts whatever Double.parseDouble accepts, so surrounding whitespace, "1e3", "NaN" and
     * "-Infinity" all count as numbers, while null or "" return false.
     */
    public static boolean isNum(String strNum) {
        if (strNum == null) {
            return false;

        }

        try {
            Double.parseDouble(strNum);

        } catch (NumberFormatException nfe) {
            return false;
        }

        return true;
    }

    /**
     * Splits a fixed "00:00:00", so callers always receive three "00" elements.
     */
    public String[] getDemoTimeStr() {
        String sTime = "00:00:00";
        String[] theTime = sTime.split(":");
        return theTime;
    }

	/**
	 * Subclasses fall back to this zero, which ActivationFlexera's title logic reads as expired.
	 */
	public double getDaysLeft() {
		return 0;
	}

    public boolean hasDemoExpired() {

		return false;
    }

    public boolean doValidationFromPreferences() {
		if (!MyUtils.useLegacyLicense()) {
			return false;
		}

		return false;
	}

	// VALIDATE
	public boolean checkActivation(String name, String lname, String org, String card) {
		return false;
	}

	public String getMInfo() {
			return "";
	}
}
