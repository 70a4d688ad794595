/*
 * Finds helper executables and data files next to the running jar, builds command lines for the
 * main engine and its license checks, and supplies small parsing, formatting and version helpers.
 * Path lookups all go through getExecutableFrom, which joins the cached jar folder, a candidate
 * subfolder and a file name, then probes the disk with and without an ".exe" suffix. The jar
 * folder is computed once when the class loads, and setJarPath replaces it for every later lookup.
 * The command-line builders resolve the engine binary first and then append flags in a fixed
 * order.
 */
package brataza;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import mycommon.Utils;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.io.FilenameUtils;

public class MyUtils {
	public final static String FIRST_NAME = "FirstName";
	public final static String LAST_NAME = "LastName";
	public final static String ORG_NAME = "OrgName";
	public final static String PRODUCT_NAME = "ProductName";
	public final static String MACHINE_HASH = "MachineHash";
	public final static String VERSION_NAME = "Version";
	public final static String CLIENT_META_INFO = "ClientMetaInfo";
	public final static String CLIENT_IP_INFO = "ClientIPInfo";
	public final static String RETURN_MESSAGE = "ReturnMessage";
	public final static String RETURN_URL = "ReturnURL";
	public final static String PMI_SUPPORT_EMAIL = "support@vendor.example";
	
	private final static String APPLICATION_ID = "brataza";
	private final static String FOLDER_BIN = "/bin";
	private final static String FOLDER_DATA = "/data";
	
	/**
	 * Wraps the path in double quotes without escaping quotes inside it, so C:\My Data becomes
	 * "C:\My Data".
	 */
	public static String escapeFilesystemPath(String path) {
		return '\"' + path + '\"';
	}
	
