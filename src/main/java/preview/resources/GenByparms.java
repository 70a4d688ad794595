/*
 * Builds a search-parameter file from the tagged sections of a summary text. writeByparms fills a
 * brataza.States object in a fixed order and saves it. It takes the recalibration coefficients,
 * the modification text from two files in the work folder, digestion and fragmentation settings,
 * the database and protein count, the precursor and fragment tolerances, and the digest type. Each
 * section is found with Utils.findSection and split into lines. Each line goes through regex
 * helpers that yield a label and value, a Da/ppm tolerance pair or hit statistics. The common_max
 * choice comes last because it reads both the modification text and the digest type set earlier.
 */
package preview.resources;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mycommon.MachineType;
import mycommon.Utils;

import org.apache.commons.io.FileUtils;

/*

Populates the byparms.xml file from the sections of the executive summary.

*/


public class GenByparms {
    
    private static final String COMPUTATION_SECTION_TAG                     = "computation";
    
    private static final String PRECURSOR_MEASUREMENTS_SECTION_TAG          = "precursor_measurements";
    private static final String FRAGMENT_MEASUREMENTS_SECTION_TAG           = "fragment_measurements";
    private static final String DIGESTION_SECTION_TAG                       = "digestion";
    
    /**
     * Prefix of the computation-section line that names the cleavage side and letters, e.g.
     * "Digestion after KR".
     */
    private static final String DIGESTION_KEYWORD                           = "Digestion";
    
    private static final String PROTEINDATABASE_KEYWORD                     = "Protein database";
    private static final String AFTER_RECALIBRATION_KEYWORD                 = "After recalibration";
    private static final String MEDIAN_PRECURSOR_ACCURACY_KEYWORD           = "Median precursor accuracy";
    private static final String MEDIAN_FRAGMENT_ACCURACY_KEYWORD            = "Median fragment accuracy";
    
    private static final String SEMISPECIFIC_KEYWORD                        = "Semispecific peptides";
    private static final String SEMITRYPTIC_KEYWORD                         = "Semitryptic peptides";
    private static final String NONSPECIFIC_KEYWORD                         = "Nonspecific peptides";
    private static final String NONTRYPTIC_KEYWORD                          = "Nontryptic peptides";
    private static final String NRAGGED_KEYWORD                             = "ragged-N";
    private static final String CRAGGED_KEYWORD                             = "ragged-C";
    
    /**
     * Two alternatives so that both ".5" and "5." parse: the first needs trailing digits, the
     * second leading digits; an optional sign is allowed in both.
     */
    private static final String REGEX_STRING_FOR_FLOAT                      = "[-+]?\\d*\\.?\\d+|[-+]?\\d+\\.?\\d*";
    private static final String REGEX_STRING_FOR_INT                        = "[-+]?\\d+";
    
    private static final String FIXED_MODS_FINE_CONTROL_FILENAME            = "FixedModsFineControl.txt";
    private static final String VARIABLE_MODS_FINE_CONTROL_FILENAME         = "VariableModsFineControl.txt";
    
    /**
     * Number of modification lines containing "common1" at or above which common_max becomes "2".
     */
    private static final int NUM_COMMON1_TO_SWITCH_TO_COMMON_MAX_2 = 4;
    
    /**
     * A protein count below this, or an unknown count of -1, counts as a small database for the
     * common_max rule.
     */
    private static final int NUM_PROTEINS_TO_BE_CONSIDERED_LARGE_FASTA      = 5000;
    
    /**
     * Measured median accuracies are multiplied by this before rounding, so 2 ppm becomes a 10 ppm
     * tolerance.
     */
    private static final int MASS_TOLERANCE_FACTOR = 5;
    
    /**
     * A ppm accuracy above this switches the tolerance to Dalton units, using the Da value from
     * the same line.
     */
    private static final double MAX_PPM_BEFORE_SWITCHING_TO_DA = 30;
    
    /**
     * Inclusive percentage threshold: a ragged-N or ragged-C share of exactly 15 already enables
     * that semispecific mode.
     */
    private static final double MIN_PERCENT_TO_SEARCH_NRAGGED_OR_CRAGGED = 15;
    
