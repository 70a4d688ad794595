/*
 * Keeps one search configuration as mostly string-valued public fields and moves it between
 * java.util.Properties, parameter files, preference storage and plain strings, then renders it as
 * rule text and external command lines. The constructor sets built-in defaults and then overlays
 * the default parameter file when one exists. read_from_property fills each field from a
 * Properties object or from a defaults instance and converts legacy charge and machine-type
 * values; write_to_property emits the persisted subset back. The save, load, string and preference
 * methods wrap those two paths, taking file locks for file access. The rule builders produce
 * rules.txt, chunk_rules.txt, filter and friendly text, and the Apache Commons Exec command
 * builders refer to those files and to state that callers set first, such as the work folder and
 * the new database locations.
 */
package brataza;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.channels.FileLock;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mycommon.CustomModParser;
import mycommon.MachineType;
import mycommon.Prefs;
import mycommon.Utils;
import preview.resources.Activation;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.io.FilenameUtils;

/**
 * Mutable settings holder whose fields are public and shared with callers. Numbers, codes and
 * checkbox flags are all kept as strings, and the checkbox tests use String.matches("1"), so only
 * an exact "1" switches a feature on and values such as " 1" or "true" count as off.
 */
public class States {

  /**
   * Written as PARAMETER_VERSION by write_to_property, and assigned to currentVersion at the end
   * of read_from_property, so a freshly loaded object reports this version whatever the file
   * carried.
   */
  private static final String STATE_VERSION = "1.4.1";
  /**
   * Threshold for legacy machine types: when a file stores machine_type as an integer and its
   * version compares lower than this under MyUtils.compareVersionStrings, MachineType.create is
   * told the file is very old.
   */
  private static final String NUVPD_VERSION = "1.4.0";
  /**
   * Version that loadProperties assigns to files with no PARAMETER_VERSION key. Because it is
   * below NUVPD_VERSION, an integer machine_type in such a file takes the very-old path in
   * read_from_property.
   */
  private static final String OLD_STATE_VERSION = "1.3.0";
  /**
   * Shared by the field initializer and the constructor so both start the peak-filter m/z
   * tolerance from the same value.
   */
  private static final String DEFAULT_PEAK_FILTER_MZ_TOLERANCE = "0.02";

  // Centroid options.
  private final int CentroidPreferType__FirstType = 0;  // DO NOT DELETE. Marking the start of the centoid type.
  /**
   * Centroid preference codes, stored as strings in centroid_prefer_type and parsed by
   * getPmiMsconvertCommandLine. Values outside __FirstType..__LastType (0..6) fall back to Auto,
   * so a new code also needs __LastType raised or it will be discarded.
   */
  private final int CentroidPreferType_Vendor = 0;  // Prefer vendor.
  private final int CentroidPreferType_Custom = 1;  // Prefer custom.
  /**
   * Auto is the constructor default ("2") and the fallback for unparsable or out-of-range input.
   * getPmiMsconvertCommandLine resolves it to Custom for .wiff and .wiff2 inputs and to Vendor for
   * every other input.
   */
  private final int CentroidPreferType_Auto = 2;
  /**
   * getPmiMsconvertCommandLine treats this code exactly like Auto, so it ends up as Custom or
   * Vendor depending on the file extension.
   */
  private final int CentroidPreferType_Custom_AdjustIntensity = 3;
  /**
   * These three codes each become Custom plus a CentroidMethod= prefix (pwiz, pmi or centroider)
   * on the --centroid-options value.
   */
  private final int CentroidPreferType_CustomPwiz = 4;
  private final int CentroidPreferType_CustomPmi = 5;
  private final int CentroidPreferType_CustomCentroider = 6;
  private final int CentroidPreferType__LastType = 6;               // DO NOT DELETE. Marking the last of the centoid type.

  /**
   * Starts at STATE_VERSION. During read_from_property it briefly holds the file's
   * PARAMETER_VERSION (or the defaults' version) so the machine-type parse can recognise old
   * files, and it is then reset.
   */
  public String currentVersion = STATE_VERSION;

  private final int UncertantScale_ConstantUncertainty = 0;
  private final int UncertantScale_SquareRootUncertainty = 1;
  private final int UncertantScale_LinearUncertainty = 2;



  /**
   * Splits the modification text into a user-interface label part and a free-text options part.
   * String.split treats it as a regular expression, but it contains no metacharacters, so it
   * matches literally.
   */
  public static final String CUSTOM_MODIFICATION_TEXT_STRING = "% Custom modification text below";

  /** Separates the modification user interface label from the custom free text options. */
  public static String optionsFromModText(String modText) {
    // The limit of 2 keeps any later copy of the marker inside the options part. For example
    // "Label\n% Custom modification text below\n a=1" gives "a=1", and text without the marker
    // yields one part, so the method returns "".
    String[] parts = modText.split(CUSTOM_MODIFICATION_TEXT_STRING, 2);
    if (parts.length != 2) {
      return "";
    }
    return parts[1].trim();
  }

  // Property keys.
  static String PARAMETER_VERSION = "PARAMETER_VERSION";
  /**
   * Key names used in the parameter files. Renaming one makes existing files silently fall back to
   * the default for that field, because getProperty sees the key as missing.
   */
  static String MSFILES = "SpectraFiles";
  static String DBFILES = "DatabaseFiles";
  static String ALLCHARGE_CHECKBOX = "AllCharges";
  static String CHARGES_TO_APPLY = "charges_to_apply";
  static String APPLY_CHARGES_INDEX = "apply_charges_index";
  static String APPLY_CHARGES_TEXT = "apply_charges_text";
  /**
   * Values of apply_charges_index after parsing. 0 replaces the charges of all spectra, 1 supplies
   * charges only where none are assigned, and 2 appends the list to all spectra, matching the
   * wording in makeRuleUserFriendlyStr.
   */
  static final int APPLY_CHARGES_INDEX_REPLACE_ALL = 0;
  static final int APPLY_CHARGES_INDEX_REPLACE_UNASSIGNED = 1;
  static final int APPLY_CHARGES_INDEX_APPEND_ALL = 2;
  static String WILDCARD_SEARCH = "Wildcard";
  static String DISULFIDE_CHECKBOX = "Disulfide";
  static String TRISULFIDE_CHECKBOX = "Trisulfide";
  static String DSS_XLINK_CHECKBOX = "DSS_xlink";
  static String CUSTOM_XLINK_CHECKBOX = "Custom_xlink";
  static String DISULFIDE_TEXT = "Disulfide_text";
  static String TRISULFIDE_TEXT = "Trisulfide_text";
  static String DSS_XLINK_TEXT = "DSS_xlink_text";
  static String CUSTOM_XLINK_TEXT = "Custom_xlink_text";
  static String DISULFIDE_PROTEIN_GROUPS = "disulfide_protein_groups";
  static String XLINK_DETAILS = "xlink_details";
  static String XLINK_DECOYS_CHECKBOX = "xlink_decoys_checkbox";
  static String XLINK_DECOYS_MASS_OFFSET = "xlink_decoys_mass_offset";
  static String DIGEST_LETTERS = "DigestLetters";
  static String DIGEST_TYPE = "DigestType";
  static String DIGEST_CUTTER_TYPE = "DigestCutterType";
  static String FRAG_TYPE = "FragType";
  static String OUTPUTFOLDER_TEXT = "OutputFolder";
  static String DEBUG_MODE = "DebugMode";
  static String DEBUG_TEXT = "DebugText";
  static String PRECURSOR_MASS_ERROR = "precursor_mass_error";
  static String FRAGMENT_MASS_ERROR = "fragment_mass_error";
  static String FRAGMENT_MASS_ERROR2 = "fragment_mass_error2";
  static String SKIP_BAD_SPECTRA = "skip_bad_spectra";
  static String OFF_BY_ONE = "off_by_one";
  static String QUICK_REJECT = "quick_reject";
  static String QUICK_REJECT_WILDCARD = "quick_reject_wildcard";
  static String RANDOM_SAMPLE_SIZE = "random_sample_size";
  static String COMMON_MAX = "common_max";
  static String RARE_MAX = "rare_max";
  static String MOD_TEXT = "mod_text";
  static String GLYCAN_TEXT = "glycan_text";
  static String EXTRA_TEXT = "extra_text";
  static String FEATURES_TEXT = "features_text";
  static String PARTITION_SPECTRA = "partition_spectra";
  static String PARTITION_DATABASE = "partition_database";
  static String OUTPUT_RESULT = "output_results";
  static String OUTPUT_TOPSCORES = "output_top_scores";
  static String OUTPUT_REPORT = "output_report";
  static String WILDCARD_MIN_MASS = "wildcard_min_mass";
  static String WILDCARD_MAX_MASS = "wildcard_max_mass";
  static String WILDCARD_DELTA = "wildcard_delta";
  static String WILDCARD_RESIDUES = "wildcard_residues";
  static String DEISOTOPED_SPECTRA_CHECKBOX = "deisotoped_spectra_checkbox";
  static String N_GLYCAN_CHECKBOX = "n_glycan_checkbox";
  static String O_GLYCAN_CHECKBOX = "o_glycan_checkbox";
  static String MIN_CHUNK_SIZE = "min_chunk_size";
  static String MAX_CHUNK_SIZE = "max_chunk_size";
  static String MACHINE_TYPE = "machine_type";
  static String PRECURSOR_UNIT = "precursor_unit";
  static String FRAGMENT_UNIT = "fragment_unit";
  static String FRAGMENT_UNIT2 = "fragment_unit2";
  static String COMBYNE_MIN_SCORE = "combyne_min_score";
  static String COMBYNE_AUTO_SCORE = "combyne_auto_score";
  static String PRECURSOR_PPM_HARDCUT = "precursor_ppm_hardcut";
  static String FRAGMENT_PPM_HARDCUT = "fragment_ppm_hardcut";
  static String COMBYNE_FDR = "combyne_fdr";
  static String COMBYNE_EXTRA_PARAMS = "combyne_extra_params";
  static String PROTEIN_FDR_PULLDOWN = "protein_fdr_pulldown";
  static String FOCUSED_DATABASE_CHECKBOX = "focused_database_checkbox";
  static String EXPORT_MZIDENTML_CHECKBOX = "export_mzIdentML_checkbox";
  static String MAXIMUM_MISSED_CLEAVAGES = "maximum_missed_cleavages";
  static String ADD_DECOY = "add_decoys";
  static String ADD_CONTAMINANTS = "add_contaminants";
  static String ENABLE_PROMOTE_SCORE_NGLYCAN = "enable_promote_score_nglycan";
  static String PRECURSOR_MASS_MAX = "precursor_mass_max";
  static String MSCONVERT_FILTER = "msconvert_filter";
  static String PROTEOME_DISCOVERER_VERSION = "ProteomeDiscovererVersion";
  static String RESULTS_SUFFIX = "results_suffix";
  /**
   * LOCK_MASS_LIST also serves as the rule key in makeRule, so the file key and the rule key
   * change together.
   */
  static final String LOCK_MASS_LIST = "lock_mass_list";
  static final String CENTROID_PREFER_TYPE = "centroid_prefer_type";
  static final String CENTROID_WIDTH_VAL = "centroid_width_val";
  static final String CENTROID_WIDTH_TYPE = "centroid_width_type";
  static final String CENTROID_TOPK = "centroid_topk";
  /**
   * These private keys double as rule names in makeRule, where the inclusion filter and
   * peak-filter settings are written under the same strings used in the parameter file.
   */
  private static final String INCLUSION_FILTER = "inclusion_filter";
  private static final String PEAK_FILTER_MIN_NUMBER = "peak_filter_min_number";
  private static final String PEAK_FILTER_MZ_TOLERANCE = "peak_filter_mz_tolerance";
  private static final String PEAK_FILTER_MASSES = "peak_filter_selected";
  private static final String PEAK_FILTER_RANK_CUTOFF = "peak_filter_rank_cutoff";
  /**
   * Besides naming options, these two keys are handed to CustomModParser.containsKey to look up
   * resampling rates in the custom modification text.
   */
  private static final String RESAMPLE_RETENTION_TIME_RATE = "resample_retention_time_rate";
  private static final String RESAMPLE_ION_MOBILITY_RATE = "resample_ion_mobility_rate";

  /**
   * Unit codes compared by makeFragValue with matches: "0" renders ppm, "1" renders Da, and any
   * other value takes the warning branch and renders "NA".
   */
  public static final String UNIT_PPM = "0";
  public static final String UNIT_DALTON = "1";
  /**
   * wildCardEnabled returns true for "1" or "2"; makeRuleUserFriendlyStr reports any other value
   * as 0.
   */
  public static final String WILDCARD_SEARCH_DISABLED = "0";
  public static final String WILDCARD_SEARCH_UNMODIFIED = "1";
  public static final String WILDCARD_SEARCH_ALL = "2";
  /**
   * Written raw into rules.txt as digest_cutter_type and translated to labels in
   * makeRuleUserFriendlyStr, where an unmatched value shows as "Unknown".
   */
  public static final String DIGEST_CUTTER_TYPE_C_TERMINAL = "0";
  public static final String DIGEST_CUTTER_TYPE_N_TERMINAL = "1";
  public static final String DIGEST_CUTTER_TYPE_CN_TERMINAL = "2";
  /**
   * Written raw into rules.txt as tryptic_termini; the friendly output maps these five codes to
   * names and shows "NA" for anything else.
   */
  public static final String DIGEST_TYPE_NONSPECIFIC = "0";
  public static final String DIGEST_TYPE_SEMISPECIFIC = "1";
  public static final String DIGEST_TYPE_FULLYSPECIFIC = "2";
  public static final String DIGEST_TYPE_SEMISPECIFIC_NRAGGED = "3";
  public static final String DIGEST_TYPE_SEMISPECIFIC_CRAGGED = "4";
  /**
   * Queries file produced by getMakeByqrsCommandLine and read by the chunker, and by
   * getBratazaSqliteCommandline one directory up from its working directory.
   */
  public static final String BYQueriesFilenameStr = "queries.byqrs";
  public static final String SCORE_VERSION = "score_version";
  public static final String NGLYCAN_QUICK_REJECT_LABILE_SCALE = "nglycan_quick_reject_labile_scale";
  public static final String RECAL_COEFFS = "recal_coeffs";
  public static final String RECAL_OPTION = "recal_option";
  public static final String PRECURSOR_ASSIGNMENTS = "precursor_assignments";
  public static final String MAXIMUM_NUMBER_OF_PRECURSORS = "max_precursors";
  /**
   * Recalibration codes. makeRule forwards the raw code, and makeRuleUserFriendlyStr maps each
   * code to the friendly text below it, showing "Unknown" for any other value.
   */
  public static final String RECAL_OPTION_NO_RECAL = "0";
  public static final String RECAL_OPTION_RECAL_FRAGMENTS_ONLY = "1";
  public static final String RECAL_OPTION_RECAL_PRECURSOR_ONLY = "2";
  public static final String RECAL_OPTION_RECAL_BOTH_FRAGMENTS_AND_PRECURSOR = "3";
  public static final String RECAL_OPTION_NO_RECAL_FRIENDLY_TEXT = "No recalibration";
  public static final String RECAL_OPTION_RECAL_FRAGMENTS_ONLY_FRIENDLY_TEXT = "Recalibrate fragments only";
  public static final String RECAL_OPTION_RECAL_PRECURSOR_ONLY_FRIENDLY_TEXT = "Recalibrate precursor only";
  public static final String RECAL_OPTION_RECAL_BOTH_FRAGMENTS_AND_PRECURSOR_FRIENDLY_TEXT = "Recalibrate fragments and precursor";
  /**
   * Stored as a zero-based index string. makeRule writes index + 1 as precursor_assignment_flags,
   * and index 0 also adds --msLevel 2- to the converter command.
   */
  public static final String PRECURSOR_ASSIGNMENTS_PROVIDED = "0";
  public static final String PRECURSOR_ASSIGNMENTS_CALCULATED = "1";

  /** The input spectra file name, including the full path. */
  public String msfiles;

  /** The database file name. */
  public String dbfiles;

