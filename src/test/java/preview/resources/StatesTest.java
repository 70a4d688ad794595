/*
 * Tests how States loads and saves .prv parameter files and builds the preview and conversion
 * command lines. licenceCheck runs once and builds the shared activation that
 * getPreviewCommandline needs. prv writes a base parameter file, with extra lines appended, into
 * each test's temporary folder, and arguments turns the loaded States into a list of preview
 * arguments. The tests compare exact argument lists, so argument order matters.
 */
package preview.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mycommon.TestSpectra;

public class StatesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static ActivationFlexera activation;

    @BeforeClass
    public static void licenceCheck() {
        TestSpectra.useStandInEngines();
        activation = new ActivationFlexera("com/pmi/preview_test", true, true, "", "PreviewTest", false, false);
    }

    /**
     * The extra lines come after the base keys, and the tests expect them to win: CysMod replaces
     * (unknown), for example.
     */
    private States prv(String extra) throws Exception {
        File file = TestSpectra.write(tmp.getRoot(), "params.prv", "SpectraFiles=/data/run1.mgf\nDatabaseFiles=/data/db.fasta\n"
                + "ArgMod=\nCysMod=(unknown)\nLysMod=\nCTermMod=\nNTermMod=\nAllCharges=0\nWildcard=0\nDigestLetters=KR\n"
                + "DigestType=2\ndigest_side=0\nFirstK=\nFragType=0\nRecalibrateType=3\nDebugMode=0\nDebugText=\n"
                + "phospho_search=0\nOutputFolder=\n" + extra);
        States states = new States();
        states.load(file.getPath());
        return states;
    }

    private List<String> arguments(States states) {
        // The result is discarded; the call runs first for its effect on the States, such as
        // setting msfilesConverted, whose path then appears among the preview arguments.
        states.getPmiMsconvertCommandLine(tmp.getRoot().getPath(), false);
        return Arrays.asList(states.getPreviewCommandline(activation, "PreviewTest").getArguments());
    }

    @Test
    public void prvRoundTrip() throws Exception {
        States states = prv("CysMod=Carbamidomethyl (+57.021464)\nDebugText=a=1\\nb=2\n");
        // The copy folder does not exist yet, so saving must create it.
        String file = new File(tmp.getRoot(), "copy/saved.prv").getPath();
        states.save(file);
        States loaded = new States();
        loaded.load(file);
        assertEquals(states.toString(), loaded.toString());
        assertEquals("Carbamidomethyl (+57.021464)", loaded.cm);
        // DebugText holds a literal backslash-n, which separates its key=value entries.
        assertEquals("2", loaded.getDebugText("b"));
        assertTrue(states.saveToString().contains("PMI-Preview parameters v" + Preview.VERSION));
    }

    @Test
    public void previewCommandLineBranches() throws Exception {
        // With no modifications set, no -C or -K appears, and -c stays 0 even though
        // RecalibrateType is 3.
        assertEquals(Arrays.asList("-D", "KR", "-t", "2", "-k", "0", "-F", "0", "-c", "0", "/data/run1.mgf", "/data/db.fasta"),
                arguments(prv("")));

        List<String> args = arguments(prv("CysMod=Carbamidomethyl (+57.021464)\nLysMod=8.014\nAllCharges=1\nFragType=1\n"
                + "Wildcard=1\nDebugMode=1\nDebugText=-x 5\\nms_convert=1\nphospho_search=1\n"));
        // Here -c is 3, and DebugText also carries ms_convert=1; its -x 5 entry becomes two
        // arguments, and the cysteine mass is the number inside the parentheses.
        assertEquals(Arrays.asList("-C", "57.021464", "-K", "8.014", "-D", "KR", "-t", "2", "-k", "0", "-pspec_C", "234", "-W", "1",
                "-F", "1", "-c", "3", "-x", "5", "-p", "1", "/data/run1.mgf", "/data/db.fasta"), args);

        // containsAll checks only that both strings occur, not that they are adjacent.
        assertTrue(arguments(prv("AllCharges=1\n")).containsAll(Arrays.asList("-pspec_C", "123")));
    }

    @Test
    public void conversionCommandLine() throws Exception {
        States mgf = prv("");
        // MGF input needs no conversion, so null is returned and msfilesConverted keeps the
        // original path.
        assertNull(mgf.getPmiMsconvertCommandLine(tmp.getRoot().getPath(), true));
        assertEquals("/data/run1.mgf", mgf.msfilesConverted);
        States dta = prv("SpectraFiles=/data/run.DTA\n");
        assertNull(dta.getPmiMsconvertCommandLine(tmp.getRoot().getPath(), true));

        States raw = prv("SpectraFiles=/data/run.raw\nFragType=1\n");
        List<String> args = Arrays.asList(raw.getPmiMsconvertCommandLine("/work/objs", true).getArguments());
        assertEquals(Arrays.asList("/data/run.raw", "--output", "run.byspec2", "--centroid", "--msLevel", "2-", "--add-lockmass-scans",
                "--convert-for-preview", "etd-ecd"), args);
        // The converted path joins the folder argument and the output name.
        assertEquals("/work/objs" + File.separator + "run.byspec2", raw.msfilesConverted);
        raw.frag_type = "0";
        assertEquals("hcd-cid", raw.getPmiMsconvertCommandLine("/work/objs", true).getArguments()[8]);
        // The ninth argument depends on both frag_type and the boolean; false gives none.
        assertEquals("none", raw.getPmiMsconvertCommandLine("/work/objs", false).getArguments()[8]);
        assertEquals("run.recal.byspec2", raw.getRecalFileName());
    }
}
