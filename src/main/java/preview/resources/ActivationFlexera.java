/*
 * Decides the license state once, at construction, either through the preferences path or by
 * running an external license-check command and parsing named sections from its captured output.
 * The outcome is kept in m_licenseType, which every getter and override consults to choose between
 * the parsed command values and the inherited behavior. A successful check with a Byosphere key
 * yields Byosphere mode; without one it stores name, key, seconds-left and support details that
 * feed the title text.
 */
package preview.resources;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import mycommon.Utils;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;

public class ActivationFlexera extends Activation {

	/**
	 * Records which source validated the license; None means no check succeeded.
	 */
	private enum LicenseType {
		None,
		Flexera,
		Legacy,
		Byosphere,
	}

	private boolean batchModeLaunch = false;
	private String licenseClientId = "PreviewTest";
	private boolean keepLicense = false;
	private boolean returnLicenseAndExit = false;

	private LicenseType m_licenseType = LicenseType.None;

	private String floating = "";
	private String firstName ="";
	private String lastName ="";
	private String organization ="";
	private String secondsLeftStr="";
	private String mKey = "";
	private String flexeraLog = "";
	private String flexeraLastErrorMessage = "";

	private String feature = "";
	private String version = "";
	private String supportUntil = "";

	private String finalSecondsLeftStr = "";

	private DateFormat versionDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Multiplied by 1000 below because ExecuteWatchdog takes milliseconds.
	 */
	private final int defaultLicenseTimeout = 60; // 1 minute in seconds

	public ActivationFlexera(String demoTimeFolderName, boolean v_batchModeLaunch, boolean initial_launch, String byosphereLicenseKey, String v_licenseClientId, boolean v_keepLicense, boolean v_returnLicenseAndExit) {
		super(demoTimeFolderName, initial_launch, byosphereLicenseKey);
		batchModeLaunch = v_batchModeLaunch;
		licenseClientId = v_licenseClientId;
		keepLicense = v_keepLicense;
		returnLicenseAndExit = v_returnLicenseAndExit;


		// Field initializers have already set m_licenseType to None here, so the overridden
		// doValidationFromPreferences falls through to the inherited check.
		if (MyUtils.useLegacyLicense()) {
			doValidationFromPreferences();
		} else {
			doValidationFromFlexera();
		}
	}

	public boolean isValid() {
		return isFlexeraValid() || isByosphereValid() || isLegacyValid();
	}

	public boolean isFlexeraValid() {
		return m_licenseType == LicenseType.Flexera;
	}

	public String getFlexeraLastErrorMessage() {
		if (flexeraLastErrorMessage.isEmpty()) {
			return "";
		}
		// The \G lookbehind cuts the message into 100-character chunks, each starting where the
		// previous match ended, e.g. a 250-character message becomes lines of 100, 100 and 50.
		return "Detailed error: " + String.join("\n", flexeraLastErrorMessage.split("(?<=\\G.{" + 100 + "})"));
	}

	public boolean isLegacyValid() {
		return m_licenseType == LicenseType.Legacy;
	}

	public boolean isByosphereValid() {
		return m_licenseType == LicenseType.Byosphere;
	}

	private final boolean doValidationFromFlexera() {
		runCheckFlexeraLicense();
		return isFlexeraValid() || isByosphereValid();
	}

