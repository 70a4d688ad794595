/*
 * Resolves on-disk paths for the executables and data files this front end uses, relative to the
 * directory holding the running code, and builds Apache Commons Exec command lines that launch the
 * resolved preview executable. Every executable lookup goes through getExecutableFrom, which joins
 * the shared jar directory with candidate folders and a binary name and probes each candidate with
 * hasExecutableFile. The jar directory is computed once, when the class initializes, into a static
 * field; setJarPath replaces it and so changes the result of every later lookup. The number
 * parsers fall back to a caller default instead of throwing.
 */
package preview.resources;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mycommon.Utils;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class MyUtils
{
    public static final String PMI_SUPPORT_EMAIL = "support@examplecorp.example";
    public static final String PMI_REGISTER_EMAIL = "register@examplecorp.example";
    private static final String APPLICATION_ID = "preview";
    private static final String FOLDER_BIN = "/bin";
    
    /**
     * Prints every frame of the current thread's stack, including the frames of getStackTrace and
     * this method themselves, to standard error.
     */
    public static void dumpStackTrace()
    {
        System.err.println("Stack Trace:");
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            System.err.println(element);
        }
    }
    
    /**
     * Accepts either the exact path or the same path with ".exe" appended, so the same binary name
     * works on Windows and elsewhere.
     */
    public static boolean hasExecutableFile(String exefile)
    {
        File file = new File(exefile);
        if (file.exists())
            return true;
        file = new File(exefile + ".exe");
        
        return file.exists();
    }
    
    /**
     * Returns the first candidate jarPath + location + bin that exists. If none exists it still
     * returns a path, the last one tried (or jarPath + bin for an empty list), so callers must
     * check existence themselves.
     */
    private static String getExecutableFrom(List<String> locations, String bin)
    {
        String jarPath = jarPath();
        String absBinLoc = Utils.join(jarPath, bin);
        for (String location : locations)
        {
            String relBinLoc = Utils.join(location, bin);
            absBinLoc = Utils.join(jarPath, relBinLoc);
            if (MyUtils.hasExecutableFile(absBinLoc))
            {
                return absBinLoc;
            }
        }
        
        return absBinLoc;
    }
    
    private static String getExecutableFrom(String location, String bin)
    {
        List<String> locations = new ArrayList<String>();
        locations.add(location);
        return getExecutableFrom(locations, bin);
    }
    
    /**
     * Searched in this order; the first folder holding the binary wins.
     */
    private static List<String> getPmiBaseFolders()
    {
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
    
    private static List<String> getLicenseUiFolders()
    {
        List<String> locations = new ArrayList<String>();
        locations.add("../BratazaViewer");
        locations.add("/bin/LicenseUI");
        locations.add("/Base");
        locations.add("../Base");
        locations.add("../../Base");
        locations.add("./bin");
        return locations;
    }
    
    private static String getPreviewComBin()
    {
        return getExecutableFrom(FOLDER_BIN, APPLICATION_ID);
    }
    
    private static String getPreviewDemoBin()
    {
        return getExecutableFrom(FOLDER_BIN, "preview_demo");
    }
    
    /**
     * Prefers the full binary; if it is absent the demo path is returned whether or not that file
     * exists.
     */
    public static String getPreviewBin()
    {
        String comBin = getPreviewComBin();
        if (MyUtils.hasExecutableFile(comBin))
            return comBin;
        
        return getPreviewDemoBin();
    }
    
    public static String getLicenseUICommandLineBin()
    {
        return getExecutableFrom(getLicenseUiFolders(), "LicenseUI.exe");
    }
    
    /**
     * True whenever the demo binary is present, even if the full binary is present too.
     */
    public static boolean isDemoVersion()
    {
        return hasExecutableFile(getPreviewDemoBin());
    }
    
    static boolean hasPreviewBin()
    {
        String binfile = getPreviewBin();
        return hasExecutableFile(binfile);
    }
    
    public static String getDefaultPrvFile()
    {
        return Utils.join(jarPath(), "/default.prv");
    }
    
    /**
     * The file name is joined under a per-user folder name obtained from Utils and the application
     * id.
     */
    public static String getAutosavePrvFilePath()
    {
        String autosaveFileName = "autosave.prv";
        String proteinMetricsFolderName = Utils.getProteinMetricsFolderName();
        String result = Utils.join(Arrays.asList(proteinMetricsFolderName, APPLICATION_ID, autosaveFileName));
        return result;
    }
    
    public static String getLogRootFolderPath()
    {
        String rootFolderName = "results";
        String proteinMetricsFolderName = Utils.getProteinMetricsFolderName();
        String result = Utils.join(Arrays.asList(proteinMetricsFolderName, APPLICATION_ID, rootFolderName));
        return result;
    }
    
    /**
     * Called once, by the static initializer of m_jarPath.
     */
    private static String getJarPath()
    {    
        URL location = Preview.class.getProtectionDomain().getCodeSource().getLocation();
        
        // FileUtils.toFile decodes percent-escapes, so a path such as ".../Program%20Files/..."
        // becomes a usable file path.
        File file = FileUtils.toFile(location); // the location is URL-encoded: decode all of it
        String fileName = file.getAbsolutePath();
        // Keeps only the directory prefix with its trailing separator, e.g. "/opt/app/preview.jar"
        // gives "/opt/app/".
        String pathName = FilenameUtils.getFullPath(fileName);
        
        return pathName;
    }

    /**
     * The key argument is added only when non-empty; a null key throws NullPointerException at
     * isEmpty.
     */
    public static CommandLine getCommandLine(String code, String byosphereLicenseKey)
    {
        String prevbin = getPreviewBin();
        CommandLine cmdLine = new CommandLine(prevbin);
        cmdLine.addArgument("-a");
        cmdLine.addArgument(code);
        if (!byosphereLicenseKey.isEmpty())
            cmdLine.addArgument("--byosphere-license-key=" + byosphereLicenseKey);
        return cmdLine;
    }
    
    public static CommandLine getCommandLinePreviewMInfo(String byosphereLicenseKey)
    {
        String execbin = MyUtils.getPreviewBin();
        CommandLine cmdLine = new CommandLine(execbin);
        cmdLine.addArgument("--mkey");
        if (!byosphereLicenseKey.isEmpty())
            cmdLine.addArgument("--byosphere-license-key=" + byosphereLicenseKey);
        return cmdLine;
    }
    
    public static CommandLine getCommandLineCheckLicense(String licenseClientId, boolean keepLicense, boolean returnLicenseAndExit, String byosphereLicenseKey)
    {
        String execbin = getPreviewBin();
        CommandLine cmdLine = new CommandLine(execbin);
        cmdLine.addArgument("--cmd=features");
        cmdLine.addArgument("--license-client-id=" + licenseClientId);
        if (keepLicense)
            cmdLine.addArgument("--keep-license");
        if (returnLicenseAndExit)
            cmdLine.addArgument("--return-license-and-exit");
        if (!byosphereLicenseKey.isEmpty())
            cmdLine.addArgument("--byosphere-license-key=" + byosphereLicenseKey);
        return cmdLine;
    }
    
    public static String escapeFilesystemPath(String path)
    {
        return "\"" + path + "\"";
    }
    
    /**
     * Turns a three-part hyphenated string into its first two parts joined by a dot, e.g.
     * "v2-14-g1a2b" gives "v2.14"; any other number of parts, such as "v2" or "a-b", is returned
     * unchanged.
     */
    public static String makeGitDescribeFriendly(String str)
    {
        String[] strlist = str.split("-");
        if (strlist.length == 3)
        {
            return strlist[0] + "." + strlist[1];
        }
        return str;
    }
    
    public static String getPmiMsconvertBin()
    {
       return getExecutableFrom(getPmiBaseFolders(), "PMi-MSConvert");
    }

    /**
     * Any unparsable input, including null (Integer.parseInt throws NumberFormatException for it),
     * yields defaultValue.
     */
    public static int toIntegerUnsafe(String s, int defaultValue)
    {
      int i = defaultValue;
      try
      {
         i = Integer.parseInt(s);
      }
      catch (NumberFormatException e)
      {
        // It's okay, we will just return the default value.
      }
      return i;
    }
    
    /**
     * Same fallback rule as toIntegerUnsafe; Double.parseDouble also accepts values like "NaN" and
     * "1e3".
     */
    public static double toDoubleUnsafe(String s, double defaultValue)
    {
      double i = defaultValue;
      try
      {
         i = Double.parseDouble(s);
      }
      catch (NumberFormatException e)
      {
        // It's okay, we will just return the default value.
      }
      return i;
    }
    
    /**
     * An unset variable gives null, which parses to the default 0, so only integer values of 1 or
     * more enable this; "yes" or "0" do not.
     */
    public static boolean useLegacyLicense()
    {
        String value = System.getenv("PMI_USE_LEGACY_LICENSE");
        if (toIntegerUnsafe(value, 0) < 1)
            return false;
        return true;
    }
    
    /**
     * Declared after the constants above, so the static initializer can already use them when it
     * runs getJarPath.
     */
    private static String m_jarPath = getJarPath();

    private static String jarPath()
    {
        return m_jarPath;
    }
    
    /**
     * Overrides the base directory for all subsequent path lookups in this class.
     */
    public static void setJarPath(String path)
    {
        m_jarPath = path;
    }
    
    /**
     * Prints each resolved path and existence check to standard error using whatever jar path is
     * currently set.
     */
    static private void testFolders()
    {
        System.err.println(getPreviewComBin());
        System.err.println(getPreviewDemoBin());
        System.err.println(getPreviewBin());
        System.err.println(isDemoVersion());
        System.err.println(getPmiMsconvertBin());
        System.err.println(getLicenseUICommandLineBin());
        System.err.println(hasPreviewBin());
        System.err.println(hasExecutableFile(getPreviewBin()));
        System.err.println(!isDemoVersion());
        System.err.println(hasExecutableFile(getPmiMsconvertBin()));
        System.err.println(hasExecutableFile(getLicenseUICommandLineBin()));
        System.err.println(hasPreviewBin());
    }
    
    /**
     * Temporarily points lookups at a fixed install directory, then restores the previous value so
     * later callers are unaffected.
     */
    static public void testMe()
    {
        String currJarPath = jarPath();
        
        setJarPath("C:\\Program Files (x86)\\ProteinMetrics\\PMi-Preview\\Preview");
        testFolders();
        setJarPath(currJarPath);
        
    }
}