  /** Obsolete; converted by importOldVariablesToNewOnes(). */
   public String allcharge_checkbox;

  /**
   * charges_to_apply is read from files but never written back by write_to_property, and it feeds
   * only the legacy conversion in importOldVariablesToNewOnes.
   */
  public String charges_to_apply;
  /**
   * Parsed with a fallback of -1, so a non-numeric index produces no charge rule lines in makeRule
   * and "Charges applied:= None" in the friendly text.
   */
  public String apply_charges_index;
  public String apply_charges_text;


  /**
   * Each checkbox enables its crosslink only when it is exactly "1". The matching *_text block is
   * appended to the rules only in that case, while the *_enable line is written regardless.
   */
  public String disulfide_checkbox;
  public String trisulfide_checkbox;
  public String dss_xlink_checkbox;
  public String custom_xlink_checkbox;
  /**
   * The constructor fills the first three texts with default rule lines, which reach the rule file
   * only once their checkbox is set.
   */
  public String disulfide_text;
  public String trisulfide_text;
  public String dss_xlink_text;
  public String custom_xlink_text;
  public String disulfide_protein_groups;

  /**
   * Written into every rules.txt under the %xlink_details header, even when empty.
   */
  public String xlink_details;
  public String xlink_decoys_checkbox;
  public String xlink_decoys_mass_offset;
  public String wildcard_search;
  /**
   * Upper-cased by read_from_property, so "rk" loads as "RK". append_from_property appends raw
   * text without upper-casing it.
   */
  public String digest_letters;
  public String digest_type;
  public String digest_cutter_type;



  /**
   * debug_checkbox "1" forces top-scores and report output and sets schema_debug_level 1.
   * debug_text holds key=value entries separated by newlines or semicolons and is queried by
   * getDebugText.
   */
  public String debug_checkbox;
  public String debug_text;

  public String deisotoped_spectra_checkbox;
  /**
   * The glycan checkboxes accept "1" or "2" as two search levels in the friendly text, and any
   * other value reads as None.
   */
  public String n_glycan_checkbox;
  public String o_glycan_checkbox;

  public String outputfolder_text;


  /**
   * Parsed with Float.valueOf in makeFragValue, so it must be a number with optional surrounding
   * spaces or rule building throws NumberFormatException; precursor_unit selects the unit.
   */
  public String precursor_mass_error;


  /**
   * First fragment tolerance, used by every machine type. The second one, fragment_mass_error2, is
   * read only by the dual-activation and header-driven machine types in makeToleranceRuleString.
   */
  public String fragment_mass_error;

  public String fragment_mass_error2;

  public String skip_bad_spectra;
  /**
   * Index written raw into rules.txt. makeRuleUserFriendlyStr renders the values 0 to 4 as
   * isotope-offset lists and larger values as a plain index.
   */
  public String off_by_one;
  /**
   * makeRule picks quick_reject_wildcard instead of quick_reject whenever wildcard search is
   * enabled.
   */
  public String quick_reject;
  public String quick_reject_wildcard;
  public String random_sample_size;
  public String common_max;
  public String rare_max;
  /**
   * Free text whose part after CUSTOM_MODIFICATION_TEXT_STRING carries options read by
   * CustomModParser, such as calibration, oligonucleotide search and reader settings.
   */
  public String mod_text;
  public String glycan_text;
  /**
   * Appended verbatim to rules.txt, chunk_rules.txt and the filter rules, so it can carry rule
   * lines that no dedicated field covers.
   */
  public String extra_text;
  /**
   * Split on CRLF only by getUIDebugFeatures.
   */
  public String features_text;
  /**
   * Saved and loaded, but makeRule writes output_results = 1 regardless of this value.
   */
  public String output_results;
  public String output_top_scores;
  public String output_report;
  public String wildcard_min_mass;
  public String wildcard_max_mass;
  public String wildcard_delta;
  public String wildcard_residues;

  /**
   * Machine type parameters:
   * - machineType is the variable used by the user interface.
   * - makeRule() uses machineType to calculate the fragment_tolerance (see makeToleranceRuleString()).
   * - makeRuleUserFriendlyStr() uses machineType to calculate the fragment_tolerance (see makeToleranceRuleString()).
   */
  public MachineType machineType;

  /**
   * Chunk size limits copied into chunk_rules.txt by makeChunkRule.
   */
  public String min_chunk_size;
  public String max_chunk_size;

  // parameter that combyne share.
  public String precursor_unit;
  /**
   * Units for the two fragment tolerances, using the same "0" ppm / "1" Da codes as
   * precursor_unit.
   */
  public String fragment_unit;
  public String fragment_unit2;
  /**
   * When combyne_auto_score is "1", a fixed score replaces combyne_min_score both in rules.txt and
   * in the -l argument of the combyne command.
   */
  public String combyne_min_score;
  public String combyne_auto_score;
  /**
   * A hardcut of "1" adds a suffix to the tolerance text only when the unit is ppm; makeFragValue
   * ignores it for Da.
   */
  public String precursor_ppm_hardcut;
  public String fragment_ppm_hardcut;
  /**
   * A blank value leaves out the -d argument of the combyne command and shows as "Auto cut" in the
   * friendly text.
   */
  public String combyne_fdr;
  public String combyne_extra_params;
  /**
   * Codes "0", "1" and "2" become combyne -a 1, 2 and 0 and read 1%, 2% and No Cutoff in the
   * friendly text; other values add no -a argument.
   */
  public String protein_fdr_pulldown;
  /**
   * When "1", the combyne command gets -F with the fixed name from makeDatabaseFocusFileName.
   */
  public String focused_database_checkbox;
  public String export_mzIdentML_checkbox;
  public String maximum_missed_cleavages;
  public String add_decoys;
  public String add_contaminants;
  /**
   * Neither location is saved to properties; callers set newFastaLocation.
   * getConvertFastaToSqliteCommandline sets newFastaSqliteLocation, which getCombyneCommandline
   * reads, so the conversion command has to be built first.
   */
  public String newFastaLocation;
  public String newFastaSqliteLocation;

  /**
   * These initializers run before the constructor body, which assigns several of them again; the
   * constructor value wins, so score_version starts at "2", not "1".
   */
  public String enable_promote_score_nglycan = "0";
  public String precursor_mass_max="10000";

  /**
   * Package-private and set from outside this class. While it is null, getWorkfolderString yields
   * "", so the spectra database name is joined onto an empty folder string.
   */
  File workfolder = null;
  public String msconvert_filter = "";
  public String score_version = "1";
  /**
   * Written to rules.txt only when enable_promote_score_nglycan is exactly "1".
   */
  public String nglycan_quick_reject_labile_scale = "0.01";
  /**
   * Used only when Utils.recalFilenameMatches ties the coefficients to the current msfiles; then
   * only its MSMS_data_file_coeffs section is forwarded.
   */
  public String recal_coeffs = "";
  public String recal_option = RECAL_OPTION_NO_RECAL;
  public String precursor_assignments = PRECURSOR_ASSIGNMENTS_CALCULATED;
  /**
   * Has no initializer; the constructor sets it to "1". It is written as po_NumberMonosReturn
   * whenever precursor_assignments is not blank.
   */
  public String maximum_number_of_precursors;
  public String proteome_discoverer_version;
  public String results_suffix = "[spec]_[date]_Byonic";
  /**
   * Because "None" is not blank, makeRule writes lock_mass_list = None by default rather than
   * omitting the line.
   */
  public String lock_mass_list = "None";
  /**
   * These four values are copied into the --centroid-options argument of the converter command.
   */
  public String centroid_prefer_type = "2";
  public String centroid_width_val = "0.01";
  public String centroid_width_type = "0";
  public String centroid_topk = "1000";
  /**
   * Created by the constructor with a reference to this object. read_from_property parses
   * inclusionFilterString into it, write_to_property serialises it back, and makeRule writes it
   * only when it holds items.
   */
  public InclusionFilterData inclusionFilterData = null;
  /**
   * Cached serialised form of inclusionFilterData. It is reset to "" when parsing throws
   * IOException, but the filter data object itself is not reset here.
   */
  private String inclusionFilterString = "";
  /**
   * Each peak-filter value is written to rules.txt only when non-empty; the masses and the rank
   * cutoff pass through PeakFilterMasses.serializeToRule first.
   */
  public String peakFilterMinRequiredNumber = "0";
  public String peakFilterMzTolerance = DEFAULT_PEAK_FILTER_MZ_TOLERANCE;
  public String peakFilterTextPane = "";
  public String peakFilterRankCutoff = "50";

  // Waters reader options, overridden by the custom modification text.
  public String useFeatureFinder = "0";
  /**
   * Reader defaults for folder-style .raw input. getWatersReaderCommandLine and getMakeProcessor
   * overwrite them from the modification text, and since they are never saved to properties the
   * overwritten values last for the life of this object.
   */
  public String signalToNoiseRatio = "7";
  public String minScanCount = "3";
  public String ionMobilityRate = "1";
  public String retentionTimeRate = "1";
  /**
   * Extra converter arguments supplied by callers; null adds nothing.
   * getConvertSpectraToSqliteCommandline passes them on only for inputs that are not folder-style
   * .raw.
   */
  public String[] ionMobilityOptions;
  /**
   * A boxed Boolean that the if in getPmiMsconvertCommandLine unboxes, so it must stay non-null.
   */
  public Boolean calculatePrecursorIntensity = false;

  /**
   * Order matters here: every field gets its built-in value first, then the default parameter file
   * is loaded with this object as the defaults, so keys missing from the file keep the built-in
   * values.
   */
  public States() {

    msfiles = "";
    dbfiles = "";

    //Digests
    digest_letters = "RK";
    // Defaults to fully specific cleavage after R or K, C-terminal.
    digest_type = DIGEST_TYPE_FULLYSPECIFIC;
    digest_cutter_type = DIGEST_CUTTER_TYPE_C_TERMINAL;

    debug_checkbox = "0";
    debug_text = "";

    precursor_mass_error = "10";
    fragment_mass_error = "20";
    fragment_mass_error2 = "20";
    skip_bad_spectra = "1";
    off_by_one = "3";
    quick_reject = "95";
    quick_reject_wildcard = "99";

    random_sample_size = "400";
    common_max = "2";
    rare_max = "1";

    mod_text = "";
    glycan_text = "";
    extra_text = "";
    features_text = "";

    output_results = "1";
    output_top_scores = "0";
    output_report = "0";

    wildcard_search = WILDCARD_SEARCH_DISABLED;
    wildcard_min_mass = "-40";
    wildcard_max_mass = "100";
    wildcard_delta = "0";
    wildcard_residues = "";

    machineType = MachineType.defaultMachineType();

    deisotoped_spectra_checkbox = "0";
    n_glycan_checkbox = "0";
    o_glycan_checkbox = "0";

    min_chunk_size = "500";
    max_chunk_size = "2000";

    precursor_unit = UNIT_PPM;
    fragment_unit = UNIT_PPM;
    fragment_unit2 = UNIT_PPM;
    combyne_min_score = "0";
    combyne_auto_score = "1";
    precursor_ppm_hardcut = "0";
    fragment_ppm_hardcut = "0";
    combyne_fdr = "";
    combyne_extra_params = "";

    protein_fdr_pulldown = "0";
    focused_database_checkbox = "0";
    export_mzIdentML_checkbox = "0";

    maximum_missed_cleavages = "2";

    add_decoys = "1";
    add_contaminants = "0";

    newFastaLocation = "";
    newFastaSqliteLocation = "";

    allcharge_checkbox = "0";

    // Only takes effect when a loaded file sets allcharge_checkbox to "1", through
    // importOldVariablesToNewOnes.
    this.charges_to_apply = "1,2,3";
    // Mode 1 supplies charges only to spectra that have none.
    this.apply_charges_index = "1";   // replace_unassigned = 1
    this.apply_charges_text = "";
    this.enable_promote_score_nglycan = "0";
    this.disulfide_checkbox = "0";
    this.trisulfide_checkbox = "0";
    this.dss_xlink_checkbox = "0";
    this.custom_xlink_checkbox = "0";
    this.disulfide_text = "Disulfide / -2.015650 @ C | xlink";
    this.trisulfide_text = "Trisulfide / 29.956421 @ C | xlink";
    this.dss_xlink_text = "DSS / 138.0680796 @ K | xlink\n" +
                          "Xlink:DSS / 156.078644 @ K | common2 % Dead end";

    this.custom_xlink_text = "";
    this.disulfide_protein_groups = "1";
    this.xlink_details = "";
    this.xlink_decoys_checkbox = "0";
    this.xlink_decoys_mass_offset = "11";
    this.outputfolder_text = "";

    this.precursor_mass_max="10000";
    this.score_version="2";
    this.nglycan_quick_reject_labile_scale="0.01";

    this.recal_coeffs="";
    this.recal_option=RECAL_OPTION_NO_RECAL;
    this.precursor_assignments=PRECURSOR_ASSIGNMENTS_CALCULATED;
    this.maximum_number_of_precursors="1";

    this.proteome_discoverer_version="";
    this.results_suffix="[spec]_[date]_Byonic";
    this.lock_mass_list="None";
    this.centroid_prefer_type="2"; // CentroidPreferType_Auto
    this.centroid_width_val="0.01";
    this.centroid_width_type="0";
    this.centroid_topk="1000";
    // Must exist before load() below, because read_from_property passes the stored filter string
    // to inclusionFilterData.fromString.
    this.inclusionFilterData = new InclusionFilterData(this);
    this.peakFilterMinRequiredNumber="0";
    this.peakFilterMzTolerance=DEFAULT_PEAK_FILTER_MZ_TOLERANCE;
    this.peakFilterTextPane="";

    String filename = MyUtils.getDefaultByparmsFile();
    File f = new File(filename);
    if (f.exists()) {
      System.out.println("Loading default byparms file: " + filename);
      // If reading fails, loadProperties returns a Properties object with no keys, so every field
      // keeps the value set above and currentVersion ends up as STATE_VERSION.
      load(filename, this);

    } else {
      System.out.println("Note: default file not found: " + filename);
    }

    // Created last, with this instance, after any default file has been loaded.
    m_statePatcher = new StatePatcher(this);

  }


  /**
   * Returns the property value if it isn't null. Otherwise, it returns the default value.
   */
  private String getProperty(Properties p, String propertyName, String defaultValue) {

    // From the documentation for Properties, "If the specified key is not found in this property list,
    // the default property list, and its defaults, recursively, are then checked."
    String val = p.getProperty(propertyName);

    // Properties.getProperty returns null for a missing key. A null default is turned into "", so
    // this path never leaves a field null: a missing key with default null gives "", and a missing
    // key with default "2" gives "2".
    if (val == null) {

      if (defaultValue == null) {
        return "";
      }

      return defaultValue;
    }

    return val;
  }




  /** Appends the property value if it isn't null. */
  private String appendProperty(Properties p, String propertyName, String defaultValue) {
    // Concatenates with no separator: existing "a" plus stored "b" gives "ab". A missing key
    // returns the existing value unchanged.
    String val = p.getProperty(propertyName);

    if (val == null) {
      return defaultValue;
    }

    return defaultValue + val;
  }

  /**
   * Converts the legacy all-charges checkbox into the current charge mode. It changes anything
   * only when allcharge_checkbox is exactly "1", charges_to_apply is not blank and
   * apply_charges_text is blank; for example "1", "1,2,3" and "" become index "2" (append to all)
   * with text "1,2,3". Because write_to_property stores the new keys and not the old ones, a later
   * save keeps the converted form.
   */
  public void importOldVariablesToNewOnes() {
    // Simulate old convention with new one.
    if (this.allcharge_checkbox.matches("1")) {
      if (this.charges_to_apply.trim().length() > 0) {
        if (this.apply_charges_text.trim().length() <= 0)  {
          this.apply_charges_index = "2";  // (apply_charges_index_append_all)
          this.apply_charges_text = this.charges_to_apply.trim();
        }
      }
    }
  }


  /**
   * Uses this object's current values as defaults, so keys missing from p leave the matching
   * fields unchanged.
   */
  void read_from_property(Properties p) {
    States defaults = this;

    read_from_property(p, defaults);
  }