	private void runCheckFlexeraLicense() {
		// Resets state first so an aborted or failed run leaves None and an empty display name
		// rather than values from an earlier run.
		flexeraLog = "";
		user_display_name = "";
		m_licenseType = LicenseType.None;

		CommandLine cmdLine = MyUtils.getCommandLineCheckLicense(licenseClientId, keepLicense, returnLicenseAndExit, getByosphereLicenseKey());
		DefaultExecutor executor = new DefaultExecutor();
		String licenseTimeoutFromEnvVar = System.getenv("PMI_PREVIEW_LICENSE_WATCHTIME");
		// Batch launches wait without limit; otherwise the environment variable supplies
		// milliseconds, with 60 × 1000 = 60000 passed as the default.
		long licenseTimeout = Preview.batchModeLaunch
				? ExecuteWatchdog.INFINITE_TIMEOUT
				: MyUtils.toIntegerUnsafe(licenseTimeoutFromEnvVar, defaultLicenseTimeout*1000);
		ExecuteWatchdog watchdog = new ExecuteWatchdog(licenseTimeout);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		executor.setWatchdog(watchdog);
		// Any exit code other than 0, a watchdog kill or a launch failure throws, is logged, and
		// parsing still proceeds on whatever output was captured.
		executor.setExitValue(0);
		executor.setStreamHandler(new PumpStreamHandler(outputStream));

		long licenseValidationStartTime = System.currentTimeMillis();
		try {
			executor.execute(cmdLine);
		} catch (Exception e) {
			System.err.println("Exception message: " + e.getMessage()
					+ "\nLicense validation has failed.");
			MyUtils.dumpStackTrace();
		}

		long licenseValidationEndTime = System.currentTimeMillis();
		// Integer division truncates, so 1999 ms is printed as 1 sec.
		long licenseValidationTimeSec = (licenseValidationEndTime - licenseValidationStartTime) / 1000;
		System.out.println("Preview routine check: " + licenseValidationTimeSec + " sec");

		// When only returning the license, output is not parsed and the type stays None.
		if (returnLicenseAndExit) {
			return;
		}

		flexeraLog = outputStream.toString();

		// Validity rests solely on the canRun section being exactly "1".
		boolean isLicenseValid = Utils.findSection(flexeraLog, "canRun").equals("1");

		flexeraLastErrorMessage = Utils.findSection(flexeraLog, "LastErrorMessage").trim();
		if (isLicenseValid) {
			// With a non-empty Byosphere key, the user fields are not read from the output.
			if (!getByosphereLicenseKey().isEmpty()) {
				user_display_name = "Byosphere user";
				m_licenseType = LicenseType.Byosphere;
			} else {
				floating = Utils.findSection(flexeraLog, "floating");
				firstName = Utils.findSection(flexeraLog, "firstname");
				lastName = Utils.findSection(flexeraLog, "lastname");
				organization = Utils.findSection(flexeraLog, "organization");
				secondsLeftStr = Utils.findSection(flexeraLog, "secondsLeft");
				mKey = Utils.findSection(flexeraLog, "mkey");

				feature = Utils.findSection(flexeraLog, "feature");
				version = Utils.findSection(flexeraLog, "version");
				finalSecondsLeftStr = Utils.findSection(flexeraLog, "finalSecondsLeft");
				supportUntil = Utils.findSection(flexeraLog, "supportUntil");

				user_display_name = firstName + " " + lastName + " " + organization;
				m_licenseType = LicenseType.Flexera;
			}

		} else {
			System.err.println("Command line: " + cmdLine);
			System.err.println("License validation check: invalid license.\n--- License Log ---\n" + flexeraLog + "--- License Log ---");
			MyUtils.dumpStackTrace();
		}
	}

	public String getFlexeraLog() {
		return flexeraLog;
	}

	@Override
	public final boolean doValidationFromPreferences() {
		// Keeps a Flexera or Byosphere result instead of replacing it; otherwise the inherited
		// check picks Legacy or None.
		if (!isFlexeraValid() && !isByosphereValid()) {
			m_licenseType = super.doValidationFromPreferences() ? LicenseType.Legacy : LicenseType.None;
			return isLegacyValid();
		} else {
			return true;
		}
	}

	@Override
	public boolean isDemo() {
		if (isByosphereValid()) {
			return false;
		} else if (isFlexeraValid()) {
			// Negative days left mark a non-demo license, shown as Perpetual in the title; zero or
			// positive counts as demo.
			if (getDaysLeft() < 0) {
				return false;
			} else {
				return true;
			}
		} else {
			return super.isDemo();
		}
	}

	/**
	 * E.g. "129600" seconds gives 1.5 days; null or empty gives 0.
	 */
	private static double calcDaysLeft(String secondsLeftAsStr) {
		if (secondsLeftAsStr == null || secondsLeftAsStr.isEmpty()) {
			return 0;
		} else {
			final int secondsPerDay = 24 * 60 * 60;
			double secondsLeft = brataza.MyUtils.toDoubleUnsafe(secondsLeftAsStr, 0.0);
			return secondsLeft / secondsPerDay;
		}
	}