    /**
     * Builds the States from the summary sections and saves it to byparmsFilePath; throws
     * IOException when either modification file cannot be read, and nothing is saved in that case.
     */
    public static void writeByparms(String content,
        String byparmsFilePath,
        String msFilePath,
        String outputFolderPath,
        String workfolderObjsFolderName) throws IOException {
        
        brataza.States bratazaStates = new brataza.States();
        
        bratazaStates.msfiles = msFilePath;
        bratazaStates.outputfolder_text = outputFolderPath;
        
        {
            // A non-empty coefficient section is wrapped in XML together with the spectrum file
            // path and recal_option is set to no recalibration, so the stored coefficients are
            // applied instead of a fresh recalibration; with an empty section both fields keep
            // their defaults.
            String recalCoeffs = Utils.findSection(content, "MSMS_data_file_coeffs");
            if ( ! recalCoeffs.isEmpty() ) {
                bratazaStates.recal_option = brataza.States.RECAL_OPTION_NO_RECAL;
                bratazaStates.recal_coeffs = "";
                bratazaStates.recal_coeffs += "<MSMS_data_file_and_coeffs>";
                bratazaStates.recal_coeffs += "<MSMS_data_file>";
                bratazaStates.recal_coeffs += msFilePath;
                bratazaStates.recal_coeffs += "</MSMS_data_file>";
                bratazaStates.recal_coeffs += "<MSMS_data_file_coeffs>";
                bratazaStates.recal_coeffs += recalCoeffs;
                bratazaStates.recal_coeffs += "</MSMS_data_file_coeffs>";
                bratazaStates.recal_coeffs += "</MSMS_data_file_and_coeffs>";
            }
        }
        
        try {
            // Modification text is fixed-mod file, then variable-mod file, then the custom text,
            // joined with no separator; the common_max rule at the end searches this string.
            bratazaStates.mod_text =              FileUtils.readFileToString(new File(Utils.join(workfolderObjsFolderName, FIXED_MODS_FINE_CONTROL_FILENAME)))
                                    + FileUtils.readFileToString(new File(Utils.join(workfolderObjsFolderName, VARIABLE_MODS_FINE_CONTROL_FILENAME)))
                                    + brataza.States.CUSTOM_MODIFICATION_TEXT_STRING
                                    ;
        } catch (IOException ex) {
            Logger.getLogger(GenByparms.class.getName()).log(Level.SEVERE, null, ex);
            // The exception is logged and rethrown, so the method stops before any parameter is
            // derived or saved.
            throw ex; // no suggested parameters without the modifications
        }
        
        // computation (START)

        int numProteinsInFasta = -1;
        
        for (String line : findSectionAndSplitIntoLines(content, COMPUTATION_SECTION_TAG)) {
            line = line.trim();
            if (line.startsWith(DIGESTION_KEYWORD)) {
                // "Digestion before DE" gives an N-terminal cutter with letters "DE"; "Digestion
                // after KR" gives a C-terminal cutter with letters "KR"; any other wording leaves
                // both fields unchanged.
                String str = line.substring(DIGESTION_KEYWORD.length()).trim();
                if      (str.startsWith("before")) {
                    bratazaStates.digest_cutter_type = brataza.States.DIGEST_CUTTER_TYPE_N_TERMINAL;
                    bratazaStates.digest_letters     = str.substring("before".length()).trim();
                }
                else if (str.startsWith("after"))  {
                    bratazaStates.digest_cutter_type = brataza.States.DIGEST_CUTTER_TYPE_C_TERMINAL;
                    bratazaStates.digest_letters     = str.substring("after" .length()).trim();
                }
            }
            // Checked on every line, so if both fragmentation lines appear, the later one decides
            // the machine type.
            if (line.startsWith("CID fragmentation") ) {
                bratazaStates.machineType = new MachineType(MachineType.kQTOF_HCD);
            }
            else if (line.startsWith("ETD fragmentation") ) {
                bratazaStates.machineType = new MachineType(MachineType.kETD);
            }
            {
                LabelAndValue labelAndValue = parseLabelAndValue(line);
                if (labelAndValue != null) {
                    // Matches any label containing the keyword, so "Protein database" lines store
                    // their value as the database path; a later matching line overwrites an
                    // earlier one.
                    if (labelAndValue.label.contains(PROTEINDATABASE_KEYWORD)) {
                        bratazaStates.dbfiles = labelAndValue.value;
                    }
                }
            }
            {
                String beforeText = "Read"    ;
                String afterText  = "proteins";
                if (line.startsWith(beforeText) && line.endsWith(afterText)) {
                    // "Read 2738 proteins" yields 2738; a non-integer between the two words makes
                    // parseInt throw NumberFormatException out of this method.
                    numProteinsInFasta = Integer.parseInt(line.substring(beforeText.length(), line.length() - afterText.length()).trim());
                }
            }
        }
        
        // computation (END)
        
        // precursor_measurements (START)
        
        MassTolerance precursorMassToleranceWithoutRecalibration = null;
        // Each section is scanned for its median-accuracy line, split into the value before and
        // after the recalibration marker.
        MassTolerance precursorMassToleranceAfterRecalibration   = null;
        MassTolerance fragmentMassToleranceWithoutRecalibration  = null;
        MassTolerance fragmentMassToleranceAfterRecalibration    = null;
        
        {
            boolean afterRecalibration = false;
            for (String line : findSectionAndSplitIntoLines(content, PRECURSOR_MEASUREMENTS_SECTION_TAG)) {
                // Once a line containing the marker is seen, every later median line in the
                // section is treated as after recalibration; the flag never resets.
                if (line.contains(AFTER_RECALIBRATION_KEYWORD)) { afterRecalibration = true; }
                MassTolerance massTolerance = parseMassTolerance(line);
                if (massTolerance != null) {
                    if (massTolerance.label.contains(MEDIAN_PRECURSOR_ACCURACY_KEYWORD)) {
                        if (afterRecalibration) precursorMassToleranceAfterRecalibration   = massTolerance;
                        else                    precursorMassToleranceWithoutRecalibration = massTolerance;
                    }
                }
            }
        }
        
        {
            // The tolerance comes from the value measured without recalibration; if no such line
            // parsed, the precursor fields keep their defaults.
            MassTolerance precursorMassTolerance = precursorMassToleranceWithoutRecalibration;
            
            if (precursorMassTolerance != null) {
                
                if (precursorMassTolerance.ppm <= MAX_PPM_BEFORE_SWITCHING_TO_DA) {
                    // Example: 2.3 ppm × 5 = 11.5, rounded up to 20, stored as "20.0" with unit
                    // ppm; a 40 ppm accuracy instead uses its Da value × 5.
                    bratazaStates.precursor_mass_error = Double.toString(roundUpToGoodLookingNumber(precursorMassTolerance.ppm*MASS_TOLERANCE_FACTOR));
                    bratazaStates.precursor_unit       = brataza.States.UNIT_PPM;
                }
                else {
                    bratazaStates.precursor_mass_error = Double.toString(roundUpToGoodLookingNumber(precursorMassTolerance.da *MASS_TOLERANCE_FACTOR));
                    bratazaStates.precursor_unit       = brataza.States.UNIT_DALTON;                
                }
            }
        }

        // precursor_measurements (END)

        // fragment_measurements (START)

        {
            boolean afterRecalibration = false;
            // Same scan as the precursor section, matching the median fragment accuracy label
            // instead.
            for (String line : findSectionAndSplitIntoLines(content, FRAGMENT_MEASUREMENTS_SECTION_TAG)) {
                if (line.contains(AFTER_RECALIBRATION_KEYWORD)) { afterRecalibration = true; }
                MassTolerance massTolerance = parseMassTolerance(line);
                if (massTolerance != null) {
                    if (massTolerance.label.contains(MEDIAN_FRAGMENT_ACCURACY_KEYWORD)) {
                        if (afterRecalibration) fragmentMassToleranceAfterRecalibration   = massTolerance;
                        else                    fragmentMassToleranceWithoutRecalibration = massTolerance;
                    }
                }
            }
        }
        
        { 
            MassTolerance fragmentMassTolerance = fragmentMassToleranceWithoutRecalibration;
            if (fragmentMassTolerance != null) {
                if (fragmentMassTolerance.ppm <= MAX_PPM_BEFORE_SWITCHING_TO_DA) {
                    double fragment_mass_error = roundUpToGoodLookingNumber(fragmentMassTolerance.ppm*MASS_TOLERANCE_FACTOR);
                    // A ppm tolerance is raised to at least 10, e.g. 1.5 ppm × 5 = 7.5, rounded to
                    // 8, then stored as 10.0.
                    if (fragment_mass_error < 10) fragment_mass_error = 10;
                    bratazaStates.fragment_mass_error = Double.toString(fragment_mass_error);
                    bratazaStates.fragment_unit       = brataza.States.UNIT_PPM;
                }
                else {
                    double fragment_mass_error = roundUpToGoodLookingNumber(fragmentMassTolerance.da *MASS_TOLERANCE_FACTOR);
                    // A Dalton tolerance is capped at 0.7, e.g. 0.2 Da × 5 = 1.0 becomes 0.7.
                    if (fragment_mass_error > 0.7) fragment_mass_error = 0.7;
                    bratazaStates.fragment_mass_error = Double.toString(fragment_mass_error);
                    bratazaStates.fragment_unit       = brataza.States.UNIT_DALTON;                     
                }
            }
        }

        // fragment_measurements (END)

        // digestion (START)

        double nRaggedPercent    = 0;
        double cRaggedPercent    = 0;
        // Percentages stay 0 when their lines are absent or unparsable, which leads to a fully
        // specific digest.
        double nonSpecificPercent = 0;
        
        for (String line : findSectionAndSplitIntoLines(content, DIGESTION_SECTION_TAG)) {
            
            LabelAndValue labelAndValue = parseLabelAndValue(line);
            if (labelAndValue != null) {
                
                if (labelAndValue.label.contains(NONTRYPTIC_KEYWORD) ||
                    labelAndValue.label.contains(NONSPECIFIC_KEYWORD) ) {
                    
                    HitStats stats = parseHitStats(labelAndValue.value);
                    if (stats != null) nonSpecificPercent = stats.hitPercent;
                }
                else if (labelAndValue.label.contains(SEMITRYPTIC_KEYWORD) ||
                    labelAndValue.label.contains(SEMISPECIFIC_KEYWORD) ) {
                    
                    // The value holds comma-separated parts such as "20.1% (100/500) ragged-N,
                    // 3.2% (16/500) ragged-C"; each part is parsed alone and assigned by its
                    // ragged keyword.
                    String[] parts = labelAndValue.value.split(",");
                    for (String part : parts) {
                        
                        HitStats stats = parseHitStats(part);
                        if (stats != null) {
                            
                            if      (part.contains(NRAGGED_KEYWORD)) nRaggedPercent = stats.hitPercent;
                            else if (part.contains(CRAGGED_KEYWORD)) cRaggedPercent = stats.hitPercent;
                        }
                    }
                }
            }
        }
        { 
            boolean searchNRaggedPeptides = nRaggedPercent >= MIN_PERCENT_TO_SEARCH_NRAGGED_OR_CRAGGED;
            boolean searchCRaggedPeptides = cRaggedPercent >= MIN_PERCENT_TO_SEARCH_NRAGGED_OR_CRAGGED;
            // Continuing the example: N 20.1 ≥ 15 and C 3.2 < 15 select the N-ragged semispecific
            // type; both above the threshold select plain semispecific.
            if      ( searchNRaggedPeptides &&  searchCRaggedPeptides) bratazaStates.digest_type = brataza.States.DIGEST_TYPE_SEMISPECIFIC;
            else if ( searchNRaggedPeptides && !searchCRaggedPeptides) bratazaStates.digest_type = brataza.States.DIGEST_TYPE_SEMISPECIFIC_NRAGGED;
            else if (!searchNRaggedPeptides &&  searchCRaggedPeptides) bratazaStates.digest_type = brataza.States.DIGEST_TYPE_SEMISPECIFIC_CRAGGED;
            else                                                       bratazaStates.digest_type = brataza.States.DIGEST_TYPE_FULLYSPECIFIC;
        }

        // digestion (END)
        
        bratazaStates.common_max = "1";

        // If we have less than 5k proteins and it is a normal digestion, 
        // we might want the common_max set to 2
        
        if ( numProteinsInFasta < NUM_PROTEINS_TO_BE_CONSIDERED_LARGE_FASTA &&
                bratazaStates.digest_type.equals(brataza.States.DIGEST_TYPE_FULLYSPECIFIC) ) {

            // Only for small, fully specific searches: any "common2" in the modification text, or
            // at least four lines containing "common1", raises common_max to "2"; otherwise it
            // stays "1".
            if (bratazaStates.mod_text.contains("common2")) bratazaStates.common_max = "2";
            int numCommon1 = 0;
            for (String line : bratazaStates.mod_text.split("\n")) {
                if (line.contains("common1")) numCommon1++;
            }
            if (numCommon1 >= NUM_COMMON1_TO_SWITCH_TO_COMMON_MAX_2) bratazaStates.common_max = "2";
        }
        
        // Written last, so the file reflects every field set above.
        bratazaStates.save(byparmsFilePath, "");
    }
    
