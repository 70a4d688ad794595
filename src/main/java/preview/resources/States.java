/*
 * Holds the search parameters as strings, moves them between its fields and java.util.Properties,
 * and builds the external command lines from them. Properties are the shared form:
 * write_to_property feeds the file save, saveToString, the preference store and the text views,
 * while read_from_property is the single way back from files, strings and preferences, falling
 * back key by key to another States. The constructor sets defaults and then overlays the default
 * prv file when it exists. getPmiMsconvertCommandLine must run before getPreviewCommandline or
 * getRecalFileName, since it sets msfilesConverted, which both use.
 */
package preview.resources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileLock;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mycommon.KeyValueParser;
import mycommon.Prefs;
import mycommon.Utils;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.io.FilenameUtils;

public class States {

	String msfiles = "";
	/**
	 * Path handed to the engine as the spectra argument; set only by getPmiMsconvertCommandLine,
	 * either to msfiles itself for mgf and dta input or to a .byspec2 file in the work folder.
	 */
	String msfilesConverted;
	String dbfiles = "";

	String am;
	String cm;
	String lm;
	String ctm;
	String ntm;

	String allcharge_checkbox;
	String wildcard_checkbox;

	String digest_letters = "RK";
	String digest_type;
	String digest_side;
	String firstk_edit = "";

	String frag_type = "0";
	String recal_spectra;

	String debug_checkbox;
	String debug_text;

	String phospho_search;

	String proteome_discoverer_version;
	String proteome_discoverer_suggested_brataza_workflow;
	
	String outputfolder_text;
	
	/*
	 * default value
	 */
	States() {
		// These defaults must be set before load below, because load passes this as the defaults
		// object, so any key missing from the default file keeps the value assigned here.
		digest_type = "2";
		digest_side = "0";
		recal_spectra = "3";
		debug_checkbox = "0";
		debug_text = "";
		phospho_search = "0";
		cm = "(unknown)";
		proteome_discoverer_version = "";
		proteome_discoverer_suggested_brataza_workflow = "";
		
		String filename = MyUtils.getDefaultPrvFile();
		File f = new File(filename);
		if (f.exists()) {
			System.out.println("Loading default byparms file: " + filename);
			load(filename, this);
		} else {
			System.out.println("Note: default file not found: " + filename);
		}
	}

	/**
	 * Keys under which each field is stored in prv files, strings and preferences; changing one
	 * means values saved under the old key are no longer read back.
	 */
	static String MSFILES = "SpectraFiles";
	static String DBFILES = "DatabaseFiles";

	static String AM = "ArgMod";
	static String CM = "CysMod";
	static String LM = "LysMod";
	static String CTM = "CTermMod";
	static String NTM = "NTermMod";

	static String ALLCHARGE_CHECKBOX = "AllCharges";
	static String WILDCARD_CHECKBOX = "Wildcard";

	static String DIGEST_LETTERS = "DigestLetters";
	static String DIGEST_TYPE = "DigestType";
	static String DIGEST_SIDE = "digest_side";
	static String FIRSTK_EDIT = "FirstK";

	static String FRAG_TYPE = "FragType";

	static String OUTPUTFOLDER_TEXT = "OutputFolder";

	static String RECAL_SPECTRA = "RecalibrateType";

	static String DEBUG_MODE = "DebugMode";
	static String DEBUG_TEXT = "DebugText";

	static String PHOSPHO_SEARCH = "phospho_search";

	static String PROTEOME_DISCOVERER_VERSION = "ProteomeDiscovererVersion";
	static String PROTEOME_DISCOVERER_SUGGESTED_BRATAZA_WORKFLOW = "ProteomeDiscovererSuggestedBratazaWorkflow";

	private String getProperty(Properties p, String propertyName, String defaultValue) {
		// A missing key yields defaultValue untouched, while a present value is trimmed, so "  12
		// " is read as "12".
		String val = p.getProperty(propertyName);
		if (val == null)
			return defaultValue;
		else
			return val.trim();
	}
	void read_from_property(Properties p) {
		// With this as the defaults, keys absent from p leave the current field values unchanged.
		States defaults = this;
		read_from_property(p, defaults);
	}
	