	@Override
	public double getDaysLeft() {
		if (isFlexeraValid()) {
			return calcDaysLeft(secondsLeftStr);
		} else {
			// The inherited Activation value is always 0.
			return super.getDaysLeft();
		}
	}

	@Override
	public boolean hasDemoExpired() {
		if (isFlexeraValid()) {
			if (!isDemo()) {
				return false;
			} else {
				double daysLeft = getDaysLeft();
				// Only an exact zero counts, so a Flexera demo with any positive fraction of a day
				// left is not expired.
				if (daysLeft == 0) {
					return true;
				} else {
					return false;
				}
			}
		} else {
			return super.hasDemoExpired();
		}
	}

	@Override
	public String getMInfo() {
		if (!isFlexeraValid() && !isByosphereValid()) {
			return super.getMInfo();
		} else {
			return mKey;
		}
	}

	@Override
	public String loadFirstFromPrefs() {
		if (!isFlexeraValid() && !isByosphereValid()) {
			return super.loadFirstFromPrefs();
		} else {
			return firstName;
		}
	}

	@Override
	public String loadLastFromPrefs() {
		if (!isFlexeraValid() && !isByosphereValid()) {
			return super.loadLastFromPrefs();
		} else {
			return lastName;
		}
	}

	@Override
	public String loadOrgFromPrefs() {
		if (!isFlexeraValid() && !isByosphereValid()) {
			return super.loadOrgFromPrefs();
		} else {
			return organization;
		}
	}

	public boolean isFloatingLicense() {
		return floating.equals("1");
	}

	private boolean isSupportPeriodEnded() {
		Date now =  Utils.getDateNow();
		Date support = supportEndDate();

		if (support == null) {
			return false;
		}

		// Holds only when the support date lies strictly before the current date.
		return support.before(now) && !now.before(support);
	}

	private Date supportEndDate() {
		Date supportDate = null;

		try {
			// Missing or malformed supportUntil text throws here and leaves null.
			supportDate = versionDateFormat.parse(supportUntil);
		} catch (Exception ignored) {
			// ignore
		}

		return supportDate;
	}

	private String supportEndDateStr() {

		Date supportDate = supportEndDate();
		String date = null;

		try {
			// A null date makes format throw, which is caught, so null is returned.
			date = versionDateFormat.format(supportDate);
		} catch (Exception ignored) {
			// ignore
		}

		return date;
	}

	/**
	 * Returns an ended or until label followed by the date, or "" when no support date parses.
	 */
	private String supportPeriodText() {
		String subTitle = "";

		String supportEndDateStr = supportEndDateStr();
		if (supportEndDateStr != null) {
			if (isSupportPeriodEnded()) {
				subTitle += " SUPPORT PERIOD WAS ENDED on ";
			} else {
				subTitle += " -- Support Until: ";
			}
			subTitle += supportEndDateStr;
		}

		return subTitle;
	}

	private String daysLeftText() {
		String subTitle = "";

		double daysLeft = getDaysLeft();
		// Zero reads as expired, except for a floating license that is currently valid.
		if (daysLeft == 0) {
			if (!isFloatingLicense() || !isValid()) {
				subTitle += " - Expired";
			}
		} else if (daysLeft < 0) {
			subTitle += " - Perpetual";
		} else {
			subTitle += " - Days left: "+ String.format("%.1f", daysLeft);
		}

		return subTitle;
	}

	public String titleText() {
		if (isByosphereValid()) {
			// Byosphere sessions get a fixed "7" instead of computed days or a floating marker.
			String defaultDaysLeft = "7";
			return defaultDaysLeft;
		}

		String title = daysLeftText();

		// The floating marker is appended after the days text, e.g. " - Days left: 3.5 -
		// (floating)".
		if (isFloatingLicense()) {
			title += " - (floating)";
		}

		return title;
	}
}
