package preview.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mycommon.TestSpectra;
import mycommon.Utils;

public class PreviewRunTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void useStandInEngines() {
        TestSpectra.useStandInEngines();
    }

    private static ActivationFlexera licenceCheck() {
        // The licence server in stubs refuses this check, yet the runs below still finish.
        return new ActivationFlexera("com/pmi/preview_test", true, true, "", "PreviewTest", false, false);
    }

    // A .prv file as the Preview window saves it, loaded as the start loads it.
    private States loadParameters(File spectra) throws Exception {
        // Every key given, unlike the files-only .prv below, which takes the rest from
        // default.prv.
        File prv = TestSpectra.write(tmp.getRoot(), "run.prv", "SpectraFiles=" + spectra.getPath() + "\n"
                + "DatabaseFiles=" + TestSpectra.fasta(tmp.getRoot()).getPath() + "\n"
                + "ArgMod=\nCysMod=(unknown)\nLysMod=\nCTermMod=\nNTermMod=\nAllCharges=0\nWildcard=0\n"
                + "DigestLetters=KR\nDigestType=2\ndigest_side=0\nFirstK=\nFragType=0\nRecalibrateType=0\n"
                + "DebugMode=0\nDebugText=\nphospho_search=0\nOutputFolder=" + tmp.getRoot().getPath() + "\n");
        States states = new States();
        states.load(prv.getPath());
        return states;
    }

    private static String read(File folder, String name) throws Exception {
        return Utils.fileToString(new File(folder, name).getPath());
    }

    @Test
    public void previewRunWritesBothReportsAndTheSuggestedSearchParameters() throws Exception {
        States states = loadParameters(TestSpectra.mgf(tmp.getRoot(), "sample.mgf"));

        File results = Preview.run(states, licenceCheck());

        String index = read(results, "index.html");
        String detailed = read(results, "detailed.html");
        // No [name] placeholder may be left unfilled in either report.
        assertFalse(index.matches("(?s).*\\[[A-Za-z_]+\\].*"));
        assertFalse(detailed.matches("(?s).*\\[[A-Za-z_]+\\].*"));
        assertTrue(index.contains("Median precursor accuracy: "));
        // All six peptides of TestSpectra are fully tryptic, three from each protein.
        assertTrue(index.contains("Specific peptides: 100.0% (6/6)"));
        assertTrue(index.contains("<tr><td>ALBU</td><td>3</td></tr>"));
        assertTrue(index.contains("Oxidation / +15.994915 @ M | common2"));
        assertTrue(detailed.contains("Read 2 proteins"));
        assertTrue(detailed.contains("Read 6 spectra from sample.mgf"));
        assertTrue(detailed.contains("<tr><td>TRFE</td><td>3</td></tr>"));

        brataza.States suggested = new brataza.States();
        // Named after the spectra file, inside the results folder.
        suggested.load(new File(results, "sample.byparms").getPath());
        assertEquals("KR", suggested.digest_letters);
        // These match DigestType=2 and digest_side=0 given in the .prv.
        assertEquals("0", suggested.digest_cutter_type);
        assertEquals("2", suggested.digest_type);
        assertEquals("20.0", suggested.precursor_mass_error); // 3 ppm measured, times 5, rounded up
        assertEquals("0", suggested.precursor_unit);
        assertEquals("30.0", suggested.fragment_mass_error); // 5 ppm measured, times 5, rounded up
        assertEquals("0", suggested.fragment_unit);
        // The one common2 variable mod on two proteins gives 2.
        assertEquals("2", suggested.common_max);
        assertEquals(states.dbfiles, suggested.dbfiles);
    }

    @Test
    public void otherSpectraFilesAreConvertedAndTheConvertedFileIsSearched() throws Exception {
        File mgf = TestSpectra.mgf(tmp.getRoot(), "sample.mgf");
        File mzml = new File(tmp.getRoot(), "sample.mzML");
        // Only the name changes, so the content is still MGF; conversion goes by the extension.
        assertTrue(mgf.renameTo(mzml));
        States states = loadParameters(mzml);

        File results = Preview.run(states, licenceCheck());

        // The converted file lands in objs under the results and is the one searched.
        assertEquals(new File(results, "objs/sample.byspec2").getPath(), states.msfilesConverted);
        assertTrue(new File(states.msfilesConverted).exists());
        assertTrue(read(results, "detailed.html").contains("Read 6 spectra from sample.byspec2"));
    }

    @Test
    public void prvNamingOnlyTheFilesTakesTheRestFromDefaultPrv() throws Exception {
        File prv = TestSpectra.write(tmp.getRoot(), "files.prv", "SpectraFiles=" + TestSpectra.mgf(tmp.getRoot(), "sample.mgf").getPath()
                + "\nDatabaseFiles=" + TestSpectra.fasta(tmp.getRoot()).getPath() + "\nOutputFolder=" + tmp.getRoot().getPath() + "\n");
        MyUtils.setJarPath(new File("target").getAbsolutePath()); // where the build puts default.prv, as the start finds it
        States states = new States();
        // States is made while the jar path is target; this sets it back to stubs before load and
        // the run.
        TestSpectra.useStandInEngines();
        states.load(prv.getPath());

        File results = Preview.run(states, licenceCheck());

        assertTrue(read(results, "index.html").contains("Specific peptides: 100.0% (6/6)"));
        assertTrue(read(results, "detailed.html").contains("Read 6 spectra from sample.mgf"));
        assertTrue(new File(results, "sample.byparms").exists());
    }

    @Test
    public void emptySpectraFieldIsRefusedBeforeAnyFolderOrEngine() throws Exception {
        States states = loadParameters(TestSpectra.mgf(tmp.getRoot(), "sample.mgf"));
        // Must be refused before anything is made: no folder may appear in the root.
        states.msfiles = "";
        try {
            Preview.run(states, licenceCheck());
            fail("no spectra file");
        } catch (IOException e) {
            assertEquals("Missing spectra file.", e.getMessage());
        }
        assertEquals(0, tmp.getRoot().listFiles(File::isDirectory).length);
    }

    @Test
    public void failingEngineEndsTheRunWithItsMessage() throws Exception {
        States states = loadParameters(TestSpectra.mgf(tmp.getRoot(), "sample.mgf"));
        // The engine's own error line becomes the exception message.
        states.dbfiles = new File(tmp.getRoot(), "missing.fasta").getPath();
        try {
            Preview.run(states, licenceCheck());
            fail("the engine failed");
        } catch (IOException e) {
            assertEquals("Error: cannot open input file " + states.dbfiles, e.getMessage());
        }
    }

    @Test
    public void standInLicenceServerRefuses() {
        ActivationFlexera activation = licenceCheck();

        assertFalse(activation.isValid());
        // Only the start of the message is checked.
        assertTrue(activation.getFlexeraLastErrorMessage().startsWith("Detailed error: No license is available"));
    }
}