    /**
     * Lines are split on "\n" only; trailing empty lines are dropped by split, and an empty
     * section yields one empty line that none of the parsers match.
     */
    private static String[] findSectionAndSplitIntoLines(String text, String tag) {
        return Utils.findSection(text, tag).split("\n");
    }
    
    private static class LabelAndValue {
        public String label;
        public String value;
    }
    
    /**
     * The greedy first group ends at the last colon that is followed by whitespace, e.g. "Protein
     * database: a.fasta" gives label "Protein database" and value "a.fasta"; returns null when no
     * such colon exists.
     */
    private static LabelAndValue parseLabelAndValue(String text) {
        
        Pattern pattern = Pattern.compile(
            "(.*):" + "\\s+" +
            "(.*)"
        );
        Matcher m = pattern.matcher(text);
        if (m.find()) {
            LabelAndValue labelAndValue = new LabelAndValue();
            labelAndValue.label = m.group(1);
            labelAndValue.value = m.group(2);
            return labelAndValue;
        }
        return null;
    }
    
    /**
     * Holds one accuracy line reported in both units, with the label kept for keyword matching.
     */
    private static class MassTolerance {
        public String label;
        double da;
        double ppm;
    }
    
    /**
     * Returns a value only when the line has a label and its value contains both a "Da" and a
     * "ppm" number, e.g. "0.0012 Da (3.1 ppm)" gives da 0.0012 and ppm 3.1.
     */
    private static MassTolerance parseMassTolerance(String text) {
        LabelAndValue labelAndValue = parseLabelAndValue(text);
        if (labelAndValue != null) {
            Double da  = parseDa (labelAndValue.value);
            Double ppm = parsePpm(labelAndValue.value);
            if (da != null && ppm != null) {
                MassTolerance massTolerance = new MassTolerance();
                massTolerance.label = labelAndValue.label;
                massTolerance.da    = da;
                massTolerance.ppm   = ppm;
                return massTolerance;
            }
        }
        return null;
    }
    