	/**
	 * The printed frames start with Thread.getStackTrace and this method itself, ahead of the
	 * caller.
	 */
	public static void dumpStackTrace() {
		System.err.println("Stack Trace:");
		for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
			System.err.println(element);
		}
	}

	// Helper function to get certain files / executables.
	public static boolean fileExists(String filename) {
		boolean result = new File(filename).exists();
		return result;
	}

	/**
	 * True if the name exists as given or with ".exe" appended, so one name works on Windows and
	 * elsewhere; the caller still holds the name without the suffix.
	 */
	public static boolean hasExecutableFile(String exefile) {
		return fileExists(exefile) || fileExists(exefile + ".exe");
	}

	
	/**
	 * Tries each location in list order and returns the first jar/location/bin path where
	 * hasExecutableFile succeeds. If none match, it returns the last candidate tried, not the
	 * fallback; the fallback jar/bin is returned only for an empty list. Example: locations
	 * ["./Base", "."] with neither holding the file returns the "." candidate. The result never
	 * carries ".exe", even when only the .exe file exists.
	 */
	private static String getExecutableFrom(List<String> locations, String bin) {
			String jarPath = jarPath();
			// Fallback path when no locations are given.
			String absBinLoc = Utils.join(jarPath, bin);
			// List order sets priority, so the earlier folders in the lists below win when a file
			// exists in several places.
			for (String location: locations) {
				String relBinLoc = Utils.join(location, bin);
				absBinLoc = Utils.join(jarPath, relBinLoc);
				if (hasExecutableFile(absBinLoc)) {
					return absBinLoc;
				}
			}
			return absBinLoc;
	}
	
	private static String getExecutableFrom(String location, String bin) {
		List<String> locations = new ArrayList<String>();
		locations.add(location);
		return getExecutableFrom(locations, bin);
	}
	
	/**
	 * FOLDER_BIN starts with a slash and is joined to the jar folder, so this looks in the bin
	 * folder beside the jar.
	 */
	private static String getBratazaComBin() {
		return getExecutableFrom(FOLDER_BIN, "brataza");
	}
	
	private static String getBratazaDemoBin() {
		return getExecutableFrom(FOLDER_BIN, "brataza_demo");
	}
	
	// Calculate the brataza binary executeable after trying '.exe' if needed.
	public static String getBratazaBin() {
		// The full binary wins whenever it exists; otherwise the demo path is returned even if
		// that file is missing too.
		String comBin = getBratazaComBin();
		if (hasExecutableFile(comBin)) {
			return comBin;
		}
		// Otherwise, we expect the demo version...
		return getBratazaDemoBin();
	}
	
	public static String getProcessorBin() {
		return getExecutableFrom(FOLDER_BIN, "processor");
	}
	
	// Determines whether we are running the demo version.
	public static boolean isDemoVersion() {
		// True whenever the demo binary exists, even if the full binary is also installed.
		return hasExecutableFile(getBratazaDemoBin());
	}
	
	public static String getCombyneBin() {
		return getExecutableFrom(FOLDER_BIN, "combyne");
	}
	
	public static String getSqueezeBin() {
		return getExecutableFrom(FOLDER_BIN, "squeeze");
	}
	
	private static List<String> getLicenseUiFolders() {
		// This is a list of possible folders to find the LicenseUI in.
		List<String> locations = new ArrayList<String>();
		locations.add(".");
		locations.add("../BratazaViewer");
		locations.add("./bin/LicenseUI");
		locations.add("./Base");
		locations.add("../Base");
		locations.add("../..");
		locations.add("../../Base");
		locations.add("../../Base/LicenseUI");
		locations.add("./bin");
		return locations;
	}
	
	private static List<String> getPmiBaseFolders() {
		// This is a list of possible base app installation folders.
		List<String> locations = new ArrayList<String>();
		locations.add("./Base");
		locations.add("../Base");
		locations.add("../../Base");
		locations.add(".");
		locations.add("..");
		locations.add("../..");
		locations.add("./bin");
		return locations;
	}
	
	private static List<String> getModificationsUIFolders() {
		// This is a list of possible folders to find the ModificationsUI in.
		List<String> locations = new ArrayList<String>();
		locations.add("./bin/ModificationsUI");
		locations.add("../ModificationsUI");
		locations.add("./Base");
		locations.add("../Base");
		locations.add("../../Base");
		locations.add(".");
		locations.add("..");
		locations.add("../..");
		locations.add("./bin");
		return locations;
	}
	
	public static String getPmiMsconvertBin() {
		return getExecutableFrom(getPmiBaseFolders(), "PMi-MSConvert");
	}
	
	public static String getPmiMsProcessorBin() {
		return getExecutableFrom(getPmiBaseFolders(), "PMi-MSProcessor");
	}
	
	public static String getIdconvertBin() {
		return getExecutableFrom(getPmiBaseFolders(), "pmi-idconvert");
	}
	
	public static String getChunkerBin() {
		return getExecutableFrom(FOLDER_BIN, "chunkqueries");
	}
	
	public static String getModificationsUICommandLineBin() {
		return getExecutableFrom(getModificationsUIFolders(), "PMi-ModificationsUI");
	}
	
	public static String getLicenseUICommandLineBin() {
		// The bin name already ends in ".exe", so the suffix probe here looks for
		// "LicenseUI.exe.exe".
		return getExecutableFrom(getLicenseUiFolders(), "LicenseUI.exe");
	}
	
	public static String getGlycansUICommandLineBin() {
		return getExecutableFrom(getModificationsUIFolders(), "PMi-GlycansUI");
	}
	
	public static String getContaminantDBFilename() {
		// Uses the executable lookup for a plain data file; the ".exe" probe just never matches.
		return getExecutableFrom(FOLDER_DATA, "common.contaminants.fasta");
	}
	
	// Returns the path to the glycan databases folder.
	public static String getGlycanDatabasesPath() {
		return getExecutableFrom(FOLDER_DATA, "GlycanDatabases");
	}
	
	static boolean hasBratazaBin() {
		String binfile = getBratazaBin();
		// Because getBratazaBin falls back to the demo path, this is true if either the full or
		// the demo binary exists.
		return hasExecutableFile(binfile);
	}
	
	public static String getDefaultByparmsFile() {
		// Uses the cached jar folder, so it follows any path set with setJarPath.
		return Utils.join( jarPath(), "/default.byparms");
	}
	
	// Autosave parameters file: <ProteinMetrics folder>/brataza/autosave.byparms
	public static String getAutosaveByparamsFilePath() {	
		String autosaveFileName = "autosave.byparms";
		String proteinMetricsFolderName = Utils.getProteinMetricsFolderName();
		String result = Utils.join( Arrays.asList(proteinMetricsFolderName, "brataza",			
			autosaveFileName));
		return result;
	}
	
	// Log root folder: <ProteinMetrics folder>/brataza/results
	public static String getLogRootFolderPath() {	
		String rootFolderName = "results";
		String proteinMetricsFolderName = Utils.getProteinMetricsFolderName();
		String result = Utils.join( Arrays.asList(proteinMetricsFolderName, "brataza",			
				rootFolderName));
		return result;
	}
	
	/**
	 * Recomputes the folder from the code source on every call and ignores setJarPath. The
	 * code-source path is URL-encoded, so %20 becomes a space after decoding.
	 * FilenameUtils.getFullPath keeps the trailing separator.
	 */
	public static String getJarPath(){
		String spath = Brataza.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		File file = new File(spath);
		String fname = file.getAbsolutePath();
		String folder = FilenameUtils.getFullPath(fname);
		String decodedFolder = folder;
		try {
			 // URLDecoder would turn "+" into a space, so pluses are re-encoded first to survive
			 // decoding.
			 decodedFolder = URLDecoder.decode(folder.replace("+", "%2B"), "utf-8"); // a plus in the path is no space
		} 
		catch (UnsupportedEncodingException e) {
			System.err.println("Error in getJarPath()");
			e.printStackTrace(System.err);
			System.err.println("Using old method of getting path...");
			decodedFolder = folder;
		}
		return decodedFolder;
	} 
		
	
	public static boolean isNumeric(String s) {  
	    try {
	        // Any text Double.parseDouble accepts counts, including "1e3", "NaN" and text with
	        // surrounding whitespace.
	        Double.parseDouble(s);  
	        return true;
	    } catch(NumberFormatException nfe) {  
	        return false;
	    }  
	}
	
	/**
	 * Integer.parseInt rejects null, so unset input such as a missing environment variable yields
	 * the default. It does not trim, so "8\n" also gives the default.
	 */
	public static int toIntegerUnsafe(String s, int defaultValue) {
		int i = defaultValue;
		try{
			i = Integer.parseInt(s);
		} catch(NumberFormatException e){}
	return i;
	}
	
	public static int toIntegerSafe(String s, String errorMessage) {
		try{
			return Integer.parseInt(s);
		} catch(NumberFormatException e){
			// The replacement exception carries only the caller's message; the original cause and
			// bad text are not attached.
			throw new NumberFormatException(errorMessage);
		}
	}
	
	/**
	 * Same as toIntegerUnsafe, but parseDouble trims whitespace, so " 2.5 " parses.
	 */
	public static double toDoubleUnsafe(String s, double defaultValue) {
		double i = defaultValue;
		try{
			i = Double.parseDouble(s);
		} catch(NumberFormatException e){}
	return i;
	}
	
	public static CommandLine getCommandLine(String code) {
		String execbin = getBratazaBin();
		CommandLine cmdLine = new CommandLine(execbin);	
		// The engine receives "-a" followed by the code as a separate argument.
		cmdLine.addArgument("-a");
		cmdLine.addArgument(code);
		
		return cmdLine;
	}
	
	public static CommandLine getCommandLineBratazaMInfo(
			String byosphereLicenseKey) {
		String execbin = getBratazaBin();	
		CommandLine cmdLine = new CommandLine(execbin);	
		cmdLine.addArgument("--mkey");
		// The license key flag is added only for a non-empty key; an empty string means no key.
		if (!byosphereLicenseKey.isEmpty()) {
			cmdLine.addArgument("--byosphere-license-key=" + byosphereLicenseKey);
		}
		return cmdLine;
	}
	
	public static CommandLine getCommandLineCheckLicense(
			boolean batchModeLaunch,
			String byosphereLicenseKey, 
			String licenseClientId, 
			boolean keepLicense,
			boolean returnLicenseAndExit,
			boolean isOligonucleotidesSearchEnabled) {
		String execbin = getBratazaBin();	
		CommandLine cmdLine = new CommandLine(execbin);	
		// The command comes first and the optional flags follow in a fixed order; only non-empty
		// keys and true booleans add anything.
		cmdLine.addArgument("--cmd=features");	
		if (!batchModeLaunch) {
			cmdLine.addArgument("--gui-license");
		}
		if (isOligonucleotidesSearchEnabled) {
			cmdLine.addArgument("--oligo-search");
		}
		cmdLine.addArgument("--license-client-id=" + licenseClientId);
		if (!byosphereLicenseKey.isEmpty()) {
			cmdLine.addArgument("--byosphere-license-key=" + byosphereLicenseKey);
		}
		if (keepLicense) {
			cmdLine.addArgument("--keep-license");
		}
		if (returnLicenseAndExit) {
			cmdLine.addArgument("--return-license-and-exit");
		}
		return cmdLine;
	}
	
	public static CommandLine getCommandLineReturnOligoSearchLicense(String byosphereLicenseKey, String licenseClientId){
		String execbin = getBratazaBin();
		
		CommandLine cmdLine = new CommandLine(execbin);
		cmdLine.addArgument("--cmd=return");
		cmdLine.addArgument("--license-client-id=" + licenseClientId);
		cmdLine.addArgument("--oligo-search");
		if (!byosphereLicenseKey.isEmpty()) {
			cmdLine.addArgument("--byosphere-license-key=" + byosphereLicenseKey);
		}
	    return cmdLine;
	}
	
	public static String getMinutesSecondsGivenMilliseconds(long millis) {
		// Minutes are whole minutes, with no hours field, and seconds are what is left over;
		// leftover milliseconds are dropped. Example: 3,725,000 ms gives 62 min, 5 sec.
		return String.format("%d min, %d sec", 
		    TimeUnit.MILLISECONDS.toMinutes(millis),
		    TimeUnit.MILLISECONDS.toSeconds(millis) - 
		    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
		);
	}
	
	/**
	 * A null date means now. The pattern has "/" and ":" characters, which cannot appear in
	 * Windows file names.
	 */
	public static String nowDateFileNameNOTFriendly(Date dt) {
		if(dt==null) {
			dt = new Date();
		}
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
		String S = sdf.format(dt);
		return S;
	}
	
	public static int getAvaliableCoresWithOverride() {
		int cores = Runtime.getRuntime().availableProcessors();
		System.out.println("availableProcessors()=" + cores);
		String jarpath = getJarPath();
		// Reads an override from available_cores.txt beside the jar, falling back to
		// available_cores.txt.txt. It uses getJarPath, not the cached folder, so setJarPath does
		// not move it.
		String avail_core_file = Utils.join( jarpath, "./available_cores.txt");    
		File f = new File(avail_core_file);
	    if(!f.exists()){ 
	    	// try backup
	    	avail_core_file = Utils.join( jarpath,  "./available_cores.txt.txt");    
			f = new File(avail_core_file);
	    }
	    String content="";
	    if(f.exists()){
	    	try {
				content = Utils.fileToString(avail_core_file);
			} catch (IOException io) {
				System.err.println("Could not read file:" + avail_core_file);
				System.err.println(io);
			}
	    	// On a read failure content stays empty and the processor count is kept. The file must
	    	// hold only digits, and only a value above zero replaces the count; for example "4"
	    	// gives 4, while "0" keeps the count.
	    	int new_cores = toIntegerUnsafe( content, cores);
	    	if(new_cores>0) {
	    		cores = new_cores;
	    		System.out.println("Override availableProcessors to " + cores);
	    	}
	    }
	    return cores;
	}

	public static String makeGitDescribeFriendly(String str) {
		// Only input that splits into exactly three dash parts is changed. Example:
		// "proj-3.1-gabc" gives "proj.3.1", while "proj-3.1-12-gabc" is returned unchanged.
		String[] strlist = str.split("-");
		if(strlist.length == 3) {
			// project name - s + version - g + sha
			return strlist[0] + "." + strlist[1];
		}
		
		return str;
	}
	
	public static int compareVersionStrings(String version1, String version2) {
	    String[] v1 = version1.split("\\.");
	    String[] v2 = version2.split("\\.");
	    int i = 0;
	    // Compares dot-separated parts as integers, so "1.10" is newer than "1.9". Missing
	    // trailing parts count as zero, so "1.2" equals "1.2.0", but "1.2.1" beats "1.2". A
	    // non-numeric part throws NumberFormatException.
	    for (i=0; i < v1.length || i < v2.length; i++) {
	        if (i < v1.length && i < v2.length) {
	            if (Integer.parseInt(v1[i]) < Integer.parseInt(v2[i])) {
	                return -1;
	            } 
	            else if (Integer.parseInt(v1[i]) > Integer.parseInt(v2[i])) {
	                return 1;
	            }
	        } else if (i < v1.length) {
	            if (Integer.parseInt(v1[i]) != 0) {
	                return 1;
	            }
	        } else if (i < v2.length) {
	            if (Integer.parseInt(v2[i]) != 0) {
	                return -1;
	            }
	        }
	    }

	    return 0;
	}

	// Either environment variable set to a non-zero integer selects the legacy license.
	public static boolean useLegacyLicense(){
		// An unset variable gives null, which toIntegerUnsafe turns into 0, meaning off.
		String value = System.getenv("PMI_USE_LEGACY_LICENSE");
		if (MyUtils.toIntegerUnsafe(value, 0) != 0)
		{
			return true;
		}
		
		String value2 = System.getenv("PMI_USE_LEGACY_LICENSE_MSMS");
		if (MyUtils.toIntegerUnsafe(value2, 0) != 0)
		{
			return true;
		}

		return false;
	}
	
	public static String checkForUpdate(Map<String, String> inputClientInfoMap, Map<String, String> outputServerInfoMap) {
		String errorMessage = "";
		return errorMessage;
	}
	
	public static void main(String[] s) {
	}
	
	/**
	 * Computed once at class load. Every lookup through jarPath() sees this value or the last one
	 * passed to setJarPath.
	 */
	private static String m_jarPath = getJarPath();
	
	private static String jarPath() {
		return m_jarPath;
	}
	
	/**
	 * Changes the base folder for all later executable and default-file lookups in this class.
	 */
	public static void setJarPath(String path) {
		m_jarPath = path;
	}
	
	private static void testFolders() {
		// Prints each resolved path first, then whether each one exists under the ".exe"-tolerant
		// check.
		System.err.println(getBratazaBin());
		System.err.println(getProcessorBin());
		System.err.println(isDemoVersion());
		System.err.println(getCombyneBin());
		System.err.println(getSqueezeBin());
		System.err.println(getPmiMsconvertBin());
		System.err.println(getIdconvertBin());
		System.err.println(getChunkerBin());	
		System.err.println(getModificationsUICommandLineBin());
		System.err.println(getLicenseUICommandLineBin());
		System.err.println(getGlycansUICommandLineBin());
		System.err.println(getContaminantDBFilename());
		System.err.println(getGlycanDatabasesPath());
		
		System.err.println(hasBratazaBin());	
		System.err.println((hasExecutableFile(getBratazaBin())));
		System.err.println((hasExecutableFile(getProcessorBin())));
		System.err.println((hasExecutableFile(getCombyneBin())));
		System.err.println((hasExecutableFile(getSqueezeBin())));
		System.err.println((hasExecutableFile(getPmiMsconvertBin())));
		System.err.println((hasExecutableFile(getIdconvertBin())));
		System.err.println((hasExecutableFile(getChunkerBin())));
		System.err.println((hasExecutableFile(getModificationsUICommandLineBin())));	
		System.err.println((hasExecutableFile(getLicenseUICommandLineBin())));	
		System.err.println((hasExecutableFile(getGlycansUICommandLineBin())));
		System.err.println((hasExecutableFile(getContaminantDBFilename())));
		System.err.println((hasExecutableFile(getGlycanDatabasesPath())));
	}

	public static void testMe() {
		// Start saving jar path to make testing easier.
		String currJarPath = jarPath();
		
		String jarPathBrataza = "C:\\Program Files (x86)\\ExampleVendor\\Brataza\\Brataza";
		setJarPath(jarPathBrataza);
		testFolders();
		
		// Restore jar path to real run time value...
		setJarPath(currJarPath);
	}
}