  /**
   * Copies each known key from p, falling back to d's value when the key is absent, then
   * normalises legacy data. Every read goes through getProperty, so no field assigned here becomes
   * null.
   */
  void read_from_property(Properties p, States d) {

    // A null d is replaced by this object, which makes the call behave like the one-argument
    // overload.
    if (d == null) {
      System.err.println("read_from_property d is null. Using this as default.");
      d = this; // Rather than quitting, or doing something drastic.
    }

    // Read before anything else because the machine-type parse further down compares this version
    // with NUVPD_VERSION.
    currentVersion = getProperty(p, PARAMETER_VERSION, d.currentVersion);

    msfiles = getProperty(p, MSFILES, d.msfiles);
    dbfiles = getProperty(p, DBFILES, d.dbfiles);

    allcharge_checkbox = getProperty(p, ALLCHARGE_CHECKBOX, d.allcharge_checkbox);

    charges_to_apply = getProperty(p, CHARGES_TO_APPLY, d.charges_to_apply);
    apply_charges_index = getProperty(p, APPLY_CHARGES_INDEX, d.apply_charges_index);
    apply_charges_text = getProperty(p, APPLY_CHARGES_TEXT, d.apply_charges_text);

    wildcard_search = getProperty(p, WILDCARD_SEARCH, d.wildcard_search);

    disulfide_checkbox = getProperty(p, DISULFIDE_CHECKBOX, d.disulfide_checkbox);
    trisulfide_checkbox = getProperty(p, TRISULFIDE_CHECKBOX, d.trisulfide_checkbox);
    dss_xlink_checkbox = getProperty(p, DSS_XLINK_CHECKBOX, d.dss_xlink_checkbox);
    custom_xlink_checkbox = getProperty(p, CUSTOM_XLINK_CHECKBOX, d.custom_xlink_checkbox);

    disulfide_text = getProperty(p, DISULFIDE_TEXT, d.disulfide_text);
    trisulfide_text = getProperty(p, TRISULFIDE_TEXT, d.trisulfide_text);
    dss_xlink_text = getProperty(p, DSS_XLINK_TEXT, d.dss_xlink_text);
    custom_xlink_text = getProperty(p, CUSTOM_XLINK_TEXT, d.custom_xlink_text);

    disulfide_protein_groups = getProperty(p, DISULFIDE_PROTEIN_GROUPS, d.disulfide_protein_groups);

    xlink_details = getProperty(p, XLINK_DETAILS, d.xlink_details);
    xlink_decoys_checkbox = getProperty(p, XLINK_DECOYS_CHECKBOX, d.xlink_decoys_checkbox);
    xlink_decoys_mass_offset = getProperty(p, XLINK_DECOYS_MASS_OFFSET, d.xlink_decoys_mass_offset);

    digest_letters = getProperty(p, DIGEST_LETTERS, d.digest_letters);
    // Normalising case here means "rk" in a file and "RK" compare and render the same.
    digest_letters = digest_letters.toUpperCase();
    digest_type = getProperty(p, DIGEST_TYPE, d.digest_type);

    digest_cutter_type= getProperty(p, DIGEST_CUTTER_TYPE, d.digest_cutter_type);

    outputfolder_text = getProperty(p, OUTPUTFOLDER_TEXT, d.outputfolder_text);
    debug_checkbox = getProperty(p, DEBUG_MODE, d.debug_checkbox);
    debug_text = getProperty(p, DEBUG_TEXT, d.debug_text);
    precursor_mass_error = getProperty(p, PRECURSOR_MASS_ERROR, d.precursor_mass_error);

    fragment_mass_error = getProperty(p, FRAGMENT_MASS_ERROR, d.fragment_mass_error);
    fragment_mass_error2 = getProperty(p, FRAGMENT_MASS_ERROR2, d.fragment_mass_error2);
    skip_bad_spectra = getProperty(p, SKIP_BAD_SPECTRA, d.skip_bad_spectra);

    off_by_one = getProperty(p, OFF_BY_ONE, d.off_by_one);
    quick_reject = getProperty(p, QUICK_REJECT, d.quick_reject);
    quick_reject_wildcard = getProperty(p, QUICK_REJECT_WILDCARD, d.quick_reject_wildcard);
    random_sample_size = getProperty(p, RANDOM_SAMPLE_SIZE, d.random_sample_size);
    common_max = getProperty(p, COMMON_MAX, d.common_max);
    rare_max = getProperty(p, RARE_MAX, d.rare_max);
    mod_text = getProperty(p, MOD_TEXT, d.mod_text);
    glycan_text = getProperty(p, GLYCAN_TEXT, d.glycan_text);
    extra_text = getProperty(p, EXTRA_TEXT, d.extra_text);
    features_text = getProperty(p, FEATURES_TEXT, d.features_text);
    output_results = getProperty(p, OUTPUT_RESULT, d.output_results);
    output_top_scores = getProperty(p, OUTPUT_TOPSCORES, d.output_top_scores);
    output_report = getProperty(p, OUTPUT_REPORT, d.output_report);
    wildcard_min_mass = getProperty(p, WILDCARD_MIN_MASS, d.wildcard_min_mass);
    wildcard_max_mass = getProperty(p, WILDCARD_MAX_MASS, d.wildcard_max_mass);
    wildcard_delta = getProperty(p, WILDCARD_DELTA, d.wildcard_delta);
    wildcard_residues = getProperty(p, WILDCARD_RESIDUES, d.wildcard_residues);

    deisotoped_spectra_checkbox = getProperty(p, DEISOTOPED_SPECTRA_CHECKBOX, d.deisotoped_spectra_checkbox);
    n_glycan_checkbox = getProperty(p, N_GLYCAN_CHECKBOX, d.n_glycan_checkbox);
    o_glycan_checkbox = getProperty(p, O_GLYCAN_CHECKBOX, d.o_glycan_checkbox);

    min_chunk_size = getProperty(p, MIN_CHUNK_SIZE, d.min_chunk_size);
    max_chunk_size = getProperty(p, MAX_CHUNK_SIZE, d.max_chunk_size);

    precursor_unit = getProperty(p, PRECURSOR_UNIT, d.precursor_unit);
    fragment_unit = getProperty(p, FRAGMENT_UNIT, d.fragment_unit);
    fragment_unit2 = getProperty(p, FRAGMENT_UNIT2, d.fragment_unit2);

    combyne_min_score = getProperty(p, COMBYNE_MIN_SCORE, d.combyne_min_score);
    combyne_auto_score = getProperty(p, COMBYNE_AUTO_SCORE, d.combyne_auto_score);

    precursor_ppm_hardcut = getProperty(p, PRECURSOR_PPM_HARDCUT, d.precursor_ppm_hardcut);
    fragment_ppm_hardcut = getProperty(p, FRAGMENT_PPM_HARDCUT, d.fragment_ppm_hardcut);

    combyne_fdr = getProperty(p, COMBYNE_FDR, d.combyne_fdr);
    combyne_extra_params = getProperty(p, COMBYNE_EXTRA_PARAMS, d.combyne_extra_params);

    protein_fdr_pulldown = getProperty(p, PROTEIN_FDR_PULLDOWN, d.protein_fdr_pulldown);

    focused_database_checkbox = getProperty(p, FOCUSED_DATABASE_CHECKBOX, d.focused_database_checkbox);
    export_mzIdentML_checkbox = getProperty(p, EXPORT_MZIDENTML_CHECKBOX, d.export_mzIdentML_checkbox);
    maximum_missed_cleavages = getProperty(p, MAXIMUM_MISSED_CLEAVAGES, d.maximum_missed_cleavages);

    add_decoys = getProperty(p, ADD_DECOY, d.add_decoys);
    add_contaminants = getProperty(p, ADD_CONTAMINANTS, d.add_contaminants);

    enable_promote_score_nglycan = getProperty(p, ENABLE_PROMOTE_SCORE_NGLYCAN, d.enable_promote_score_nglycan);
    precursor_mass_max = getProperty(p, PRECURSOR_MASS_MAX, d.precursor_mass_max);

    msconvert_filter = getProperty(p, MSCONVERT_FILTER, d.msconvert_filter);
    score_version = getProperty(p,SCORE_VERSION, d.score_version);
    nglycan_quick_reject_labile_scale= getProperty(p, NGLYCAN_QUICK_REJECT_LABILE_SCALE, d.nglycan_quick_reject_labile_scale);
    recal_option = getProperty(p,RECAL_OPTION, d.recal_option);
    recal_coeffs = getProperty(p,RECAL_COEFFS, d.recal_coeffs);
    precursor_assignments = getProperty(p,PRECURSOR_ASSIGNMENTS, d.precursor_assignments);
    maximum_number_of_precursors = getProperty(p,MAXIMUM_NUMBER_OF_PRECURSORS, d.maximum_number_of_precursors);

    proteome_discoverer_version = getProperty(p,PROTEOME_DISCOVERER_VERSION, d.proteome_discoverer_version);
    results_suffix = getProperty(p,RESULTS_SUFFIX, d.results_suffix);
    lock_mass_list = getProperty(p, LOCK_MASS_LIST, d.lock_mass_list);
    centroid_prefer_type = getProperty(p, CENTROID_PREFER_TYPE, d.centroid_prefer_type);
    centroid_width_val = getProperty(p, CENTROID_WIDTH_VAL, d.centroid_width_val);
    centroid_width_type = getProperty(p, CENTROID_WIDTH_TYPE, d.centroid_width_type);
    centroid_topk = getProperty(p, CENTROID_TOPK, d.centroid_topk);
    inclusionFilterString = getProperty(p, INCLUSION_FILTER, d.inclusionFilterString);
    try {
      // Parses the stored filter into the existing data object. On IOException only the cached
      // string is cleared, and the data object is not recreated.
      inclusionFilterData.fromString(inclusionFilterString);
    }
    catch (IOException e) {
      inclusionFilterString = "";
    }
    peakFilterMinRequiredNumber = getProperty(p, PEAK_FILTER_MIN_NUMBER, d.peakFilterMinRequiredNumber);
    peakFilterMzTolerance = getProperty(p, PEAK_FILTER_MZ_TOLERANCE, d.peakFilterMzTolerance);
    peakFilterTextPane = getProperty(p, PEAK_FILTER_MASSES, d.peakFilterTextPane);
    peakFilterRankCutoff =  getProperty(p, PEAK_FILTER_RANK_CUTOFF, d.peakFilterRankCutoff);

    // Unlike every other field, a missing machine_type key keeps this object's machineType and not
    // d.machineType.
    String machineTypeStr = p.getProperty(MACHINE_TYPE);
    if (machineTypeStr != null) {

      // This is an integer for older files; otherwise it is the machine type id.
      try {
        // Older files store an integer code; newer ones store an id string. Any string that
        // Integer.parseInt rejects, or any exception from MachineType.create, sends the value down
        // the id-string path instead.
        int machineTypeInt = Integer.parseInt(machineTypeStr);
        // For example a file versioned 1.3.0 (including versionless files) with machine_type "2"
        // is created as a very old code, while the same integer in a 1.4.0 file is not.
        boolean veryOldVersion = (MyUtils.compareVersionStrings(currentVersion, NUVPD_VERSION) < 0);
        machineType = MachineType.create(machineTypeInt, veryOldVersion);
      }
      catch (Exception e) {
        machineType = new MachineType(machineTypeStr);
      }
    }

    // Fall back to the default if the stored machine type is not valid.
    if ((machineTypeStr != null) && !machineType.isValid()) {
      machineType = MachineType.defaultMachineType();
    }

    // Convert obsolete charge settings.
    importOldVariablesToNewOnes();

    // Stamped last so callers and write_to_property see the current format regardless of the
    // file's version.
    currentVersion = STATE_VERSION;
  }


  /**
   * Appends only the free-text and list fields, joining stored and new text with no separator;
   * every other field, including digest upper-casing and machine type, is left untouched.
   */
  void append_from_property(Properties p) {
    States d = this;

    msfiles = appendProperty(p, MSFILES, d.msfiles);
    dbfiles = appendProperty(p, DBFILES, d.dbfiles);

    charges_to_apply = appendProperty(p, CHARGES_TO_APPLY, d.charges_to_apply);
    apply_charges_text = appendProperty(p, APPLY_CHARGES_TEXT, d.apply_charges_text);

    digest_letters = appendProperty(p, DIGEST_LETTERS, d.digest_letters);
    debug_text = appendProperty(p, DEBUG_TEXT, d.debug_text);

    mod_text = appendProperty(p, MOD_TEXT, d.mod_text);
    glycan_text = appendProperty(p, GLYCAN_TEXT, d.glycan_text);
    extra_text = appendProperty(p, EXTRA_TEXT, d.extra_text);
    features_text = appendProperty(p, FEATURES_TEXT, d.features_text);

    wildcard_residues = appendProperty(p, WILDCARD_RESIDUES, d.wildcard_residues);
  }