    /**
     * Takes the first number followed, after optional spaces, by "Da"; null when none occurs.
     */
    private static Double parseDa(String text) {
        
        Pattern pattern = Pattern.compile(
            "(" + REGEX_STRING_FOR_FLOAT + ")" + "\\s*" +
            "Da"
        );
        
        Matcher m = pattern.matcher(text);
        if (m.find()) {
            return Double.parseDouble(m.group(1));
        }
        return null;
    }

    /**
     * Takes the first number followed, after optional spaces, by "ppm"; null when none occurs.
     */
    private static Double parsePpm(String text) {
        
        Pattern pattern = Pattern.compile(
            "(" + REGEX_STRING_FOR_FLOAT + ")" + "\\s*" +
            "ppm"
        );
        
        Matcher m = pattern.matcher(text);
        if (m.find()) {
            return Double.parseDouble(m.group(1));
        }
        return null;
    }

    /**
     * Percentage with the hit and candidate counts shown in parentheses; only hitPercent is read
     * by writeByparms.
     */
    private static class HitStats {
        public double hitPercent;
        public int    hitCount;
        public int    candidateCount;
    }
    
    private static HitStats parseHitStats(String text) {
        // Examples:
        // 67.3% (1844/2738)
        // 65.43% (1657544/2533744)
        
        Pattern pattern = Pattern.compile(
            "(" + REGEX_STRING_FOR_FLOAT + ")" + "%" + "\\s*" +
            "\\(" +
            "(" + REGEX_STRING_FOR_INT + ")" + "/" +
            "(" + REGEX_STRING_FOR_INT + ")" +
            "\\)"
        );
        
        // For "67.3% (1844/2738)" the groups give 67.3, 1844 and 2738; counts too large for an int
        // make parseInt throw.
        Matcher m = pattern.matcher(text);
        if (m.find()) {
            HitStats hitStats = new HitStats();
            hitStats.hitPercent    = Double.parseDouble(m.group(1));
            hitStats.hitCount      =   Integer.parseInt(m.group(2));
            hitStats.candidateCount =   Integer.parseInt(m.group(3));
            return hitStats;
        }
        return null;
    }
    
    /**
     * Example 17.5: exponent floor(log10) = 1, power 10, mantissa 1.75, first integer not below it
     * is 2, result 20. Input 0 returns 0 because the mantissa is NaN and no comparison holds; a
     * negative input returns NaN.
     */
    private static double roundUpToGoodLookingNumber(double d) {
    
        // Rounds up to a single significant digit, e.g. 0.012 -> 0.02

        double scientificNotationExponent        = Math.floor(Math.log10(d));
        double scientificNotation10PowerExponent = Math.pow(10, scientificNotationExponent);
        double scientificNotationMantissa        = d / scientificNotation10PowerExponent;
        
        for (int i = 1; i < 10; i++) {
            // A mantissa that is already a whole number, like 2.0 for 20, is kept as is because
            // the test is inclusive.
            if (scientificNotationMantissa <= i) return i * scientificNotation10PowerExponent;
        }
        return 10*scientificNotation10PowerExponent;
    }
}
