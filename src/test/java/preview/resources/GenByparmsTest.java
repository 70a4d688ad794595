/*
 * Feeds GenByparms.writeByparms a summary built from tagged sections together with fine-control
 * files of fixed and variable modifications, then loads the written byparms file into States to
 * check the settings it chose. Tests cover tolerances derived from the measured accuracies, the
 * digestion side and specificity, the fragmentation type, the common_max rule and the
 * recalibration coefficients kept for the spectra file. fixedMods and variableMods are fields so a
 * test can change them before its next write.
 */
package preview.resources;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mycommon.TestSpectra;

public class GenByparmsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String fixedMods = "";
    private String variableMods = "";

    /**
     * Wraps each part between its opening and closing tag lines, the layout writeByparms reads.
     */
    private static String summary(String computation, String precursor, String fragment, String digestion) {
        return "<computation>\n" + computation + "</computation>\n"
                + "<precursor_measurements>\n" + precursor + "</precursor_measurements>\n"
                + "<fragment_measurements>\n" + fragment + "</fragment_measurements>\n"
                + "<digestion>\n" + digestion + "</digestion>\n";
    }

    private static final String COMPUTATION = "Digestion after KR\nCID fragmentation\nProtein database: /data/db.fasta\nRead 20 proteins\n";
    /**
     * The first accuracy line comes before recalibration and the second after; the tolerances
     * asserted below follow the first.
     */
    private static final String PRECURSOR = "Median precursor accuracy: 0.0030 Da (3.0 ppm)\nAfter recalibration\n"
            + "Median precursor accuracy: 0.0001 Da (0.1 ppm)\n";
    private static final String FRAGMENT = "Median fragment accuracy: 0.0050 Da (5.0 ppm)\n";

    private brataza.States write(String content) throws Exception {
        File objs = tmp.newFolder();
        // Both fine-control files are written into a new folder on each call, so every write sees
        // the current field values.
        TestSpectra.write(objs, "FixedModsFineControl.txt", fixedMods);
        TestSpectra.write(objs, "VariableModsFineControl.txt", variableMods);
        // The "out" folder is never made here, so writeByparms has to create it.
        File byparms = new File(tmp.getRoot(), "out/suggested.byparms");
        GenByparms.writeByparms(content, byparms.getPath(), "/data/run.mgf", tmp.getRoot().getPath(), objs.getPath());
        brataza.States states = new brataza.States();
        states.load(byparms.getPath());
        return states;
    }

    @Test
    public void tolerancesFromTheMeasurementsBeforeRecalibration() throws Exception {
        // A 3.0 ppm precursor accuracy gives a 20.0 ppm tolerance and a 5.0 ppm fragment accuracy
        // gives 30.0 ppm; "Digestion after KR" with CID gives machine type frag:qtof_hcd.
        brataza.States states = write(summary(COMPUTATION, PRECURSOR, FRAGMENT, ""));
        assertEquals("20.0", states.precursor_mass_error);
        assertEquals(brataza.States.UNIT_PPM, states.precursor_unit);
        assertEquals("30.0", states.fragment_mass_error);
        assertEquals(brataza.States.UNIT_PPM, states.fragment_unit);
        assertEquals("/data/db.fasta", states.dbfiles);
        assertEquals("/data/run.mgf", states.msfiles);
        assertEquals("frag:qtof_hcd", states.machineType.id());

        // At 40 ppm the precursor tolerance switches to Da, 0.2, while a 1 ppm fragment accuracy
        // is raised to the 10.0 ppm floor.
        states = write(summary(COMPUTATION, "Median precursor accuracy: 0.04 Da (40 ppm)\n",
                "Median fragment accuracy: 0.0004 Da (1 ppm)\n", ""));
        assertEquals("0.2", states.precursor_mass_error);
        assertEquals(brataza.States.UNIT_DALTON, states.precursor_unit);
        assertEquals("10.0", states.fragment_mass_error); // the floor

        // A 0.5 Da fragment accuracy is capped at 0.7 Da.
        states = write(summary(COMPUTATION, PRECURSOR, "Median fragment accuracy: 0.5 Da (100 ppm)\n", ""));
        assertEquals("0.7", states.fragment_mass_error); // the ceiling
        assertEquals(brataza.States.UNIT_DALTON, states.fragment_unit);
    }

    @Test
    public void digestionSideLettersAndFragmentation() throws Exception {
        // "before" selects N-terminal cutting, and ETD selects frag:etd.
        brataza.States states = write(summary("Digestion before DE\nETD fragmentation\n", PRECURSOR, FRAGMENT, ""));
        assertEquals("DE", states.digest_letters);
        assertEquals(brataza.States.DIGEST_CUTTER_TYPE_N_TERMINAL, states.digest_cutter_type);
        assertEquals("frag:etd", states.machineType.id());
    }

    private String digestType(String digestion) throws Exception {
        return write(summary(COMPUTATION, PRECURSOR, FRAGMENT, digestion)).digest_type;
    }

    @Test
    public void raggedAndSemiDigestion() throws Exception {
        // 20% ragged-N against 5% ragged-C gives N-ragged; 14.9% against 15.0% gives C-ragged, so
        // a tenth of a percent decides; 15% and 50% with a nontryptic line gives semispecific; a
        // nontryptic line alone at 40% gives fully specific.
        assertEquals(brataza.States.DIGEST_TYPE_SEMISPECIFIC_NRAGGED,
                digestType("Semitryptic peptides: 20.0% (2/10) ragged-N, 5.0% (1/20) ragged-C\n"));
        assertEquals(brataza.States.DIGEST_TYPE_SEMISPECIFIC_CRAGGED,
                digestType("Semispecific peptides: 14.9% (149/1000) ragged-N, 15.0% (3/20) ragged-C\n"));
        assertEquals(brataza.States.DIGEST_TYPE_SEMISPECIFIC,
                digestType("Semitryptic peptides: 15% (3/20) ragged-N, 50% (10/20) ragged-C\nNontryptic peptides: 1% (1/100)\n"));
        assertEquals(brataza.States.DIGEST_TYPE_FULLYSPECIFIC, digestType("Nontryptic peptides: 40% (4/10)\n"));
    }

    @Test
    public void commonMaxRule() throws Exception {
        // One common2 variable mod with 20 proteins gives common_max 2; reading 6000 proteins, or
        // any ragged semitryptic share, lowers it to 1.
        variableMods = "Oxidation / +15.994915 @ M | common2\n";
        assertEquals("2", write(summary(COMPUTATION, PRECURSOR, FRAGMENT, "")).common_max);
        assertEquals("1", write(summary(COMPUTATION.replace("Read 20", "Read 6000"), PRECURSOR, FRAGMENT, "")).common_max);
        assertEquals("1", write(summary(COMPUTATION, PRECURSOR, FRAGMENT, "Semitryptic peptides: 50% (1/2) ragged-N\n")).common_max);

        // Three common1 variable mods give 1, and adding one common1 fixed mod gives 2; mod_text
        // lists the fixed lines first, then the variable ones, then a custom-text marker line.
        variableMods = "a | common1\nb | common1\nc | common1\n";
        assertEquals("1", write(summary(COMPUTATION, PRECURSOR, FRAGMENT, "")).common_max);
        fixedMods = "d | common1\n";
        brataza.States states = write(summary(COMPUTATION, PRECURSOR, FRAGMENT, ""));
        assertEquals("2", states.common_max);
        assertEquals("d | common1\na | common1\nb | common1\nc | common1\n% Custom modification text below", states.mod_text);
    }

    @Test
    public void recalibrationCoefficientsAreKeptForTheSpectraFile() throws Exception {
        // Coefficients in the summary are wrapped with the spectra file path into recal_coeffs and
        // recal_option becomes "0"; without them recal_coeffs stays empty.
        String coeffs = "<precursor_coeff_m00>1.5</precursor_coeff_m00>";
        brataza.States states = write(summary(COMPUTATION, PRECURSOR, FRAGMENT, "")
                + "<MSMS_data_file_coeffs>" + coeffs + "</MSMS_data_file_coeffs>");
        assertEquals("<MSMS_data_file_and_coeffs><MSMS_data_file>/data/run.mgf</MSMS_data_file><MSMS_data_file_coeffs>" + coeffs
                + "</MSMS_data_file_coeffs></MSMS_data_file_and_coeffs>", states.recal_coeffs);
        assertEquals("0", states.recal_option);
        assertEquals("", write(summary(COMPUTATION, PRECURSOR, FRAGMENT, "")).recal_coeffs);
    }
}