	static String MSCONVERT_OPTION_NAME = "ms_convert";

	/*
	 * Read from Properties object
	 */
	void read_from_property(Properties p, States d) {
		
		if(d == null) {
			System.err.println("read_from_property d is null. Using this as default.");
			d = this;
		}

		// Each field takes the trimmed property when its key exists and otherwise the matching
		// field of d, so loading a partial file over d changes only the keys the file contains.
		msfiles = getProperty(p, MSFILES, d.msfiles);
		dbfiles = getProperty(p, DBFILES, d.dbfiles);
		am = getProperty(p, AM, d.am);
		cm = getProperty(p, CM, d.cm);
		lm = getProperty(p, LM, d.lm);
		ctm = getProperty(p, CTM, d.ctm);
		ntm = getProperty(p, NTM, d.ntm);
		allcharge_checkbox = getProperty(p, ALLCHARGE_CHECKBOX, d.allcharge_checkbox);
		wildcard_checkbox = getProperty(p, WILDCARD_CHECKBOX, d.wildcard_checkbox);
		digest_letters = getProperty(p, DIGEST_LETTERS, d.digest_letters);
		digest_type = getProperty(p, DIGEST_TYPE, d.digest_type);
		digest_side = getProperty(p, DIGEST_SIDE, d.digest_side);
		firstk_edit = getProperty(p, FIRSTK_EDIT, d.firstk_edit);
		frag_type = getProperty(p, FRAG_TYPE, d.frag_type);
		outputfolder_text = getProperty(p, OUTPUTFOLDER_TEXT, d.outputfolder_text);
		recal_spectra = getProperty(p, RECAL_SPECTRA, d.recal_spectra);
		debug_checkbox = getProperty(p, DEBUG_MODE, d.debug_checkbox);
		debug_text = getProperty(p, DEBUG_TEXT, d.debug_text);
		phospho_search = getProperty(p, PHOSPHO_SEARCH, d.phospho_search);
		proteome_discoverer_version = getProperty(p, PROTEOME_DISCOVERER_VERSION, d.proteome_discoverer_version);
		proteome_discoverer_suggested_brataza_workflow = getProperty(p, PROTEOME_DISCOVERER_SUGGESTED_BRATAZA_WORKFLOW, d.proteome_discoverer_suggested_brataza_workflow);
	}

	/*
	 * Write to Properties object
	 */
	Properties write_to_property() {
		// Each field except msfilesConverted is written, so that path is never persisted and has
		// to be rebuilt by getPmiMsconvertCommandLine after loading.
		Properties p = new Properties();
		
		p.setProperty(MSFILES, msfiles);
		p.setProperty(DBFILES, dbfiles);
		
		p.setProperty(AM, am);
		p.setProperty(CM, cm);
		p.setProperty(LM, lm);
		p.setProperty(CTM, ctm);
		p.setProperty(NTM, ntm);
		p.setProperty(ALLCHARGE_CHECKBOX, allcharge_checkbox);
		p.setProperty(WILDCARD_CHECKBOX, wildcard_checkbox);
		p.setProperty(DIGEST_LETTERS, digest_letters);
		p.setProperty(DIGEST_TYPE, digest_type);
		p.setProperty(FIRSTK_EDIT, firstk_edit);
		p.setProperty(FRAG_TYPE, frag_type);
		p.setProperty(OUTPUTFOLDER_TEXT, outputfolder_text);
		p.setProperty(RECAL_SPECTRA, recal_spectra);
		p.setProperty(DEBUG_MODE, debug_checkbox);
		p.setProperty(DEBUG_TEXT, debug_text);
		p.setProperty(PHOSPHO_SEARCH, phospho_search);
		p.setProperty(PROTEOME_DISCOVERER_VERSION, proteome_discoverer_version);
		p.setProperty(PROTEOME_DISCOVERER_SUGGESTED_BRATAZA_WORKFLOW, proteome_discoverer_suggested_brataza_workflow);
		p.setProperty(DIGEST_SIDE, digest_side);
		
		return p;
	}