  /**
   * Writes the current settings into a java.util.Properties object.
   */
  Properties write_to_property() {
    // Emits the persisted subset as a new Properties object. PARAMETER_VERSION is always
    // STATE_VERSION, and allcharge_checkbox and charges_to_apply are not written.
    // Properties.setProperty throws NullPointerException on a null value, so every field written
    // here must be non-null.
    Properties p = new Properties();

    p.setProperty(PARAMETER_VERSION, STATE_VERSION);
    p.setProperty(MSFILES, msfiles);
    p.setProperty(DBFILES, dbfiles);

    p.setProperty(APPLY_CHARGES_INDEX, apply_charges_index);
    p.setProperty(APPLY_CHARGES_TEXT, apply_charges_text);

    p.setProperty(WILDCARD_SEARCH, wildcard_search);

    p.setProperty(DISULFIDE_CHECKBOX, disulfide_checkbox);
    p.setProperty(TRISULFIDE_CHECKBOX, trisulfide_checkbox);
    p.setProperty(DSS_XLINK_CHECKBOX, dss_xlink_checkbox);
    p.setProperty(CUSTOM_XLINK_CHECKBOX, custom_xlink_checkbox);

    p.setProperty(DISULFIDE_TEXT, disulfide_text);
    p.setProperty(TRISULFIDE_TEXT, trisulfide_text);
    p.setProperty(DSS_XLINK_TEXT, dss_xlink_text);
    p.setProperty(CUSTOM_XLINK_TEXT, custom_xlink_text);

    p.setProperty(DISULFIDE_PROTEIN_GROUPS, disulfide_protein_groups);

    p.setProperty(XLINK_DECOYS_CHECKBOX, xlink_decoys_checkbox);
    p.setProperty(XLINK_DETAILS, xlink_details);
    p.setProperty(XLINK_DECOYS_MASS_OFFSET, xlink_decoys_mass_offset);

    p.setProperty(DIGEST_LETTERS, digest_letters);
    p.setProperty(DIGEST_TYPE, digest_type);

    p.setProperty(DIGEST_CUTTER_TYPE, digest_cutter_type);

    p.setProperty(OUTPUTFOLDER_TEXT, outputfolder_text);
    p.setProperty(DEBUG_MODE, debug_checkbox);
    p.setProperty(DEBUG_TEXT, debug_text);

    p.setProperty(PRECURSOR_MASS_ERROR, precursor_mass_error);
    p.setProperty(FRAGMENT_MASS_ERROR, fragment_mass_error);
    p.setProperty(FRAGMENT_MASS_ERROR2, fragment_mass_error2);

    p.setProperty(SKIP_BAD_SPECTRA, skip_bad_spectra);

    p.setProperty(OFF_BY_ONE, off_by_one);
    p.setProperty(QUICK_REJECT, quick_reject);
    p.setProperty(QUICK_REJECT_WILDCARD, quick_reject_wildcard);
    p.setProperty(RANDOM_SAMPLE_SIZE, random_sample_size);
    p.setProperty(COMMON_MAX, common_max);
    p.setProperty(RARE_MAX, rare_max);

    p.setProperty(MOD_TEXT, mod_text);
    p.setProperty(GLYCAN_TEXT, glycan_text);
    p.setProperty(EXTRA_TEXT, extra_text);
    p.setProperty(FEATURES_TEXT, features_text);

    p.setProperty(OUTPUT_RESULT, output_results);
    p.setProperty(OUTPUT_TOPSCORES, output_top_scores);
    p.setProperty(OUTPUT_REPORT, output_report);

    p.setProperty(WILDCARD_MIN_MASS, wildcard_min_mass);
    p.setProperty(WILDCARD_MAX_MASS, wildcard_max_mass);
    p.setProperty(WILDCARD_DELTA, wildcard_delta);
    p.setProperty(WILDCARD_RESIDUES, wildcard_residues);

    // Stored as the id string. On reload read_from_property tries Integer.parseInt first, so an id
    // made only of digits would be taken down the legacy integer path.
    p.setProperty(MACHINE_TYPE, machineType.id());

    p.setProperty(DEISOTOPED_SPECTRA_CHECKBOX, deisotoped_spectra_checkbox);
    p.setProperty(N_GLYCAN_CHECKBOX, n_glycan_checkbox);
    p.setProperty(O_GLYCAN_CHECKBOX, o_glycan_checkbox);

    p.setProperty(MIN_CHUNK_SIZE, min_chunk_size);
    p.setProperty(MAX_CHUNK_SIZE, max_chunk_size);

    p.setProperty(PRECURSOR_UNIT, precursor_unit);
    p.setProperty(FRAGMENT_UNIT, fragment_unit);
    p.setProperty(FRAGMENT_UNIT2, fragment_unit2);

    p.setProperty(COMBYNE_MIN_SCORE, combyne_min_score);
    p.setProperty(COMBYNE_AUTO_SCORE, combyne_auto_score);

    p.setProperty(PRECURSOR_PPM_HARDCUT, precursor_ppm_hardcut);
    p.setProperty(FRAGMENT_PPM_HARDCUT, fragment_ppm_hardcut);

    p.setProperty(COMBYNE_FDR, combyne_fdr);
    p.setProperty(COMBYNE_EXTRA_PARAMS, combyne_extra_params);

    p.setProperty(PROTEIN_FDR_PULLDOWN, protein_fdr_pulldown);

    p.setProperty(FOCUSED_DATABASE_CHECKBOX, focused_database_checkbox);
    p.setProperty(EXPORT_MZIDENTML_CHECKBOX, export_mzIdentML_checkbox);
    p.setProperty(MAXIMUM_MISSED_CLEAVAGES, maximum_missed_cleavages);

    p.setProperty(ADD_DECOY, add_decoys);
    p.setProperty(ADD_CONTAMINANTS, add_contaminants);
    p.setProperty(ENABLE_PROMOTE_SCORE_NGLYCAN, enable_promote_score_nglycan);
    p.setProperty(PRECURSOR_MASS_MAX, precursor_mass_max);
    p.setProperty(MSCONVERT_FILTER, msconvert_filter);
    p.setProperty(SCORE_VERSION, score_version);
    p.setProperty(NGLYCAN_QUICK_REJECT_LABILE_SCALE, nglycan_quick_reject_labile_scale);
    p.setProperty(RECAL_OPTION, recal_option);
    p.setProperty(RECAL_COEFFS, recal_coeffs);
    p.setProperty(PRECURSOR_ASSIGNMENTS, precursor_assignments);
    p.setProperty(MAXIMUM_NUMBER_OF_PRECURSORS, maximum_number_of_precursors);
    p.setProperty(PROTEOME_DISCOVERER_VERSION, proteome_discoverer_version);
    p.setProperty(RESULTS_SUFFIX, results_suffix);
    p.setProperty(LOCK_MASS_LIST, lock_mass_list);
    p.setProperty(CENTROID_PREFER_TYPE, centroid_prefer_type);
    p.setProperty(CENTROID_WIDTH_VAL, centroid_width_val);
    p.setProperty(CENTROID_WIDTH_TYPE, centroid_width_type);
    p.setProperty(CENTROID_TOPK, centroid_topk);
    // Refreshes the cached string as a side effect, so the saved text and any compare() reflect
    // the current filter data.
    inclusionFilterString = inclusionFilterData.toString();
    p.setProperty(INCLUSION_FILTER, inclusionFilterString);
    p.setProperty(PEAK_FILTER_MIN_NUMBER, peakFilterMinRequiredNumber);
    p.setProperty(PEAK_FILTER_MZ_TOLERANCE, peakFilterMzTolerance);
    p.setProperty(PEAK_FILTER_MASSES, peakFilterTextPane);
    p.setProperty(PEAK_FILTER_RANK_CUTOFF, peakFilterRankCutoff);

    return p;
  }

  public boolean isAddContaminants() {
    // Exact match: only "1" enables contaminants.
    return this.add_contaminants.matches("1");
  }

  /**
   * Returns the default, unassigned charge attribute list.
   */
  String getDefaultUnassignedChargeList() {
    // Picks a fallback charge list from the machine type id (a string switch over MachineType
    // constants): "1,2,3" for the CID, TOF_TOF, QTOF_HCD and CID-with-HCD types, "2,3,4" for ETD
    // and ECD, and "1,2,3,4" for every other id, including unknown ones.
    String chargeList = "";
    switch (this.machineType.id()) {
      case MachineType.kCID:
      case MachineType.kTOF_TOF:
      case MachineType.kQTOF_HCD:
      case MachineType.kCIDnHCD:
        chargeList = "1,2,3";
        break;

      case MachineType.kETD:
      case MachineType.kECD:
        chargeList = "2,3,4";
        break;

      case MachineType.kEThcD:
      case MachineType.kHCDnETD:
      case MachineType.kCIDnETD:
      case MachineType.kUseHeaders:
      default:
        chargeList = "1,2,3,4";
        break;
    }

    return chargeList;
  }

  /**
   * Indicates if decoys should be added.
   */
  public boolean isAddDecoys() {
    // Exact match: only "1" enables decoys.
    return this.add_decoys.matches("1");
  }

  public String validSpectraFile() {
    // Returns "" when a spectra file is set, otherwise a message with a trailing space so it can
    // be concatenated with others.
    String errorMessage = "";

    if ((this.msfiles == null) || this.msfiles.isEmpty()) {
      errorMessage = "Missing spectra file. ";
    }

    return errorMessage;
  }

  public String getDebugText(String key) {

    // Normalises CRLF and bare CR to LF, then treats semicolons as line breaks as well. For
    // example "a=1;b=2" splits into "a=1" and "b=2", and key "b" returns the text that
    // Utils.post_key finds after '=' on the second line. The first matching line wins, and null
    // means no line matched.
    String input = this.debug_text.replaceAll("\r\n", "\n");
    input = input.replaceAll("\r", "\n");
    input = input.replaceAll(";", "\n");
    String[] lines = input.split("\n");

    for (int i = 0; i < lines.length; i++) {
      String line = lines[i];
      if (Utils.has(line, key + "=")) {
        return Utils.post_key(line, '=');
      }
    }

    return null;
  }

