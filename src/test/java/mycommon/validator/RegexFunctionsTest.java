/*
 * Checks RegexFunctions.validateState, which puts warnings in messages[0], errors in messages[1]
 * and a modification file it found in referenced[0] for a States object. Each test starts from
 * validStates, which sets only the two file names, and changes one parameter at a time so each
 * rule's exact message can be asserted. The statePatcher tests show that validation queues
 * additions to mod_text that apply() appends later, and that a patch is refused once its key is
 * already present.
 */
package mycommon.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import brataza.States;

public class RegexFunctionsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared output arrays; one test validates several states in a row and expects each message
     * alone, so each call replaces their contents rather than adding to them.
     */
    private String[] messages = {"", ""};
    private String[] referenced = {""};

    private States validStates() {
        States states = new States();
        states.msfiles = "/data/sample.mgf";
        states.dbfiles = "/data/proteins.fasta";
        return states;
    }

    private void validate(States states) {
        RegexFunctions.validateState(states, messages, referenced);
    }

    /**
     * Asserts no warning and exactly the given error text; each error ends with a newline.
     */
    private void assertOnlyError(States states, String error) {
        validate(states);
        assertEquals("", messages[0]);
        assertEquals(error, messages[1]);
    }

    @Test
    public void validParametersGiveNoMessage() {
        States states = validStates();
        // The C-terminal;N-terminal type needs a letter on each side of ';', as in "K;P". Missed
        // cleavages of -1, charges with signs and spaces, and a padded negative score all pass,
        // wildcard residues are not checked while wildcard search is off, and blank lines and
        // lines starting with % in mod_text are skipped.
        states.digest_cutter_type = States.DIGEST_CUTTER_TYPE_CN_TERMINAL;
        states.digest_letters = "K;P";
        states.maximum_missed_cleavages = "-1";
        states.apply_charges_text = "2, +3,-1";
        states.combyne_min_score = " -1.5 ";
        states.wildcard_residues = "not checked when off";
        states.mod_text = "\n% a comment\nsome_option = 3\nOxidation / +15.994915 @ M | common2";
        assertOnlyError(states, "");
    }

    @Test
    public void eachParameterRuleReportsItsError() {
        States states = validStates();
        // A digit makes the letters invalid, while "(K)(P)" is accepted as a regular expression.
        states.digest_letters = "K1";
        assertOnlyError(states, "Cleavage site(s) input K1 must be letters only or a valid regular expression.\n");

        states.digest_letters = "(K)(P)";
        assertOnlyError(states, "");

        // Two letters with no ';' fail the C-terminal;N-terminal rule.
        states.digest_letters = "KR";
        states.digest_cutter_type = States.DIGEST_CUTTER_TYPE_CN_TERMINAL;
        assertOnlyError(states, "Cleavage site(s) input KR must have two residues separated by a ';' in order to use the 'C-terminal;N-terminal' option.\n");

        states = validStates();
        // 31 is one past the top of the allowed range -1 to 30.
        states.maximum_missed_cleavages = "31";
        assertOnlyError(states, "Missed cleavages input 31 must be an integer between -1 and 30.\n");

        states = validStates();
        // With wildcard search on, residues are checked; only the start of this long message is
        // asserted.
        states.wildcard_search = States.WILDCARD_SEARCH_UNMODIFIED;
        states.wildcard_residues = "Kx";
        validate(states);
        assertTrue(messages[1].startsWith("Restrict to residues input \"Kx\" for wildcard modification must be:"));

        states = validStates();
        // Charges must be separated by commas, so ';' is rejected.
        states.apply_charges_text = "2;3";
        assertOnlyError(states, "Charge states input 2;3 must be a series of integers each separated by a comma.\n");

        states = validStates();
        states.combyne_min_score = "high";
        assertOnlyError(states, "Manual score cut input high must be a number.\n");

        states = validStates();
        // Raising only the minimum to 100 makes it equal the maximum, also 100 as the message
        // shows, and equal bounds fail because the maximum must be strictly greater.
        states.wildcard_min_mass = "100";
        assertOnlyError(states, "Min wildcard search mass = 100, max wildcard search mass = 100. Maximum wildcard search mass must be greater than minimum wildcard search mass.\n");

        states = validStates();
        // Both file errors come from one call in this order: a blank spectra name, then a database
        // name containing '%'.
        states.msfiles = " ";
        states.dbfiles = "/data/pro%teins.fasta";
        assertOnlyError(states, "Mass spectra filename is empty.\nProtein database filename /data/pro%teins.fasta contains unallowed characters.\n");

        states = validStates();
        // The row {500, 400, -1, -1} has m/z begin above m/z end and no time bounds, so neither
        // pair is valid.
        states.inclusionFilterData.setItems(new double[][] {{500, 400, -1, -1}});
        assertOnlyError(states, "Inclusion list filter must define both 'm/z begin' <= 'm/z end' OR/AND both 'Elution time begin' <= 'Elution time end'.\n");
    }

    @Test
    public void modificationLinesAreCheckedAndTheirFilesListed() throws Exception {
        // The existing glycans file is the one reported in referenced[0], while the missing file
        // named in glycan_text gives a not-found error. The bracketed old-style rule is only a
        // warning, but the rule lacking '@' is an error.
        File glycans = tmp.newFile("glycans.txt");
        States states = validStates();
        states.mod_text = "Carbamidomethyl [+57.021464] C, fixed\nOxidation / +15.994915 M | common2\n"
                + "[file://" + glycans.getPath() + "] @ NGlycan | common1";
        states.glycan_text = "[file://" + tmp.getRoot().getPath() + "/missing.txt] @ NGlycan | common1";

        validate(states);

        assertEquals("Modification rule: Carbamidomethyl [+57.021464] C, fixed is in an obsolete format. Please consider using the new modification syntax.",
                messages[0]);
        assertEquals("Modification rule: Oxidation / +15.994915 M | common2 is incorrectly formatted.\n"
                + "The given file: " + tmp.getRoot().getPath() + "/missing.txt was not found\n", messages[1]);
        assertEquals(glycans.getPath(), referenced[0]);
    }

    /**
     * Makes a new folder ending in ".d" on each call, named by how many entries the temp root
     * already holds, puts one empty data file inside and uses the folder as the spectra path; the
     * file's extension decides which checks run.
     */
    private States brukerStates(String dataFile, String modText) throws Exception {
        File folder = tmp.newFolder("run" + tmp.getRoot().list().length + ".d");
        new File(folder, dataFile).createNewFile();
        States states = validStates();
        states.msfiles = folder.getPath();
        states.mod_text = modText;
        return states;
    }

    @Test
    public void timsTofAndBrukerChecksAskForTheirPatches() throws Exception {
        // A .tdf folder with empty mod_text validates with no error but queues patches, so apply()
        // appends po_NumberMonosReturn=2 and set_one_ID_per_scan=1.
        States tims = brukerStates("analysis.tdf", "");
        assertOnlyError(tims, "");
        tims.statePatcher().apply();
        assertTrue(tims.mod_text, tims.mod_text.contains("po_NumberMonosReturn=2\n"));
        assertTrue(tims.mod_text.contains("set_one_ID_per_scan=1\n"));

        // When po_HybridPrecursor is already set, validation warns that it is no longer needed and
        // only the per-scan line is appended.
        tims = brukerStates("analysis.tdf", "po_HybridPrecursor = 1");
        validate(tims);
        assertEquals("Hybrid precursor is now the default for timsTOF data, so text commands are no longer needed.", messages[0]);
        tims.statePatcher().apply();
        assertEquals("po_HybridPrecursor = 1\nset_one_ID_per_scan=1\n", tims.mod_text);

        // Turning set_one_ID_per_scan off is an error, and so is the monos setting on a .baf
        // folder.
        assertOnlyError(brukerStates("analysis.tdf", "set_one_ID_per_scan = 0"), "This search may give more than one match per spectrum.\n");
        assertOnlyError(brukerStates("analysis.baf", "po_NumberMonosReturn = 2"), "Hybrid precursor is currently enabled only for timsTOF data.\n");

        // A .baf folder with provided precursor assignments gives only a warning.
        States baf = brukerStates("analysis.baf", "");
        baf.precursor_assignments = States.PRECURSOR_ASSIGNMENTS_PROVIDED;
        validate(baf);
        assertEquals("We recommend 'compute from MS1' for 'precursor and charge assigments' for Bruker files with calibration\n", messages[0]);
    }

    @Test
    public void statePatcherRefusesAKeyThatIsAlreadyThere() {
        States states = validStates();
        states.mod_text = "set_one_ID_per_scan=0";
        states.statePatcher().addDesiredPatch("set_one_ID_per_scan", "1");
        try {
            states.statePatcher().addDesiredPatch("set_one_ID_per_scan", "2");
            fail("a second patch of the same key");
        } catch (IllegalArgumentException expected) {
        }
        try {
            states.statePatcher().apply();
            fail("a patch of a key that is already there");
        } catch (IllegalStateException expected) {
        }

        // named only in a comment or a value, the key is not there yet
        states.mod_text = "% set_one_ID_per_scan is left to the engine\nnote=set_one_ID_per_scan";
        states.statePatcher().addDesiredPatch("set_one_ID_per_scan", "1");
        states.statePatcher().apply();
        // The patch is added after the existing text, on a new line ending in a newline.
        assertTrue(states.mod_text, states.mod_text.endsWith("\nset_one_ID_per_scan=1\n"));
    }

    @Test
    public void badCalibrationValueIsAnError() {
        // A calibration value that cannot be parsed is reported as an error without a trailing
        // newline.
        States states = validStates();
        states.mod_text = "% Custom modification text below\ncalibration=yes";
        assertOnlyError(states, "Failed to parse the value for calibration");
    }
}