	public String getDebugText(String key) {
		// Windows and old Mac line ends and semicolons all become line breaks, so "a=1;b=2" and
		// "a=1\r\nb=2" both split into the lines "a=1" and "b=2".
		String input = debug_text.replaceAll("\r\n", "\n");
		input = input.replaceAll("\r", "\n");
		input = input.replaceAll(";","\n");
		String[] lines = input.split("\n");
		for(int i=0;i<lines.length;i++) {
			String line = lines[i];
			// The first line that Utils.has matches against the key followed by "=" wins, and its
			// value comes from Utils.post_key; null means no line matched.
			if(Utils.has(line, key + "=")) {
				return Utils.post_key(line, '=');
			}
		}
		return null;
	}
		
	public String toStringCallList() {
		Properties p = write_to_property();
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos);
		// Properties.list writes a header line and cuts long values short, so this output is for
		// display and not for reloading.
		p.list(ps);
		String content = "";
		try {
			content = baos.toString("UTF8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace(System.err);
		}
		
		return content;
	}
	
	@Override
	public String toString() {
		Properties p = write_to_property();
		
		String content = "";
		// The order follows the set from stringPropertyNames and is not sorted; an empty value is
		// shown as <empty> so it stays visible.
		Set<String> set = p.stringPropertyNames();
		String pvalue = "";
		for(String pname : set) {
			if(p.getProperty(pname).isEmpty()) pvalue = "<empty>";
			else pvalue = p.getProperty(pname);
			content += pname + "=" + pvalue + "\n";
		}
		
		return content;
	}
		
	public String toStringHTML() {
		String props = this.toString();
		props = Utils.linuxNewline(props);
		// After Utils.linuxNewline each line break gets a <br> tag in front, so "a=1\nb=2\n"
		// becomes "a=1<br> \nb=2<br> \n".
		props = props.replaceAll("\n", "<br> \n");
		return props;
	}
	