  public String toStringCallList() {
    // Uses Properties.list, which shortens long values for display, so this output is suitable for
    // reading but not for reloading.
    Properties p = this.write_to_property();
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(baos);
    p.list(ps);
    String content = "";
    try {
      content = baos.toString("UTF8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace(System.err);
    }
    return content;
  }


  // formats more nicely than p.list or p.store
  @Override
  public String toString() {
    // Formats one name=value line per persisted property. The order follows stringPropertyNames,
    // which is unspecified, and empty values print as <empty> so they stay visible.
    Properties p = this.write_to_property();
    String content = "";

    Set<String> set = p.stringPropertyNames();
    String pvalue = "";

    for (String pname: set) {
      if (p.getProperty(pname).isEmpty()) {
        pvalue = "<empty>";
      } else {
        pvalue = p.getProperty(pname);
      }

      content += pname + "=" + pvalue + "\n";
    }

    return content;
  }

  /**
  * Converts settings string to simple HTML, by way of the toString method.
  */
  public String toStringHTML() {
    // Newlines are normalised first so that each line ends with exactly one <br> no matter which
    // line endings the values contained.
    String props = toString();

     // Fix potential issues with carriage returns/line feeds first.
     props = Utils.linuxNewline(props);
     props = props.replaceAll("\n", "<br> \n"); // Append <br> HTML breaks to each new line.

     return props;
  }


  /**
   * Saves the settings to a parameter file, holding a lock on it while writing.
   *
   * @param fileName
   * @param bratazaVersion
   */
  public void save(String fileName, String bratazaVersion) throws IOException {
    // Writes the persisted properties under an exclusive lock on the file channel. The parent
    // directories are created first. The lock is released before the stream is closed, and errors
    // from either step are only printed, while errors from opening or writing are printed and
    // rethrown.
    Properties p = write_to_property();

    File file = new File(fileName);

    // Make sure the subdirectories are created along with the file.
    file.getParentFile().mkdirs();

    FileOutputStream stream = null;
    FileLock lock = null;

    try {
      stream = new FileOutputStream(file);
      lock = stream.getChannel().lock();
      // Properties.store writes the header as comment lines and starts a new comment line at the
      // embedded newline, so the version string given by the caller becomes a second comment line.
      p.store(stream, "PMi-Brataza parameters v" + States.STATE_VERSION + "\n" + bratazaVersion);
    }
    catch (IOException e) {
      System.err.println(e.getMessage());
      throw e; // the caller must not take the settings as stored
    }
    finally {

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

  /**
   * Produces the same text as save() but into a string, without a lock. If store throws, the error
   * is printed and "" is returned.
   */
  String saveToString(String bratazaVersion) {
    String str = "";
    Properties p = write_to_property();
    StringWriter swriter = Utils.createStringWriter();
    try {

      p.store(swriter, "PMI-Brataza parameters v" + States.STATE_VERSION + "\n" + bratazaVersion);
      str = swriter.toString();
      swriter.close();
    } catch (IOException e) {
      System.err.println(e.getMessage());
    }

    return str;
  }


  /**
   * Uses the current values as defaults, so keys absent from the file leave fields unchanged.
   */
  public void load(String fileName) {
    Properties p = loadProperties(fileName);
    read_from_property(p);
  }

  /**
   * Missing keys take their values from d instead of from this object.
   */
  public void load(String fileName, States d) {
    Properties p = loadProperties(fileName);
    read_from_property(p, d);
  }

  /**
   * Reads the file under a shared lock, so several readers can overlap while save()'s exclusive
   * lock keeps writers out. Errors are printed, not thrown: a file that cannot be opened yields an
   * empty Properties object, and read_from_property then keeps every default.
   */
  private Properties loadProperties(String fileName) {

    Properties p = new Properties();

    FileInputStream stream = null;
    FileLock lock = null;

    try {

      stream = new FileInputStream(fileName);
      // The range 0 to Long.MAX_VALUE with shared=true locks the whole file for reading.
      lock = stream.getChannel().lock(0, Long.MAX_VALUE, true);
      p.load(stream);

      if (p.getProperty(PARAMETER_VERSION) == null) {
        // Reached only after a successful load; versionless files are tagged as the old format,
        // which steers integer machine types down the very-old path.
        p.setProperty(PARAMETER_VERSION, OLD_STATE_VERSION); // files without a version are treated as the old version
      }

    } catch (IOException e) {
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

  /**
   * @param parameters
   *            properties text containing Brataza parameters
   * @param append
   *            appends the values instead of replacing them
   */
  void loadFromString(String parameters, boolean append) {
    // Parses properties text without any file lock. With append set, free-text fields are
    // extended; otherwise every field is read with this object's values as defaults. A parse error
    // is printed and leaves the fields as they were.
    Properties p = new Properties();
    StringReader sstream = null;
    try {
      sstream = new StringReader(parameters);
      p.load(sstream);
      sstream.close();
      if (append) {
        append_from_property(p);
      } else {
        read_from_property(p);
      }
    } catch (IOException e) {
      System.err.println(e.getMessage());
    }
  }

  /**
   * Preference key under which the whole properties text is stored as one string.
   */
  static String PREF_USER_STATE = "user_state";

  void saveToPrefs(Prefs prefs, String bratazaVersion) {
    // If saveToString fails it returns "", and storing "" makes loadFromPrefs skip loading later.
    String str = saveToString(bratazaVersion);
    prefs.put(PREF_USER_STATE, str);
  }

  void loadFromPrefs(Prefs prefs) {
    // An empty or missing preference leaves every field unchanged.
    String str = prefs.get(PREF_USER_STATE, "");
    if (str.length() > 0) {
      loadFromString(str, false);
    }
  }

  /**
   * Same locked save as save(), to the autosave path from MyUtils; write errors are rethrown to
   * the caller.
   */
  public void saveAutosave(String bratazaVersion) throws IOException {

    save(MyUtils.getAutosaveByparamsFilePath(), bratazaVersion);
  }

  public void loadAutosave() {
    String fileName = MyUtils.getAutosaveByparamsFilePath();
    File f = new File(fileName);
    if (f.exists()) {
      System.out.println("Loading autosave.byparms file: " + fileName);
      // Loads with this object as defaults, so keys missing from the autosave keep their current
      // values.
      load(fileName, this);
    } else {
      System.out.println("Note: autosave.byparms not found: " + fileName);
    }
  }

  public boolean isAutosaveExist() {
    String fileName = MyUtils.getAutosaveByparamsFilePath();
    File f = new File(fileName);
    return f.exists();
  }

  //
  // Some util methods for internal use
  //
  public static boolean is_numeric(String str) {
    // Accepts an optional leading minus and an optional fraction: "-12" and "3.5" match, while
    // "+1", ".5", "1." and "1e3" do not.
    return str.matches("-?\\d+(\\.\\d+)?"); // match a number with optional '-' and decimal.
  }

  public static boolean is_whitespace(String str) {
    // Needs at least one whitespace character, so "" returns false.
    return str.matches("\\s+");

  }

  private static String get_number(String s) {

    // Returns the first number anywhere in s, so "23.3 sdf 12" gives "23.3"; a string with no
    // digits gives "".
    Pattern pattern_number = Pattern.compile("(-?\\d+(\\.\\d+)?)");
    Matcher m = pattern_number.matcher(s);
    if (m.find()) {
      return m.group(1);
    } else {
      return "";
    }
  }

  /**
   * ensure real run will work
   */
  public String validArguments() {
    // Concatenates both messages when both paths are empty; "" means both files are set.
    String msg = "";
    if (msfiles.length() <= 0) {
      msg += "Missing spectra file. ";
    }
    if (dbfiles.length() <= 0) {
      msg += "Missing database file.";
    }
    return msg;
  }

  public boolean wildCardEnabled() {

    // Null-safe; anything other than "1" or "2" means disabled.
    if (wildcard_search != null) {
      return wildcard_search.matches(WILDCARD_SEARCH_UNMODIFIED) || wildcard_search.matches(WILDCARD_SEARCH_ALL);
    }

    return false;
  }

  public boolean disulfideEnabled() {
    return (disulfide_checkbox != null) && disulfide_checkbox.matches("1");
  }

  public boolean trisulfideEnabled() {
    return (trisulfide_checkbox != null) && trisulfide_checkbox.matches("1");
  }

  public boolean dssXlinkEnabled() {
    return (dss_xlink_checkbox != null) && dss_xlink_checkbox.matches("1");
  }

  public boolean customXlinkEnabled() {
    return (custom_xlink_checkbox != null) && custom_xlink_checkbox.matches("1");
  }

  /**
   * True when any of the four crosslink checkboxes is exactly "1".
   */
  public boolean xlinkEnabled() {

    // Add future crosslinks here.
    return disulfideEnabled() ||
           trisulfideEnabled() ||
           dssXlinkEnabled() ||
           customXlinkEnabled();
  }

  public boolean debugEnabled() {

    if (debug_checkbox != null) {
      return debug_checkbox.matches("1");
    }

    return false;
  }

  /**
   * Returns an object of features added to the Features textpane.
   */
  public UIDebugFeatures getUIDebugFeatures() {
    // Splits on CRLF only, so text with bare LF line ends arrives as a single entry.
    String[] additionalFeaturesList = this.features_text.split("\r\n");
    UIDebugFeatures debugFeatures = new UIDebugFeatures();
    debugFeatures.importFeatures(additionalFeaturesList);

    return debugFeatures;
  }

  private String make_rule(String key, String value) {

    // Every rule line has the form "key = value" followed by a newline, including lines with an
    // empty value.
    return key + " = " + value + "\n";
  }

  /**
   * Returns the UI index of the precursor assignment option.
   */
  public int getPrecursorAssignmentIndex() {
    // The fallback 0 is passed to MyUtils.toIntegerUnsafe for text it cannot convert.
    int index = MyUtils.toIntegerUnsafe(this.precursor_assignments, 0);
    return index;
  }


  // kinds of charges
  private final String kcharges_to_add_always = "psepc_charges"; // charges to add always used by psepc.
  /**
   * Rule keys for the three charge modes; makeRule always writes all three and leaves the unused
   * ones empty.
   */
  private final String kcharges_when_empty = "charges_when_empty"; // charges to add when spectra are empty.
  private final String kcharges_replacement_all = "charges_replacement_all"; // charges to replace all.

  /**
   * Static and shared by all instances: when Brataza.fastaSize is at or below this value, quick
   * rejects are switched off in the rules.
   */
  static int fastaSizeMaxToDisableQuickReject = 10;


  /**
   *
   * @param fragmentUnit
   * @param fragmentMassError
   * @param hardcut
   * @param userFriendly
   *          : indicates if the rule will be used in the 'user friendly' rulefile
   *
   * @return
   */
  private String makeFragValue(String fragmentUnit, String fragmentMassError, Boolean hardcut,
                               Boolean userFriendly) {
    // Formats one tolerance. The float parse turns "10" into "10.0", so ppm with no hardcut gives
    // "10.0 ppm", ppm with hardcut gives "10.0 ppm hardcut" or "10.0 ppm (literal version)" in
    // friendly mode, and Da gives "0.5 Da" with no suffix. A blank or non-numeric error throws
    // NumberFormatException.
    String fragValue = "";
    float massError = Float.valueOf(fragmentMassError.trim());

    if (fragmentUnit.matches(UNIT_DALTON)) {
      fragValue = "" + massError + " Da";
    }
    else if (fragmentUnit.matches(UNIT_PPM)) {
      fragValue = "" + massError + " ppm";

      if (hardcut) {
        fragValue += (userFriendly ? " (literal version)" : " hardcut");
      }
    }
    else {

      // Any unit code other than the two known ones gets a warning without a newline and the value
      // "NA".
      System.err.print("Warning old unit system (ppk) should not be directly used.");
      fragValue = "" + massError + " NA";
    }

    return fragValue;
  }

  /**
   *
   * @param key
   * @param userFriendly
   *          : true for rules_friendly.txt, false for rules.txt
   *
   * @return
   */
  private String makeToleranceRuleString(String key, Boolean userFriendly) {
    String ruleValue = "";

    // Both tolerances are formatted every time, and both take their hardcut flag from
    // fragment_ppm_hardcut, so a non-numeric fragment_mass_error2 throws even for single-tolerance
    // machine types.
    String fragmentToleranceOne =
        makeFragValue(this.fragment_unit, this.fragment_mass_error, this.fragment_ppm_hardcut.matches("1"),
                      userFriendly);

    String fragmentToleranceTwo =
        makeFragValue(this.fragment_unit2, this.fragment_mass_error2, this.fragment_ppm_hardcut.matches("1"),
                      userFriendly);


    // Maps the machine type to one fragmentation term or a pair. For example CID with unit "0" and
    // error "20" gives "frag:cid 20.0 ppm", and the HCD-with-ETD pair gives "frag:hcd 20.0 ppm,
    // frag:etd 20.0 ppm" using the second tolerance for the second term.
    switch (this.machineType.id()) {
      case MachineType.kCID:
        ruleValue = "frag:cid " + fragmentToleranceOne;

        break;
      case MachineType.kTOF_TOF:
        ruleValue = "frag:toftof " + fragmentToleranceOne;

        break;
      case MachineType.kQTOF_HCD:
        ruleValue = "frag:qtof_hcd " + fragmentToleranceOne;

        break;
      case MachineType.kETD:
        ruleValue = "frag:etd " + fragmentToleranceOne;

        break;
      case MachineType.kECD:
        ruleValue = "frag:ecd " + fragmentToleranceOne;

        break;
      case MachineType.kEThcD:
        ruleValue = "frag:ethcd " + fragmentToleranceOne;

        break;
      case MachineType.kNETD:
        ruleValue = "frag:netd " + fragmentToleranceOne;

        break;
      case MachineType.kUVPD:
        ruleValue = "frag:uvpd " + fragmentToleranceOne;

        break;
      case MachineType.kNUVPD:
        ruleValue = "frag:nuvpd " + fragmentToleranceOne;

        break;
      case MachineType.kHCDnETD:
        ruleValue = "frag:hcd " + fragmentToleranceOne + "," + " " +
                    "frag:etd " + fragmentToleranceTwo;
        break;

      case MachineType.kCIDnETD:
        ruleValue = "frag:cid " + fragmentToleranceOne + "," + " " +
                    "frag:etd " + fragmentToleranceTwo;
        break;

      case MachineType.kCIDnHCD:
        ruleValue = "frag:cid " + fragmentToleranceOne + "," + " " +
                    "frag:hcd " + fragmentToleranceTwo;
        break;

      case MachineType.kHCDnEThCD:
        ruleValue = "frag:hcd " + fragmentToleranceOne + "," + " " +
                    "frag:ethcd " + fragmentToleranceTwo;
        break;

      // Header-driven mode selects the tolerance by analyzer term instead of by fragmentation
      // term.
      case MachineType.kUseHeaders:
        ruleValue = "ma:ftms " + fragmentToleranceOne + "," + " " +
                    "ma:itms " + fragmentToleranceTwo;
        break;
      // An unknown id prints a warning and leaves the value empty, which still produces a "key = "
      // line.
      default:
        System.err.print("Warning: unknown machine_type is selected.");
        break;
    }

    return make_rule(key, ruleValue);
  }

  /**
   * Builds the contents of the rules.txt file.
   */
  public String makeRule() {

    // Builds rules.txt as key = value lines in a fixed order, then appends the multi-line text
    // sections headed by %name: lines, and a closing note.
    String rule = "";

    // quick rejects not needed for real small databases
    if ((Brataza.fastaSize <= fastaSizeMaxToDisableQuickReject) ||
        MachineType.kNETD.equals(this.machineType.id()) ||
        MachineType.kNUVPD.equals(this.machineType.id())) {

      // Besides small databases, the NETD and NUVPD machine types also switch quick rejects off.
      rule += make_rule("do_quick_rejects", "0");
    }

    // -1 for non-numeric text matches none of the three modes below, so no charge lines are
    // written at all.
    int apply_charges_index_val = MyUtils.toIntegerUnsafe(this.apply_charges_index, -1);
    String chargeListStr = this.apply_charges_text.trim();

    // If there is no charge state information provided by the user through the GUI; assign a default,
    // machine-type dependent list.
    if (this.apply_charges_text.trim().length() <= 0) {
      // Blank user text falls back to the machine-type list. For example mode 1 with empty text on
      // an ETD machine writes charges_when_empty = 2,3,4.
      chargeListStr = getDefaultUnassignedChargeList();
    }

    if (apply_charges_index_val == APPLY_CHARGES_INDEX_REPLACE_ALL) {
      rule += make_rule(this.kcharges_when_empty, chargeListStr);
      // In replace-all mode the replacement list is the raw trimmed text, which stays empty when
      // the user gave none, while the fallback list goes only to charges_when_empty.
      rule += make_rule(this.kcharges_replacement_all, this.apply_charges_text.trim());
      rule += make_rule(this.kcharges_to_add_always, "");
    }
    else if (apply_charges_index_val == APPLY_CHARGES_INDEX_REPLACE_UNASSIGNED) {
      rule += make_rule(this.kcharges_when_empty, chargeListStr);
      rule += make_rule(this.kcharges_replacement_all, "");
      rule += make_rule(this.kcharges_to_add_always, "");
    }
    else if (apply_charges_index_val == APPLY_CHARGES_INDEX_APPEND_ALL) {
      rule += make_rule(this.kcharges_when_empty, "");
      rule += make_rule(this.kcharges_replacement_all, "");
      rule += make_rule(this.kcharges_to_add_always, chargeListStr);
    }

    rule += make_rule("cleavage_residues", this.digest_letters);
    rule += make_rule("tryptic_termini", this.digest_type);
    rule += make_rule("digest_cutter_type", this.digest_cutter_type);
    rule += make_rule("maximum_missed_cleavages", this.maximum_missed_cleavages);

    // The precursor tolerance uses the same formatter as the fragment tolerances, with the
    // precursor hardcut flag.
    rule += make_rule("parent_tolerance",
                      makeFragValue(this.precursor_unit, this.precursor_mass_error, this.precursor_ppm_hardcut.matches("1"), false));

    // Brataza multi-fragment tolerance style (version = 2)
    rule += makeToleranceRuleString("fragment_tolerance", false);
    // Marks the fragment_tolerance line as the list-of-terms form produced by
    // makeToleranceRuleString.
    rule += make_rule("fragment_tolerance_version", "2");

    rule += make_rule("off_by_one", this.off_by_one);

    if (wildCardEnabled()) {
      rule += make_rule("quick_reject_percent", this.quick_reject_wildcard);
    }
    else {
      rule += make_rule("quick_reject_percent", this.quick_reject);
    }

    rule += make_rule("random_peptide_sample_size", this.random_sample_size);
    rule += make_rule("common_modifications_max", this.common_max);
    rule += make_rule("rare_modifications_max", this.rare_max);

    // Written as 1 no matter what output_results holds.
    rule += make_rule("output_results", "1"); // always output by brataza
    if (debugEnabled()) {

      // For debugging, force to be reported, even if it wasn't selected by the user.
      rule += make_rule("output_top_scores", "1");
      // Debug mode overrides the user's output choices.
      rule += make_rule("output_report", "1");
    }
    else {
      rule += make_rule("output_top_scores", this.output_top_scores); // user controlled
      rule += make_rule("output_report", this.output_report); // user controlled
    }

    rule += make_rule("wild_card_enable", this.wildcard_search);
    rule += make_rule("wild_card_min", this.wildcard_min_mass);
    rule += make_rule("wild_card_max", this.wildcard_max_mass);
    rule += make_rule("wild_card_delta", this.wildcard_delta);

    if ((this.wildcard_residues != null) && (this.wildcard_residues.length() > 0)) {
      rule += make_rule("wild_card_residues", this.wildcard_residues);
    }

    rule += make_rule("disulfide_enable", this.disulfide_checkbox);
    rule += make_rule("trisulfide_enable", this.trisulfide_checkbox);
    rule += make_rule("dss_xlink_enable", this.dss_xlink_checkbox);
    rule += make_rule("custom_xlink_enable", this.custom_xlink_checkbox);
    rule += make_rule("disulfide_protein_groups", this.disulfide_protein_groups);
    rule += make_rule("xlink_decoys_checkbox", this.xlink_decoys_checkbox);
    rule += make_rule("xlink_decoys_mass_offset", this.xlink_decoys_mass_offset);

      // The auto-score setting replaces the user's minimum with a fixed value.
      if (this.combyne_auto_score.matches("1")) {
        rule += make_rule("combyne_min_score", "-1.000123");
      }
      else {
        rule += make_rule("combyne_min_score", this.combyne_min_score);
      }

      rule += make_rule("protein_fdr_pulldown", this.protein_fdr_pulldown);

    rule += make_rule("deisotoped_spectra_enable", this.deisotoped_spectra_checkbox);
    rule += make_rule("n_glycan_enable", this.n_glycan_checkbox);
    rule += make_rule("o_glycan_enable", this.o_glycan_checkbox);

    rule += make_rule("result_output_flag", "1");

    // Fixed companion file names recorded in the rules.
    rule += make_rule("byparms_filename", "params.byparms");
    rule += make_rule("rules_friendly_filename", "rules_friendly.txt");

    if (debugEnabled()) {
      rule += make_rule("schema_debug_level", "1");
    } else {
       rule += make_rule("schema_debug_level", "0");
    }

    // An empty setting omits both lines; the labile scale follows only when promotion is exactly
    // "1".
    if (this.enable_promote_score_nglycan.length() > 0) {
      rule += make_rule("enable_promote_score_nglycan", this.enable_promote_score_nglycan);

      if (this.enable_promote_score_nglycan.matches("1")) {
        rule += make_rule("quick_reject_labile_scale", this.nglycan_quick_reject_labile_scale);
      }
    }

    if (this.precursor_mass_max.trim().length()>0){
        rule += make_rule("spectra_filter_max_mass", this.precursor_mass_max);
    }

    if (this.score_version.trim().length()>0){
        // A non-numeric version falls back to 1, so "abc" writes score_version = 1.
        int sv = MyUtils.toIntegerUnsafe(this.score_version, 1);
        rule += make_rule("score_version", "" + sv);
    }

    if (this.precursor_assignments.trim().length()>0){
        // Converts the zero-based UI index to the flag value, so the calculated option "1" writes
        // precursor_assignment_flags = 2.
        rule += make_rule("precursor_assignment_flags", "" + (getPrecursorAssignmentIndex()+1)); // UI values are index starting at 0
        rule += make_rule("po_NumberMonosReturn", this.maximum_number_of_precursors);
    }

    if (Utils.recalFilenameMatches(this.recal_coeffs, this.msfiles)){
        rule += make_rule("recal_option", this.recal_option);
        // Only the MSMS_data_file_coeffs section found by Utils.findSection is forwarded.
        rule += make_rule("recal_coeffs", Utils.findSection(this.recal_coeffs,"MSMS_data_file_coeffs"));   // search part of recal_coeffs
    }


    if (this.lock_mass_list.trim().length() > 0) {
      rule += make_rule(LOCK_MASS_LIST, this.lock_mass_list.trim());
    }


    // An inclusion filter with no items writes no line at all.
    if (this.inclusionFilterData.getItems().length > 0) {
        rule += make_rule(INCLUSION_FILTER, this.inclusionFilterData.toString());
    }

    if (!this.peakFilterMinRequiredNumber.isEmpty()) {
      rule += make_rule(PEAK_FILTER_MIN_NUMBER, this.peakFilterMinRequiredNumber);
    }

    if (!this.peakFilterMzTolerance.isEmpty()) {
      rule += make_rule(PEAK_FILTER_MZ_TOLERANCE, this.peakFilterMzTolerance);
    }

    if (!this.peakFilterTextPane.isEmpty()) {
      rule += make_rule(PEAK_FILTER_MASSES, PeakFilterMasses.serializeToRule(this.peakFilterTextPane));
    }

    if (!this.peakFilterRankCutoff.isEmpty()) {
      // The rank cutoff passes through the same serializer as the mass list.
      rule += make_rule(PEAK_FILTER_RANK_CUTOFF, PeakFilterMasses.serializeToRule(this.peakFilterRankCutoff));
    }

    //
    // Multi-line values:
    //

    rule += "%mod_text:\n";
    // Each of these four sections is written even when its text is empty, giving a header line
    // followed by a blank line.
    rule += this.mod_text + "\n";

    rule += "%glycan_text:\n";
    rule += this.glycan_text + "\n";

    rule += "%xlink_details:\n";
    rule += this.xlink_details + "\n";


    rule += "%extra_text:\n";
    rule += this.extra_text + "\n";

    // ----------------
    // Disulfide rules:
    // ----------------
    if (disulfideEnabled()) {
      // These sections appear only for enabled crosslinks, although the *_enable lines above are
      // written regardless.
      rule += "%disulfide_text:\n";
      rule += this.disulfide_text + "\n";
    }

    // -----------------
    // Trisulfide rules:
    // -----------------
    if (trisulfideEnabled()) {
      rule += "%trisulfide_text:\n";
      rule += this.trisulfide_text + "\n";
    }

    // -----------------
    // DSS crosslink rules:
    // -----------------
    if (dssXlinkEnabled()) {
      rule += "%dss_xlink_text:\n";
      rule += this.dss_xlink_text + "\n";
    }

    // -----------------
    // Custom crosslink rules:
    // -----------------
    if (customXlinkEnabled()) {
      rule += "%custom_xlink_text:\n";
      rule += this.custom_xlink_text + "\n";
    }

    if (this.combyne_auto_score.matches("1")) {
      // In auto mode the note records -1.
      rule += "%note: combyne_min_score(-l command) = -1\n";
    }
    else {
      rule += "%note: combyne_min_score(-l command) = " + this.combyne_min_score + "\n";
    }

    return rule;
  }


  /**
   * Builds the contents of the chunk_rules.txt file.
   */
  public String makeChunkRule() {

    // Fixed core count written into the chunk rules regardless of the settings.
    int cores = 16;

    String rule = "";
    rule += make_rule("min_chunk_size", this.min_chunk_size);
    rule += make_rule("max_chunk_size", this.max_chunk_size);
    rule += make_rule("cores", Integer.toString(cores));

    // Both lists default to ANY; unknown machine types keep ANY for both.
    String fragList = "ANY";
    String massAnalyzerList = "ANY";

    // Update the analyzer and/or fragment lists.
    switch (this.machineType.id()) {
      // Maps each machine type to the lower-case fragmentation name or names that the chunker may
      // accept.
      case MachineType.kCID:
        fragList = "cid";
        break;
      case MachineType.kTOF_TOF:
        fragList = "toftof";
        break;
      case MachineType.kQTOF_HCD:
        fragList = "hcd";
        break;
      case MachineType.kETD:
        fragList = "etd";
        break;
      case MachineType.kECD:
        fragList = "ecd";
        break;
      case MachineType.kEThcD:
        fragList = "ethcd";
        break;
      case MachineType.kNETD:
        fragList = "netd";
        break;
      case MachineType.kUVPD:
        fragList = "uvpd";
        break;
      case MachineType.kNUVPD:
        fragList = "nuvpd";
        break;
      case MachineType.kHCDnETD:
        fragList = "hcd,etd";
        break;
      case MachineType.kCIDnETD:
        fragList = "cid,etd";
        break;
      case MachineType.kCIDnHCD:
        fragList = "cid,hcd";
        break;
      case MachineType.kHCDnEThCD:
        fragList = "hcd,ethcd";
        break;
      case MachineType.kUseHeaders:

        // Only allowed for Thermo files.
        if (this.isThermo()) {
          // Header-driven mode limits the analyzers only for a .raw path that is a regular file;
          // for any other input both lists stay ANY.
          massAnalyzerList = "ftms,itms";
        }
        break;
      default:
        break;
    }



    rule += make_rule("fragments_allowed_list", fragList);
    rule += make_rule("analyzers_allowed_list", massAnalyzerList);

    rule += make_rule("common_modifications_max", this.common_max);
    rule += make_rule("rare_modifications_max", this.rare_max);

    // Extra text fields go last.
    rule += this.extra_text + "\n";
    // extra_text is always appended, while the combyne parameters are appended trimmed and only
    // when not blank.
    if (this.combyne_extra_params.trim().length()>0) {
        rule += this.combyne_extra_params.trim() + "\n";
    }
    return rule;
  }

  /**
   * Used for the 'user friendly' rules file.
   */
  public String makeRuleUserFriendlyStr(String verionStr) {

    // Builds the readable summary: each field is translated from its stored code to a label and
    // written as "Label = value" lines, followed by the multi-line sections and the product and
    // registration lines.
    String rule = "";

    rule += make_rule("Protein database", this.dbfiles);

    if (this.combyne_fdr.trim().length() <= 0) {
      // A blank FDR reads as automatic; otherwise the stored value gets a percent sign, so "1"
      // shows as "1%".
      rule += make_rule("Spectrum-level FDR", "Auto cut");
    }
    else {
      rule += make_rule("Spectrum-level FDR", this.combyne_fdr + "%");
    }

    rule += make_rule("Cleavage residues", this.digest_letters);

    // matches demands a full match, so only the exact codes "0", "1" and "2" get a label.
    if (this.digest_cutter_type.matches(DIGEST_CUTTER_TYPE_C_TERMINAL)) {
      rule += make_rule("Digest cutter", "C-terminal cutter");
    }
    else if (this.digest_cutter_type.matches(DIGEST_CUTTER_TYPE_N_TERMINAL)) {
      rule += make_rule("Digest cutter", "N-terminal cutter");
    }
    else if (this.digest_cutter_type.matches(DIGEST_CUTTER_TYPE_CN_TERMINAL)) {
      rule += make_rule("Digest cutter", "C-terminal & N-terminal cutter");
    }
    else {
      rule += make_rule("Digest cutter", "Unknown");
    }

    if (this.digest_type.matches(DIGEST_TYPE_NONSPECIFIC)) {
      rule += make_rule("Peptide termini", "Non specific");
    }
    else if (this.digest_type.matches(DIGEST_TYPE_SEMISPECIFIC)) {
      rule += make_rule("Peptide termini", "Semi specific");
    }
    else if (this.digest_type.matches(DIGEST_TYPE_FULLYSPECIFIC)) {
      rule += make_rule("Peptide termini", "Fully specific");
    }
    else if (this.digest_type.matches(DIGEST_TYPE_SEMISPECIFIC_NRAGGED)) {
      rule += make_rule("Peptide termini", "Semi specific N-ragged");
    }
    else if (this.digest_type.matches(DIGEST_TYPE_SEMISPECIFIC_CRAGGED)) {
      rule += make_rule("Peptide termini", "Semi specific C-ragged");
    }
    else {
      rule += make_rule("Peptide termini", "NA");
    }

    if (this.maximum_missed_cleavages.matches("-1")) {
      // -1 means no limit on missed cleavages.
      rule += make_rule("Maximum number of missed cleavages", "Any missed cleavages (-1)");
    }
    else {
      rule += make_rule("Maximum number of missed cleavages", this.maximum_missed_cleavages);
    }

    // The friendly flag renders a ppm hardcut as "(literal version)".
    rule += make_rule("Precursor tolerance",
                      makeFragValue(this.precursor_unit, this.precursor_mass_error, this.precursor_ppm_hardcut.matches("1"), true));

    // Brataza multi-fragment tolerance style (version = 2)
    rule += makeToleranceRuleString("Fragment tolerance", true);
    rule += make_rule("Fragment tolerance version", "2");

    // ------------------------
    // Charge system parameters
    // ------------------------

    int apply_charges_index_val = MyUtils.toIntegerUnsafe(this.apply_charges_index, -1);
    // Uses the same fallback list as makeRule but writes ":= " lines; an unparsable mode prints
    // "Charges applied:= None".
    String chargeListStr = this.apply_charges_text.trim();

    if (this.apply_charges_text.trim().length() <= 0) {
      chargeListStr = getDefaultUnassignedChargeList();
    }

    if (apply_charges_index_val == APPLY_CHARGES_INDEX_REPLACE_ALL) {
      rule += "Charges applied to all spectra:= " + chargeListStr + "\n";
    }
    else if (apply_charges_index_val == APPLY_CHARGES_INDEX_REPLACE_UNASSIGNED) {
      rule += "Charges applied to charge-unassigned spectra:= " + chargeListStr + "\n";
    }
    else if (apply_charges_index_val == APPLY_CHARGES_INDEX_APPEND_ALL) {
      rule += "Charges appended to all spectra:= " + chargeListStr + "\n";
    }
    else {
      rule += "Charges applied:= None\n";
    }

    if (this.precursor_mass_max.trim().length()>0){
        rule += make_rule("Precursor mass max",this.precursor_mass_max);
    }

    if (this.msconvert_filter.trim().length()>0){
        rule += make_rule("Custom msconvert filter:",this.msconvert_filter);
    }


    String nglycan_str = "None";
    String oglycan_str = "None";

    // Code "1" or "2" selects a named glycan level; any other value, including "0", stays None.
    if (this.n_glycan_checkbox.matches("1")) {
      nglycan_str = "Common human";
    }
    else if (this.n_glycan_checkbox.matches("2")) {
      nglycan_str = "Mammalian";
    }

    if (this.o_glycan_checkbox.matches("1")) {
      oglycan_str = "Small";
    }
    else if (this.o_glycan_checkbox.matches("2")) {
      oglycan_str = "Large";
    }

    rule += make_rule("N-glycan search", nglycan_str);
    rule += make_rule("O-glycan search", oglycan_str);


    // ------------------------
    // Searching parameters
    // ------------------------

    String offbyx_str = "unknown";

    // Non-numeric text falls back to 0 and reads "No error check"; for example "3" reads
    // "-2,-1,0,+1,+2", and a negative number leaves "unknown".
    int off_by_x_index = 0;
    off_by_x_index = MyUtils.toIntegerUnsafe(this.off_by_one, off_by_x_index);

    if (off_by_x_index == 0) {
      offbyx_str = "No error check";
    }
    else if (off_by_x_index == 1) {
      offbyx_str = "+1,+2";
    }
    else if (off_by_x_index == 2) {
      offbyx_str = "+1,+2,...";
    }
    else if (off_by_x_index == 3) {
      offbyx_str = "-2,-1,0,+1,+2";
    }
    else if (off_by_x_index == 4) {
      offbyx_str = "...,-2,-1,0,+1,+2,...";
    }
    else if (off_by_x_index > 4) {
      offbyx_str = "Off-by-x index of " + off_by_x_index;
    }
    else {
      // No change;
    }

    rule += make_rule("Off by x isotopes", offbyx_str);


    // ----------------------
    // Database parameters:
    // ----------------------

    if (this.add_contaminants.matches("1")) {
      // Exactly "1" shows true; every other value shows false.
      rule += make_rule("Contaminants added", "true");
    }
    else {
      rule += make_rule("Contaminants added", "false");
    }

    if (this.add_decoys.matches("1")) {
      rule += make_rule("Decoys added", "true");
    }
    else {
      rule += make_rule("Decoys added", "false");
    }

    // -----------------
    // Additional settings
    // -----------------

    rule += "%Additional parameters:\n";
    // Here any value other than exactly "0" shows true, whereas disulfideEnabled needs exactly
    // "1"; a value of "2" therefore reads true while the rule section is omitted.
    rule += make_rule("Disulfide Enable", this.disulfide_checkbox.matches("0") ? "false" : "true");
    rule += make_rule("Trisulfide Enable", this.trisulfide_checkbox.matches("0") ? "false" : "true");
    rule += make_rule("DSS Crosslink Enable", this.dss_xlink_checkbox.matches("0") ? "false" : "true");
    rule += make_rule("Custom Crosslink Enable", this.custom_xlink_checkbox.matches("0") ? "false" : "true");

    if (xlinkEnabled()) {
     // Protein groups are listed only when at least one crosslink checkbox is exactly "1".
     rule += make_rule("Disulfide protein groups", this.disulfide_protein_groups);
    }

    if (this.xlink_decoys_checkbox != null && this.xlink_decoys_checkbox.matches("1")) {
      // Both decoy lines are listed only when the decoy checkbox is exactly "1".
      rule += make_rule("xlink_decoys_checkbox", this.xlink_decoys_checkbox);
      rule += make_rule("xlink_decoys_mass_offset", this.xlink_decoys_mass_offset);
    }

    if (this.wildcard_search.matches(WILDCARD_SEARCH_UNMODIFIED)) {
      // The raw wildcard code is normalised to 0, 1 or 2 for display.
      rule += make_rule("Wildcard Enable", "1");
    }
    else if (this.wildcard_search.matches(WILDCARD_SEARCH_ALL)) {
      rule += make_rule("Wildcard Enable", "2");
    }
    else {
      rule += make_rule("Wildcard Enable", "0");
    }

    if (wildCardEnabled()) {
      rule += make_rule("Wildcard min", this.wildcard_min_mass);
      rule += make_rule("Wildcard max", this.wildcard_max_mass);
      rule += make_rule("Wildcard delta", this.wildcard_delta);
    }

    if ((this.wildcard_residues != null) && (this.wildcard_residues.length() > 0)) {
      rule += make_rule("Wildcard residues", this.wildcard_residues);
    }

    if (this.combyne_auto_score.matches("1")) {
      rule += make_rule("Combyne cut off score", "Auto");
    }
    else {
      rule += make_rule("Combyne cut off score", this.combyne_min_score);
    }

    // -----------------------
    // Experiment parameters:
    // -----------------------

      if (this.protein_fdr_pulldown.matches("0")) {
        // Maps the pulldown code to the cutoff label that matches the combyne -a argument for the
        // same code.
        rule += make_rule("Protein FDR cutoff", "1%");
      }
      else if (this.protein_fdr_pulldown.matches("1")) {
        rule += make_rule("Protein FDR cutoff", "2%");
      }
      else if (this.protein_fdr_pulldown.matches("2")) {
        rule += make_rule("Protein FDR cutoff", "No Cutoff");
      }
      else {
        rule += make_rule("Protein FDR cutoff", "Unknown value");
      }
      
      if (this.focused_database_checkbox.matches("1")) {
        rule += make_rule("Focused DB created", "true");
      }
      else {
        rule += make_rule("Focused DB created", "false");
      }
      
      if (this.export_mzIdentML_checkbox.matches("1")) {
        rule += make_rule("Export mzIdentML", "true");
      } else {
        rule += make_rule("Export mzIdentML", "false");
      }

      if (this.score_version.trim().length()>0){
        int sv = MyUtils.toIntegerUnsafe(this.score_version, 1);
        rule += make_rule("Score version", "" + sv);
      }

      if (this.precursor_assignments.trim().length()>0){
        // The same index + 1 conversion as in makeRule.
        rule += make_rule("precursor_assignment_flags", "" + (getPrecursorAssignmentIndex()+1)); // UI values are index
        Float.parseFloat(this.precursor_mass_error.trim());
        rule += make_rule("po_NumberMonosReturn", this.maximum_number_of_precursors);
      }

      if (Utils.recalFilenameMatches(this.recal_coeffs, this.msfiles)){
        String recalOptionFriendlyText = "Unknown";
        // Each comparison runs in turn, so the last matching code sets the label, and an unmatched
        // code stays "Unknown".
        if (this.recal_option.equals(RECAL_OPTION_NO_RECAL)) {
        	recalOptionFriendlyText = RECAL_OPTION_NO_RECAL_FRIENDLY_TEXT;
        }
        if (this.recal_option.equals(RECAL_OPTION_RECAL_FRAGMENTS_ONLY)) {
        	recalOptionFriendlyText = RECAL_OPTION_RECAL_FRAGMENTS_ONLY_FRIENDLY_TEXT;
        }
        if (this.recal_option.equals(RECAL_OPTION_RECAL_PRECURSOR_ONLY)) {
        	recalOptionFriendlyText = RECAL_OPTION_RECAL_PRECURSOR_ONLY_FRIENDLY_TEXT;
        }
        if (this.recal_option.equals(RECAL_OPTION_RECAL_BOTH_FRAGMENTS_AND_PRECURSOR)) {
        	recalOptionFriendlyText = RECAL_OPTION_RECAL_BOTH_FRAGMENTS_AND_PRECURSOR_FRIENDLY_TEXT;
        }
        rule += make_rule("Recalibration option", recalOptionFriendlyText);
        
        // The coefficient lookups search inside the MSMS section only, not the whole recal_coeffs
        // text.
        String coeffs = Utils.findSection(this.recal_coeffs,"MSMS_data_file_coeffs");
        rule += make_rule("Precursor recalibration coefficient m00", Utils.findSection(coeffs,"precursor_coeff_m00"));   // search part of recal_coeffs
        rule += make_rule("Precursor recalibration coefficient m11", Utils.findSection(coeffs,"precursor_coeff_m11"));   // search part of recal_coeffs
        rule += make_rule("Precursor recalibration coefficient m22", Utils.findSection(coeffs,"precursor_coeff_m22"));   // search part of recal_coeffs
        
        rule += make_rule("Fragment recalibration coefficient m00", Utils.findSection(coeffs,"fragment_coeff_m00"));   // search part of recal_coeffs
        rule += make_rule("Fragment recalibration coefficient m11", Utils.findSection(coeffs,"fragment_coeff_m11"));   // search part of recal_coeffs
        rule += make_rule("Fragment recalibration coefficient m22", Utils.findSection(coeffs,"fragment_coeff_m22"));   // search part of recal_coeffs
      }

      if (this.lock_mass_list.trim().length() > 0) {
        rule += make_rule("Lock mass list", this.lock_mass_list.trim());
      }

      if (Brataza.fastaSize <= fastaSizeMaxToDisableQuickReject) {
       // Unlike makeRule, this check looks only at database size and not at machine type.
       rule += make_rule("do_quick_rejects", "0");
      }


    // ---------------------------
    // Modification Searches:
    // ---------------------------

    rule += "%Modification searches:\n";
    // Repeats the modification limits so the friendly text matches the search rules.
    rule += make_rule("common_modifications_max", this.common_max);
    rule += make_rule("rare_modifications_max", this.rare_max);

    // ---------------------------
    // Multi-line text:
    // ---------------------------

    rule += "%Fixed and variable modifications:\n";
    rule += this.mod_text + "\n";

    rule += "%Glycan modifications:\n";
    rule += this.glycan_text + "\n";
    // The raw promotion value is shown, so "0" and "1" appear as they are stored.
    if (this.enable_promote_score_nglycan.length()>0){
      rule += make_rule("Show all N-glycopeptides", enable_promote_score_nglycan);
    }

    rule += "%Addition parameters:\n";
    rule += this.extra_text + "\n";

    // ----------------
    // Disulfide rules:
    // ----------------
    if (disulfideEnabled()) {
      rule += "%Disulfide rules:\n";
      rule += this.disulfide_text + "\n";
    }

    // -----------------
    // Trisulfide rules:
    // -----------------
    if (trisulfideEnabled()) {
      rule += "%Trisulfide rules:\n";
      rule += this.trisulfide_text + "\n";
    }

    // -------------------
    // DSS crosslink rules:
    // -------------------
    if (dssXlinkEnabled()) {
      rule += "%DSS crosslink rules:\n";
      rule += this.dss_xlink_text + "\n";
    }

    // -----------------
    // Custom crosslink rules:
    // -----------------
    if (customXlinkEnabled()) {
      rule += "%Custom crosslink rules:\n";
      rule += this.custom_xlink_text + "\n";
    }

    if (this.combyne_extra_params.trim().length() > 0) {
      rule += "%Extra combyne parameters:\n";
      // The trimmed extras carry no newline of their own; the line below supplies it.
      rule += this.combyne_extra_params.trim();
    }

    rule += "\n";

    rule += make_rule("Product Version", verionStr);
    // The registration name is trimmed so surrounding spaces do not reach the file.
    rule += make_rule("Registered to", Brataza.activation_name.trim());

    if (this.debugEnabled()) {
      rule += make_rule("Debug", "On");
    }

    return rule;
  }


  public String makeFilterMsRule() {

    // Holds only the two sections read by the MS filter step, which getMakeProcessor points at
    // filter_ms_rules.txt.
    String rule = "";
    rule += "%mod_text:\n";
    rule += this.mod_text + "\n";

    rule += "%extra_text:\n";
    rule += this.extra_text + "\n";

    return rule;

  }


  public CommandLine getBratazaCommandline(Activation activation) {

    // Uses relative names rules.txt and Results, so the process has to be started in the folder
    // that holds the rule file; the activation code and license key are added only when non-empty.
    String bin = MyUtils.getBratazaBin();
    CommandLine cmdLine = new CommandLine(bin);
    String code = activation.getActivationCode();
    if (!code.isEmpty()) {
      cmdLine.addArgument("-a");
      cmdLine.addArgument(code);
    }

    if (!activation.getByosphereLicenseKey().isEmpty()) {
      cmdLine.addArgument("--byosphere-license-key=" + activation.getByosphereLicenseKey());
    }

    cmdLine.addArgument("-U");
    cmdLine.addArgument("rules.txt");

    cmdLine.addArgument("-A");
    cmdLine.addArgument("Results");

    // Spectra path and database path are the final two positional arguments, in that order.
    cmdLine.addArgument(this.msfiles);
    cmdLine.addArgument(this.newFastaLocation);

    System.err.println("Command:");
    System.err.println(Utils.toObfuscatedString(cmdLine));

    return cmdLine;
  }

  /**
   * Chunk variant of the search command: it reads queries from the file one directory up and
   * passes the chunk number through -X as chunk_id.
   */
  public CommandLine getBratazaSqliteCommandline(Activation activation, String licenseClientId, int chunk_number, int start_id, int end_id) {

    String bin = MyUtils.getBratazaBin();
    CommandLine cmdLine = new CommandLine(bin);
    String code = activation.getActivationCode();
    if (!code.isEmpty()) {
      cmdLine.addArgument("-a");
      cmdLine.addArgument(code);
    }

    if (!activation.getByosphereLicenseKey().isEmpty()) {
      cmdLine.addArgument("--byosphere-license-key=" + activation.getByosphereLicenseKey());
    }

    cmdLine.addArgument("-U");
    cmdLine.addArgument("rules.txt");

    cmdLine.addArgument("-A");
    cmdLine.addArgument("Results");

    cmdLine.addArgument("-X");
    cmdLine.addArgument("chunk_id=" + chunk_number);

    cmdLine.addArgument(".."+File.separatorChar+BYQueriesFilenameStr);

    cmdLine.addArgument(this.newFastaLocation);
    System.err.println("Command:");
    System.err.println(Utils.toObfuscatedString(cmdLine));

    return cmdLine;
  }

  public boolean isByspec2() {
    // Each public check applies the matching static test to msfiles.
    return isByspec2(this.msfiles);
  }

  public boolean isBrukerBaf() {
    return isBrukerBaf(this.msfiles);
  }

  public boolean isBrukerTims() {
    return isBrukerTims(this.msfiles);
  }

  public boolean isWaters() {
    return isWaters(this.msfiles);
  }

  public boolean isThermo() {
    return isThermo(this.msfiles);
  }

  public boolean isUnknownVendorFile() {
    return isUnknownVendorFile(this.msfiles);
  }

  private static Boolean isByspec2(String path) {
    // Extension checks ignore case and require that the path is not a directory; a path that does
    // not exist is not a directory either, so for it the extension alone decides.
    return path.toLowerCase().endsWith(".byspec2") && !new File(path).isDirectory();
  }

  private static Boolean isShimadzu(String path) {
    return path.toLowerCase().endsWith(".lcd") && !new File(path).isDirectory();
  }

  private static Boolean isMsFaux(String path) {
    return path.toLowerCase().endsWith(".msfaux") && !new File(path).isDirectory();
  }

  private static Boolean isWiff(String path) {
    return path.toLowerCase().endsWith(".wiff") && !new File(path).isDirectory();
  }

  private static Boolean isWiff2(String path) {
    return path.toLowerCase().endsWith(".wiff2") && !new File(path).isDirectory();
  }

  // Bruker TIMS data is a .d folder holding an analysis.tdf file.
  private static Boolean isBrukerTims(String path) {
    // Only the top level of the .d folder is searched, for an entry whose lower-cased name ends
    // with analysis.tdf.
    if (path.toLowerCase().endsWith(".d") && new File(path).isDirectory()) {
      String[] list = new File(path).list();
      for (String file : list) {
        if (file.toLowerCase().endsWith("analysis.tdf")) {
          return true;
        }
      }
    }
    return false;
  }

  // Bruker BAF data is a .d folder holding an analysis.baf file.
  private static Boolean isBrukerBaf(String path) {
    // Same folder test as the TIMS check, but looking for an entry ending with analysis.baf.
    if (path.toLowerCase().endsWith(".d") && new File(path).isDirectory()) {
      String[] list = new File(path).list();
      for (String file : list) {
        if (file.toLowerCase().endsWith("analysis.baf")) {
          return true;
        }
      }
    }
    return false;
  }

  private static Boolean isMgf(String path) {
    return path.toLowerCase().endsWith(".mgf") && !new File(path).isDirectory();
  }

  // Thermo .raw is a file; Waters .raw is a folder.
  private static Boolean isThermo(String path) {
    // A .raw path that does not exist counts as the file-style kind, because isDirectory is false.
    return path.toLowerCase().endsWith(".raw") && !new File(path).isDirectory();
  }

  private static Boolean isWaters(String path) {
    return path.toLowerCase().endsWith(".raw") && new File(path).isDirectory();
  }

  private static Boolean isMzml(String path) {
    return path.toLowerCase().endsWith(".mzml") && !new File(path).isDirectory();
  }

  private static Boolean isMzxml(String path) {
    return path.toLowerCase().endsWith(".mzxml") && !new File(path).isDirectory();
  }

  private static Boolean isUnknownVendorFile(String path) {
    // True for the vendor-neutral formats byspec2, MGF, mzML and mzXML.
    return isByspec2(path) || isMgf(path) || isMzml(path) || isMzxml(path);
  }

  public boolean isOligonucleotidesSearchEnabled() {
    // Looks only at the options after the custom-text marker; a missing key or a value of 0 or
    // less means disabled.
    CustomModParser parser = new CustomModParser(optionsFromModText(this.mod_text));
    int oligonucleotides = 0;
    if (parser.containsKey(CustomModParser.OLIGO_SEARCH)) {
      oligonucleotides = parser.oligonucleotidesSearchOption();
    }
    return oligonucleotides > 0;
  }

  public CommandLine getConvertSpectraToSqliteCommandline(String byosphereLicenseKey, String licenseClientId) {
    // Folder-style .raw input goes through the reader path, which passes no extra options, so
    // ionMobilityOptions reach the converter only for other inputs.
    if (isWaters(this.msfiles)) {
      return getWatersReaderCommandLine();
    }
    return getPmiMsconvertCommandLine(this.ionMobilityOptions);
  }

  public CommandLine getPmiMsconvertCommandLine(String[] additionalOptions) {
    // Builds the spectrum converter command: fixed lockmass and centroid flags, resolved centroid
    // options, optional MS-level, intensity and extra flags, then output path, input path and an
    // optional calibration pair.
    CommandLine cmdLine = new CommandLine(MyUtils.getPmiMsconvertBin());
    cmdLine.addArgument("--add-lockmass-scans");
    cmdLine.addArgument("--centroid");

    // Resolution order matters: parse, range-check, map the adjust-intensity code to Auto, resolve
    // Auto by file type, and only then turn the custom variants into a method prefix.
    int centroidPreferType = CentroidPreferType_Auto;
    try {
      centroidPreferType = Integer.parseInt(this.centroid_prefer_type.trim());
      // For example "9" or "x" falls back to Auto.
      if (centroidPreferType < CentroidPreferType__FirstType || centroidPreferType > CentroidPreferType__LastType) {
        centroidPreferType = CentroidPreferType_Auto;
      }
    } catch (NumberFormatException e) {
      centroidPreferType = CentroidPreferType_Auto;
    }

    if (centroidPreferType == CentroidPreferType_Custom_AdjustIntensity) {
      centroidPreferType = CentroidPreferType_Auto;
    }

    // Auto resolves to custom for wiff files and to vendor otherwise.
    if (centroidPreferType == CentroidPreferType_Auto && (isWiff(this.msfiles) || isWiff2(this.msfiles))) {
      // Auto becomes Custom for .wiff and .wiff2 inputs, and for any other input the next check
      // turns it into Vendor.
      centroidPreferType = CentroidPreferType_Custom;
    }
    if (centroidPreferType == CentroidPreferType_Auto) {
      centroidPreferType = CentroidPreferType_Vendor;
    }

    String centroidMethod = "";
    // For example "4" gives "CentroidMethod=pwiz;", while Vendor and plain Custom leave the prefix
    // empty.
    if (centroidPreferType == CentroidPreferType_CustomPmi) {
      centroidMethod = "CentroidMethod=pmi;";
      centroidPreferType = CentroidPreferType_Custom;
    }
    if (centroidPreferType == CentroidPreferType_CustomPwiz) {
      centroidMethod = "CentroidMethod=pwiz;";
      centroidPreferType = CentroidPreferType_Custom;
    }
    if (centroidPreferType == CentroidPreferType_CustomCentroider) {
      centroidMethod = "CentroidMethod=centroider;";
      centroidPreferType = CentroidPreferType_Custom;
    }

    // With defaults and code 5 the value reads
    // "CentroidMethod=pmi;CentroidSmoothType=0;CentroidSmoothWidth=0.01;CentroidKeepPeaksTopK=1000".
    cmdLine.addArgument("--centroid-options");
    cmdLine.addArgument(centroidMethod + "CentroidSmoothType=" + this.centroid_width_type + ";CentroidSmoothWidth="
                        + this.centroid_width_val + ";CentroidKeepPeaksTopK=" + this.centroid_topk);

    // Index 0 (assignments provided) restricts conversion to MS level 2 and above.
    if (getPrecursorAssignmentIndex() == 0) {
      cmdLine.addArgument("--msLevel");
      cmdLine.addArgument("2-");
    }

    if (this.calculatePrecursorIntensity) {
      cmdLine.addArgument("--calculate-precursor-intensity");
    }

    if (additionalOptions != null) {
      for (int i = 0; i < additionalOptions.length; i++) {
        cmdLine.addArgument(additionalOptions[i]);
      }
    }

    // The output goes to the folder of getSqliteSpectraName, named after the spectra file cut to
    // 80 characters with .byspec2 added unless the name already ends with it, so for non-byspec2
    // inputs it matches getSqliteSpectraName.
    int max_len = 80;
    cmdLine.addArgument("--output");
    String outputFilename = FilenameUtils.getFullPath(getSqliteSpectraName());
    outputFilename += Utils.ShortenString(getSpectraName(), max_len)
                      + (isByspec2(getSpectraName()) ? "" : ".byspec2");
    cmdLine.addArgument(MyUtils.escapeFilesystemPath(outputFilename));
    cmdLine.addArgument(MyUtils.escapeFilesystemPath(this.msfiles));

    CustomModParser parser = new CustomModParser(optionsFromModText(this.mod_text));
    if (parser.containsKey(CustomModParser.ENABLE_CALIBRATION_KEY)) {
      int calibration = parser.calibrationOption();
      // The false argument turns off Commons Exec quoting for these two values; calibration 1
      // gives "true", and any other value gives "false".
      cmdLine.addArgument("--calibration", false);
      cmdLine.addArgument(calibration == 1 ? "true" : "false", false);
    }

    System.err.println("Command:");
    System.err.println(cmdLine.toString());
    return cmdLine;
  }

  /**
   * Reads the Waters options from the custom modification text, then builds the converter command line.
   */
  public CommandLine getWatersReaderCommandLine() {
    // Copies reader options from the modification text into the reader fields, keeping the current
    // value for each key that is absent, then builds the normal converter command without extra
    // options. The fields it sets are the ones getMakeProcessor passes to the feature processor.
    CustomModParser parser = new CustomModParser(optionsFromModText(this.mod_text));
    if (parser.containsKey(CustomModParser.USE_FEATURE_FINDER)) {
      int featureFinderOption = parser.useFeatureFinderOption();
      this.useFeatureFinder = Integer.toString(featureFinderOption);
    }
    if (parser.containsKey(CustomModParser.SIGNAL_TO_NOISE_RATIO)) {
      int signalToNoiseRatioOption = parser.signalToNoiseRatioOption();
      this.signalToNoiseRatio = Integer.toString(signalToNoiseRatioOption);
    }
    if (parser.containsKey(CustomModParser.MIN_SCAN_COUNT)) {
      int minScanCountOption = parser.minScanCountOption();
      this.minScanCount = Integer.toString(minScanCountOption);
    }
    if (parser.containsKey(RESAMPLE_ION_MOBILITY_RATE)) {
      int ionMobilityRateOption = parser.resampleIonMobilityRateOption();
      this.ionMobilityRate = Integer.toString(ionMobilityRateOption);
    }
    if (parser.containsKey(RESAMPLE_RETENTION_TIME_RATE)) {
      int retentionTimeRateOption = parser.resampleRetentionTimeRateOption();
      this.retentionTimeRate = Integer.toString(retentionTimeRateOption);
    }
    return getPmiMsconvertCommandLine(null);
  }

  public CommandLine getWatersReaderMseCheckCommandLine() {
    // Passes the spectra path first and the check flag second.
    CommandLine cmdLine = new CommandLine(MyUtils.getPmiMsconvertBin());
    cmdLine.addArgument(this.msfiles);
    cmdLine.addArgument("--check-mse-pico");
    System.err.println("Command:");
    System.err.println(cmdLine.toString());
    return cmdLine;
  }

  public boolean copyByspec2() {
    // Copies the input into the work folder under its own file name.
    return Utils.copyFile(this.msfiles, getWorkfolderString() + File.separatorChar + FilenameUtils.getName(this.msfiles),
                          true);
  }

  public CommandLine getSpectraNumberCommandLine(String byosphereLicenseKey, String licenseClientId) {
    // The spectra-size query reads the converted database named by getSqliteSpectraName.
    String bin = MyUtils.getBratazaBin();
    CommandLine cmdLine = new CommandLine(bin);
    if (!byosphereLicenseKey.isEmpty()) {
      cmdLine.addArgument("--byosphere-license-key=" + byosphereLicenseKey);
    }
    cmdLine.addArgument("--get_spectra_size");
    cmdLine.addArgument(getSqliteSpectraName());
    System.err.println("Command:");
    System.err.println(Utils.toObfuscatedString(cmdLine));
    return cmdLine;
  }

  public CommandLine getMakeByqrsCommandLine(String byosphereLicenseKey, String licenseClientId) {
    // Builds the queries file from the converted spectra and rules.txt in the working directory.
    String execbin = MyUtils.getBratazaBin();
    CommandLine cmdLine = new CommandLine(execbin);
    if (!byosphereLicenseKey.isEmpty()) {
      cmdLine.addArgument("--byosphere-license-key=" + byosphereLicenseKey);
    }
    cmdLine.addArgument("--make_byqrs");
    cmdLine.addArgument(getSqliteSpectraName());
    cmdLine.addArgument("rules.txt");
    cmdLine.addArgument(BYQueriesFilenameStr);
    System.err.println("Command:");
    System.err.println(Utils.toObfuscatedString(cmdLine));
    return cmdLine;
  }

  /**
   * Selects which processor command getMakeProcessor builds.
   */
  public enum ProcessorRunType {
    ComputePrecursorChargeMass,
    ComputeLockMassCalibrate,
    ComputeFilterMS
  }

  /**
   * Returns the processor command line, or null if the processor binary is not executable.
   */
  public CommandLine getMakeProcessor(ProcessorRunType type) {
    // Returns the processor command for the requested run, or null when the required binary is not
    // executable, so callers must handle null.
    String execbin = MyUtils.getProcessorBin();

    // Waters feature finder uses its own processor.
    if (type == ProcessorRunType.ComputePrecursorChargeMass && this.useFeatureFinder.matches("1") && isWaters(this.msfiles)) {
      // The feature-finder check above reads useFeatureFinder before this block re-parses the
      // modification text, so a setting in that text takes effect only if an earlier call, such as
      // getWatersReaderCommandLine, has already copied it into the field.
      execbin = MyUtils.getPmiMsProcessorBin();
      if (!MyUtils.hasExecutableFile(execbin)) {
        return null;
      }
      CommandLine cmdLine = new CommandLine(execbin);
      CustomModParser parser = new CustomModParser(optionsFromModText(this.mod_text));
      if (parser.containsKey(CustomModParser.USE_FEATURE_FINDER)) {
        int featureFinderOption = parser.useFeatureFinderOption();
        this.useFeatureFinder = Integer.toString(featureFinderOption);
      }
      if (parser.containsKey(CustomModParser.SIGNAL_TO_NOISE_RATIO)) {
        int signalToNoiseRatioOption = parser.signalToNoiseRatioOption();
        this.signalToNoiseRatio = Integer.toString(signalToNoiseRatioOption);
      }
      if (parser.containsKey(CustomModParser.MIN_SCAN_COUNT)) {
        int minScanCountOption = parser.minScanCountOption();
        this.minScanCount = Integer.toString(minScanCountOption);
      }
      if (parser.containsKey(RESAMPLE_ION_MOBILITY_RATE)) {
        int ionMobilityRateOption = parser.resampleIonMobilityRateOption();
        this.ionMobilityRate = Integer.toString(ionMobilityRateOption);
      }
      if (parser.containsKey(RESAMPLE_RETENTION_TIME_RATE)) {
        int retentionTimeRateOption = parser.resampleRetentionTimeRateOption();
        this.retentionTimeRate = Integer.toString(retentionTimeRateOption);
      }
      // Rates and thresholds are passed without Commons Exec quoting.
      cmdLine.addArgument("--resample-retention-time-rate", false);
      cmdLine.addArgument(this.retentionTimeRate, false);
      cmdLine.addArgument("--resample-ion-mobility-rate", false);
      cmdLine.addArgument(this.ionMobilityRate, false);
      cmdLine.addArgument("--signal-to-noise-ratio");
      cmdLine.addArgument(this.signalToNoiseRatio, false);
      cmdLine.addArgument("--min-scan-count");
      cmdLine.addArgument(this.minScanCount, false);
      cmdLine.addArgument("--mse_features");
      cmdLine.addArgument(getSqliteSpectraName());
      System.err.println("Command:");
      System.err.println(cmdLine.toString());
      return cmdLine;
    }

    // The normal processor path has its own executable check.
    if (!MyUtils.hasExecutableFile(execbin)) {
      return null;
    }

    CommandLine cmdLine = new CommandLine(execbin);
    // Precursor charge and mass computation takes the spectra database and rules.txt as its two
    // arguments.
    if (type == ProcessorRunType.ComputePrecursorChargeMass) {
      cmdLine.addArgument(getSqliteSpectraName());
      cmdLine.addArgument("rules.txt");
    }
    else if (type == ProcessorRunType.ComputeLockMassCalibrate) {
      cmdLine.addArgument("--mzcalibrate");
      cmdLine.addArgument(getSqliteSpectraName());
      cmdLine.addArgument("rules.txt");
    }
    else {
      // Filtering writes to a .tmp file beside the spectra database and reads filter_ms_rules.txt.
      cmdLine.addArgument("--ms_filter");
      cmdLine.addArgument(getSqliteSpectraName());
      cmdLine.addArgument(getSqliteSpectraName() + ".tmp");
      cmdLine.addArgument("filter_ms_rules.txt");
    }
    return cmdLine;
  }

  public CommandLine getConvertFastaToSqliteCommandline(String outputFastaSqliteFilename, String byosphereLicenseKey,
                                                        String licenseClientId) {
    String bin = MyUtils.getBratazaBin();
    CommandLine cmdLine = new CommandLine(bin);
    if (!byosphereLicenseKey.isEmpty()) {
      cmdLine.addArgument("--byosphere-license-key=" + byosphereLicenseKey);
    }
    // Side effect: records the output path that getCombyneCommandline later passes, so this
    // command must be built before the combyne one.
    this.newFastaSqliteLocation = outputFastaSqliteFilename;
    cmdLine.addArgument("--make_byprot");
    cmdLine.addArgument(this.newFastaLocation);
    cmdLine.addArgument(outputFastaSqliteFilename);
    System.err.println("Command:");
    System.err.println(Utils.toObfuscatedString(cmdLine));
    return cmdLine;
  }

  public CommandLine getChunkerCommandline(String byosphereLicenseKey) {
    String bin = MyUtils.getChunkerBin();
    CommandLine cmdLine = new CommandLine(bin);
    // The queries file and chunk_rules.txt come first, and the license flag follows them.
    cmdLine.addArgument(BYQueriesFilenameStr);
    cmdLine.addArgument("chunk_rules.txt");
    if (!byosphereLicenseKey.isEmpty()) {
      cmdLine.addArgument("--byosphere-license-key=" + byosphereLicenseKey);
    }
    System.err.println("Command:");
    System.err.println(Utils.toObfuscatedString(cmdLine));
    return cmdLine;
  }

  public String getSqliteSpectraName() {
    int max_len = 80;
    // For example input run1.mzML becomes the work folder joined with the name cut to 80
    // characters plus .byspec2; a .byspec2 input keeps its uncut name.
    if (!this.msfiles.toLowerCase().endsWith(".byspec2")) {
      return Utils.join(getWorkfolderString(), Utils.ShortenString(getSpectraName(), max_len) + ".byspec2");
    }
    return Utils.join(getWorkfolderString(), getSpectraName());
  }

  private String getWorkfolderString() {
    // Without a work folder this returns "", so the names built from it carry no folder part.
    if (this.workfolder != null) {
      return this.workfolder.getAbsolutePath();
    }
    return "";
  }

  public String makeSqliteFastaFilename(String filename) {
    // Appends ".2.bypdb" to the full name given, so "db.fasta" becomes "db.fasta.2.bypdb".
    return filename + ".2.bypdb";
  }

  public CommandLine getBratazaPreserveMultiFileByspecFlagCommandline(String workfolder_objs_str,
                                                                     String byosphereLicenseKey, String licenseClientId) {
    String bin = MyUtils.getBratazaBin();
    CommandLine cmdLine = new CommandLine(bin);
    if (!byosphereLicenseKey.isEmpty()) {
      cmdLine.addArgument("--byosphere-license-key=" + byosphereLicenseKey);
    }
    // Points the flag step at the spectra database and the merged results inside
    // workfolder_objs_str.
    cmdLine.addArgument("--preserve-multi-file-byspec-flag");
    cmdLine.addArgument("--spectra-name");
    cmdLine.addArgument(getSqliteSpectraName());
    cmdLine.addArgument("--byrslt-name");
    cmdLine.addArgument(Utils.join(workfolder_objs_str, "mergedResults.byrslt"));
    System.err.println("Command:");
    System.err.println(Utils.toObfuscatedString(cmdLine));
    return cmdLine;
  }

  public CommandLine getBratazaMergeCommandline(String workfolder_objs_str, String byosphereLicenseKey,
                                               String licenseClientId) {
    String bin = MyUtils.getBratazaBin();
    CommandLine cmdLine = new CommandLine(bin);
    if (!byosphereLicenseKey.isEmpty()) {
      cmdLine.addArgument("--byosphere-license-key=" + byosphereLicenseKey);
    }
    // All merge inputs and outputs sit under workfolder_objs_str.
    cmdLine.addArgument("--make_merged_bypqms");
    cmdLine.addArgument(workfolder_objs_str);
    cmdLine.addArgument(Utils.join(workfolder_objs_str, BYQueriesFilenameStr));
    cmdLine.addArgument(Utils.join(workfolder_objs_str, "mergedResults.byrslt"));
    cmdLine.addArgument(Utils.join(workfolder_objs_str, "rules.txt"));
    System.err.println("Command:");
    System.err.println(Utils.toObfuscatedString(cmdLine));
    return cmdLine;
  }

  public CommandLine getCombyneCommandline(Activation activation) {
    String bin = MyUtils.getCombyneBin();
    // Maps the settings onto combyne flags: -d only for a non-blank FDR, -l with a fixed value in
    // auto mode or with the user's score when non-empty, -a from the pulldown code, -D for digest
    // letters and -F for the focused database, followed by relative rules.txt and
    // mergedResults.byrslt and the two database locations.
    CommandLine cmdLine = new CommandLine(bin);
    cmdLine.addArgument("-S");
    cmdLine.addArgument("output");

    if (this.combyne_fdr.trim().length() > 0) {
      cmdLine.addArgument("-d");
      cmdLine.addArgument(this.combyne_fdr);
    }

    if (this.combyne_auto_score.matches("1")) {
      cmdLine.addArgument("-l");
      cmdLine.addArgument("-1.000123");
    }
    else if (this.combyne_min_score.length() > 0) {
      cmdLine.addArgument("-l");
      cmdLine.addArgument(this.combyne_min_score);
    }

    if (this.protein_fdr_pulldown.matches("0")) {
      cmdLine.addArgument("-a");
      cmdLine.addArgument("1");
    }
    else if (this.protein_fdr_pulldown.matches("1")) {
      cmdLine.addArgument("-a");
      cmdLine.addArgument("2");
    }
    else if (this.protein_fdr_pulldown.matches("2")) {
      cmdLine.addArgument("-a");
      cmdLine.addArgument("0");
    }

    if (this.digest_letters.trim().length() > 0) {
      cmdLine.addArgument("-D");
      cmdLine.addArgument(this.digest_letters);
    }

    if (this.focused_database_checkbox.matches("1")) {
      cmdLine.addArgument("-F");
      cmdLine.addArgument(makeDatabaseFocusFileName());
    }

    cmdLine.addArgument("-U");
    cmdLine.addArgument("rules.txt");
    cmdLine.addArgument("mergedResults.byrslt");
    cmdLine.addArgument(this.newFastaLocation);
    cmdLine.addArgument(this.newFastaSqliteLocation);

    System.err.println("Command:");
    System.err.println(cmdLine.toString());
    return cmdLine;
  }

  public CommandLine getSqueezeCommandline(String outputFilename) {
    String bin = MyUtils.getSqueezeBin();
    CommandLine cmdLine = new CommandLine(bin);
    // Reads newFastaLocation and writes the output named after -L.
    cmdLine.addArgument("-R");
    cmdLine.addArgument("1");
    cmdLine.addArgument(this.newFastaLocation);
    cmdLine.addArgument("-L");

    cmdLine.addArgument(outputFilename);
    cmdLine.addArgument("-H");//high-mass filter
    cmdLine.addArgument("100000");

    return cmdLine;
  }


  public String getSpectraName() {
    // Returns "" when msfiles yields no file name.
    String name = Utils.getFileName(msfiles);

    if (name.length() <= 0) {
      return "";
    }

    return name;
  }

  public String getUserInputDatabaseName() {
    // Returns "" when dbfiles yields no file name.
    String name = Utils.getFileName(dbfiles);

    if (name.length() <= 0) {
      return "";
    }

    return name;
  }

  public String getUserInputDatabaseNameFullPath() {
    return dbfiles;
  }

  /**
   * Gets the output FASTA database's filename for the database focus feature.
   *
   * @return - Name of the focused database file
   */
  public String makeDatabaseFocusFileName() {
    // Fixed name, passed to combyne via -F when the focused database is enabled.
    String databaseFocusFileName = "focused_with_decoys.fasta";

    return databaseFocusFileName;
  }


  String getFastaFilenameOnlyPlusContamAndDecoyIfApplicable() {
    // For example "db.fasta + common contaminants + decoys" when both options are "1".
    String str = getUserInputDatabaseName();

    if (this.isAddContaminants()) {
      str += " + common contaminants";
    }

    if (this.isAddDecoys()) {
      str += " + decoys";
    }

    return str;
  }
  /**
   * Assigned at the end of the constructor after any default file is loaded.
   */
  private StatePatcher m_statePatcher;
  public StatePatcher statePatcher() {
    return m_statePatcher;
  }

  public boolean compare(States rhs) {
    // Compares only the persisted properties, so fields such as newFastaLocation, workfolder and
    // the reader options are ignored; both objects also refresh their cached inclusion filter
    // string as a side effect.
    return write_to_property().equals(rhs.write_to_property());
  }

  public boolean compareDetailed(States rhs) {

    boolean result = true;


    // Walks every declared field of this class, static and private ones included, which reflection
    // allows because the caller is the same class.
    for (Field f : States.class.getDeclaredFields()) {
      try {


        // Objects.equals handles nulls and uses each value's equals; the loop keeps going after a
        // mismatch but the result stays false.
        if (!Objects.equals(f.get(this), f.get(rhs)))
        {
          result = false;
        }
      } catch (IllegalArgumentException | IllegalAccessException e) {

        // Any reflection failure ends the comparison as unequal.
        return false;
      }

    }

    return result;
  }



  public static void main(String[] args) {
    // Prints a marker line and runs get_number on three sample strings, which yield "23.3", "12"
    // and "12.734".
    System.err.println("In States.main()");

    // tests for get_number
    get_number("23.3 sdf 12");
    get_number("12 (sdf sdf) ");
    get_number(" 12.734 (sdf sdf) ");

  }

}