	/**
	 * Write to prv file.
	 * @param fileName
	 */
	void save(String fileName) throws IOException {
		Properties p = write_to_property();
		
		File file = new File(fileName);
		// Missing parent folders are created first so that opening the stream does not fail for a
		// new location.
		file.getParentFile().mkdirs();
		
		FileOutputStream stream = null;
		FileLock lock = null;
		try {
			stream = new FileOutputStream(file);
			// An exclusive lock is held while storing, and loadProperties takes a shared lock, so
			// a load in another process waits until the store is done.
			lock = stream.getChannel().lock();

			p.store(stream, "PMI-Preview parameters v" + Preview.VERSION);
		} catch (IOException e) {
			System.err.println(e.getMessage());
			throw e; // the caller must not take the parameters as stored
		} finally {
			// The lock is released before the stream is closed, and failures in either step are
			// only printed so they do not replace an exception already being thrown.
			if (lock != null) {
				try {
					lock.release();
				} catch (IOException e) {
					System.err.println(e.getMessage());
				}
			}
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					System.err.println(e.getMessage());
				}
			}
		}		
	}
	
	String saveToString() {
		Properties p = write_to_property();
		
		String str = "";
		
		StringWriter swriter = Utils.createStringWriter();
		try {
			// Same format and header as save, so loadFromString can read the result back; on an
			// IOException an empty string is returned.
			p.store(swriter, "PMI-Preview parameters v" + Preview.VERSION);
			str = swriter.toString();
			swriter.close();
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
		
		return str;
	}
	
	/**
	 * Restore from a prv file.
	 * 
	 * @param fileName
	 */
	public void load(String fileName) {
		Properties p = loadProperties(fileName);
		read_from_property(p);
	}
	
	public void load(String fileName, States d) {
		Properties p = loadProperties(fileName);
		read_from_property(p, d);
	}

	private Properties loadProperties(String fileName) {
		Properties p = new Properties();
		FileInputStream stream = null;
		FileLock lock = null;
		try {
			stream = new FileInputStream(fileName);
			// A shared lock lets several readers proceed together while still waiting on the
			// exclusive lock taken by save.
			lock = stream.getChannel().lock(0L, Long.MAX_VALUE, true);

			p.load(stream);
		} catch (IOException e) {
			// A missing or unreadable file is only printed; p is returned empty or partly filled,
			// so read_from_property then falls back to defaults for the absent keys.
			System.err.println(e.getMessage());
		} finally {
			if (lock != null) {
				try {
					lock.release();
				} catch (IOException e) {
					System.err.println(e.getMessage());
				}
			}

			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					System.err.println(e.getMessage());
				}
			}
		}
		
		return p;		
	}

	void loadFromString(String str) {
		Properties p = new Properties();
		
		StringReader sstream = null;
		try {
			sstream = new StringReader(str);
			p.load(sstream);
			sstream.close();
			
			// this serves as the defaults, so keys absent from str leave fields unchanged; a read
			// error leaves every field as it was.
			read_from_property(p);
			
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}
	

	static String PREF_USER_STATE = "user_state";
	/*
	 * Persist user state into the preference store
	 */
	void saveToPrefs(Prefs prefs)
	{
		String str = saveToString();
		
		prefs.put(PREF_USER_STATE, str);		
	}
	
	void loadFromPrefs(Prefs prefs) 
	{
		// An empty string means nothing was stored, and the current state is then left as it is.
		String str = prefs.get(PREF_USER_STATE, "");
		
		if(str.length() > 0) {
			loadFromString(str);
		}
	}
	
	// Auto save and auto load
	public void saveAutosave() throws IOException {
		// Unlike loadAutosave, an IOException from save is passed on to the caller.
		save(MyUtils.getAutosavePrvFilePath());
	}
	
	public void loadAutosave() {

		String fileName = MyUtils.getAutosavePrvFilePath();
		File f = new File(fileName);
		if (f.exists()) {
			System.out.println("Loading autosave.prv file: " + fileName);
			// Passing this as defaults means the autosave file only overrides the keys it
			// contains, on top of the constructor and default-file values.
			load(fileName, this);
		} else {
			System.out.println("Note: autosave.prv not found: " + fileName);
		}
	}

	public boolean isAutosaveExist() {
		String fileName = MyUtils.getAutosavePrvFilePath();
		File f = new File(fileName);
		return f.exists();
	}
	
	public static boolean is_numeric(final String str){
		// The whole string must be a number: "-12.5" and "7" match, while "1.", ".5" and "12 mm"
		// do not.
		return str.matches("-?\\d+(\\.\\d+)?");
	}
	
	public static boolean is_whitespace(final String str){
		// The empty string does not match, since at least one whitespace character is required.
		return str.matches("\\s+");
	}
	

	private static String get_number(String s) {
		// Finds the first signed integer or decimal anywhere in s, for example "23.3" from "23.3
		// sdf 12" and "12" from "12 (sdf sdf) ", or "" when s holds no digit.
		Pattern pattern_number = Pattern.compile("(-?\\d+(\\.\\d+)?)");
		Matcher m = pattern_number.matcher(s);
		if (m.find()) {
			return m.group(1);
		} else {
			return "";
		}
	}

	public String getRecalFileName() {
		String ext = FilenameUtils.getExtension(msfilesConverted);
		String baseName = FilenameUtils.getName(msfilesConverted);
		String noExtName = FilenameUtils.removeExtension(baseName);
		// For msfilesConverted "/w/run.byspec2" the extension is "byspec2" and the bare name
		// "run", giving "run.recal.byspec2" without the folder.
		String recalFileName = noExtName + ".recal." + ext;
		return recalFileName;
	}

	public String validArguments() {
		String msg = "";
		// An empty result means both paths are set; with both missing the message is "Missing
		// spectra file. Missing database file."
		if (msfiles.length() <= 0)
			msg += "Missing spectra file. ";
		if (dbfiles.length() <= 0)
			msg += "Missing database file.";

		return msg;
	}

	public boolean wildCardEnabled() {
		if (wildcard_checkbox != null) {
			// matches needs the whole string to match, so only exactly "1" enables the flag; null
			// or any other text disables it.
			return wildcard_checkbox.matches("1");
		} else {
			return false;
		}
	}

	public boolean recalEnabled() {
		// The test is reversed here: any value other than exactly "0", such as the default "3",
		// counts as enabled, and only null or "0" disables.
		if (recal_spectra != null)
			return !recal_spectra.matches("0");
		else
			return false;
	}

	public boolean debugEnabled() {
		if (debug_checkbox != null) {
			return debug_checkbox.matches("1");
		} else {
			return false;
		}
	}
	
	public Boolean isMzml() {
		// Two checks: the extension is .mzml and the path is not a directory.
		return msfiles.toLowerCase().endsWith(".mzml") && !new File(msfiles).isDirectory();
	}
	
	public CommandLine getPreviewCommandline(Activation activation, String licenseClientId) {

		String prevbin = MyUtils.getPreviewBin();		
		CommandLine cmdLine = new CommandLine(prevbin);
		
		String s;

		// Activation
		{
			// The -a pair is added only for a non-empty code, and the key option only when that
			// key is non-empty.
			String code = activation.getActivationCode();
			if (!code.isEmpty()) {
				cmdLine.addArgument("-a");
				cmdLine.addArgument(code);
			}
		
			// byosphere
			if(!activation.getByosphereLicenseKey().isEmpty()) {
				cmdLine.addArgument("--byosphere-license-key=" + activation.getByosphereLicenseKey());
			}			
		}
		
		// Modification
		{
			if (!cm.trim().matches("(unknown)")) {
				s = get_number(cm);
				if (s.length() > 0) {
					cmdLine.addArgument("-C");
					cmdLine.addArgument(s);
				}
			}

			// For each modification the first number in its text becomes the option value, e.g. lm
			// "8.014 (label)" gives -K 8.014; a text without a number adds nothing.
			s = get_number(lm);
			if (s.length() > 0) {
				cmdLine.addArgument("-K");
				cmdLine.addArgument(s);
			}

			s = get_number(am);
			if (s.length() > 0) {
				cmdLine.addArgument("-R");
				cmdLine.addArgument(s);
			}

			s = get_number(ntm);
			if (s.length() > 0) {
				cmdLine.addArgument("-N");
				cmdLine.addArgument(s);
			}

			s = get_number(ctm);
			if (s.length() > 0) {
				cmdLine.addArgument("-H");
				cmdLine.addArgument(s);
			}
		}
		// Others
		{
			cmdLine.addArgument("-D");
			// Digest letters, type and side are always passed, with defaults "RK", "2" and "0"
			// from the field initializer and the constructor.
			cmdLine.addArgument(digest_letters);

			cmdLine.addArgument("-t");
			cmdLine.addArgument(digest_type);

			cmdLine.addArgument("-k");
			cmdLine.addArgument(digest_side);

			// All charges selected: charge range depends on fragmentation type
			if (allcharge_checkbox.matches("1")) {
				// isETD is true only when frag_type is exactly "1"; every other frag type gets the
				// range "123".
				if(isETD()) {
					cmdLine.addArgument("-pspec_C");
					cmdLine.addArgument("234");
				} else {
					cmdLine.addArgument("-pspec_C");
					cmdLine.addArgument("123");	
				}
			}

			if (wildCardEnabled()) {
				cmdLine.addArgument("-W");
				cmdLine.addArgument("1");
			}

			s = get_number(firstk_edit);
			if (s.length() > 0) {
				cmdLine.addArgument("-P");
				cmdLine.addArgument(s);
			}

			cmdLine.addArgument("-F");
			cmdLine.addArgument(frag_type);
			
			// The stored recalibration type is passed only when it is non-empty and debug mode is
			// exactly "1"; in every other case -c 0 is passed.
			if (recal_spectra.length() > 0 && debug_checkbox.matches("1")) {
				cmdLine.addArgument("-c");
				cmdLine.addArgument(recal_spectra);
			} else {
				cmdLine.addArgument("-c");
				cmdLine.addArgument("0");
			}
			
			// parse for msconvert option and remove it
			KeyValueParser parser = new KeyValueParser(debug_text);
			parser.removeKey(MSCONVERT_OPTION_NAME);			
			// What remains of debug_text after the ms_convert key is removed goes through
			// addArguments, which splits it into separate arguments.
			String debugText = parser.rawOptions();		
			if(debugText.length() > 0)
				cmdLine.addArguments(debugText);

			if (phospho_search.matches("1")) {
				cmdLine.addArguments("-p");
				cmdLine.addArgument("1");
			}

	        // The two positional arguments come last, spectra then database; msfilesConverted has
	        // to be set by getPmiMsconvertCommandLine before this method runs.
	        cmdLine.addArgument(msfilesConverted);
			cmdLine.addArgument(dbfiles);
		}

		// Output command
		System.err.println("Command:");
		System.err.println(Utils.toObfuscatedString(cmdLine));

		return cmdLine;
	}

	public boolean isETD()
	{
		// The same frag_type "1" test picks both the charge range in getPreviewCommandline and the
		// spectrum filter for conversion.
		return frag_type.matches("1");
	}
	
	public String getSpectraName() {
		String name = Utils.getFileName(msfiles);
		if (name.length() <= 0)
			return "";
		else
			return name;
	}

	public String getShortenedSpectraName() {
		return Utils.ShortenString(getSpectraName());
	}

	public String getDatabaseName() {
		String name = Utils.getFileName(dbfiles);
		if (name.length() <= 0)
			return "";
		else
			return name;
	}

	public CommandLine getPmiMsconvertCommandLine(String workfolderObsPath, boolean filterByFragType) {
		// if mgf or dta file, do nothing
		if (msfiles.toLowerCase().endsWith(".mgf") || msfiles.toLowerCase().endsWith(".dta")) {
			msfilesConverted = msfiles;
			return null;
		}
		
		CommandLine cmdLine = new CommandLine(MyUtils.getPmiMsconvertBin());

		// For work folder "/w" and msfiles "/data/Run1.raw" the path is "/w/" plus the shortened
		// base name of "Run1" plus ".byspec2", which getPreviewCommandline later passes to the
		// engine.
		msfilesConverted = workfolderObsPath + File.separatorChar + Utils.ShortenString(FilenameUtils.getBaseName(msfiles)) + ".byspec2";

		cmdLine.addArgument(MyUtils.escapeFilesystemPath(msfiles));

		cmdLine.addArgument("--output");
		// Only the file name is passed; the output path is relative.
		cmdLine.addArgument(FilenameUtils.getName(msfilesConverted));

		cmdLine.addArgument("--centroid");
		cmdLine.addArgument("--msLevel");
		cmdLine.addArgument("2-");
		cmdLine.addArgument("--add-lockmass-scans");
		cmdLine.addArgument("--convert-for-preview");

		// The trailing word selects the spectrum filter: "etd-ecd" for ETD, "hcd-cid" for other
		// frag types, or "none" when filterByFragType is false.
		if (filterByFragType) {
			if (isETD()) {
				cmdLine.addArgument("etd-ecd");
			} else {
				cmdLine.addArgument("hcd-cid");
			}
		} else {
			cmdLine.addArgument("none");
		}

		// Output command
		System.err.println("Command:");
		System.err.println(cmdLine.toString());

		return cmdLine;
	}

	public static void main(String[] args) {
		// Each call returns the first number of its string: "23.3", "12" and "12.734".
		String s1 = "23.3 sdf 12";
		String r = get_number(s1);

		String s2 = "12 (sdf sdf) ";
		r = get_number(s2);

		String s3 = " 12.734 (sdf sdf) ";
		r = get_number(s3);
	}
}
