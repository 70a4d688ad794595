/*
 * Runs complete batch searches and checks what they leave in the work folder. Each test builds a
 * batch-mode Brataza that writes under a temporary folder with a small chunk size and waits on
 * runSearch. The tests cover MGF and DTA chunking, the merged and combined results, the trace
 * journal and its masked licence key, and the two ways a run can fail: an engine error and invalid
 * parameters. The engines are set up once for the class through TestSpectra.
 */
package brataza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mycommon.TestSpectra;
import mycommon.Utils;

public class BratazaSearchTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void useStandInEngines() {
        TestSpectra.useStandInEngines();
    }

    /**
     * A chunk size of 2, no decoys, and exitAfterRun so that messages go to stderr instead of
     * dialogs.
     */
    private Brataza batchRun(File spectra, String fasta) throws Exception {
        States states = new States();
        states.msfiles = spectra.getPath();
        states.dbfiles = fasta;
        states.outputfolder_text = tmp.getRoot().getPath();
        states.max_chunk_size = "2";
        states.add_decoys = "0";
        Brataza brataza = new Brataza(states);
        brataza.exitAfterRun = true;
        return brataza;
    }

    @Test
    public void searchRunsEveryChunkMergesResultsAndCombines() throws Exception {
        File spectra = TestSpectra.mgf(tmp.getRoot(), "sample.mgf");
        Brataza brataza = batchRun(spectra, TestSpectra.fasta(tmp.getRoot()).getPath());

        assertTrue(brataza.runSearch());

        File work = brataza.workfolder_objs;
        assertEquals(3, brataza.num_chunks);
        // One core per chunk, up to the number of processors available.
        assertEquals(Math.min(3, Runtime.getRuntime().availableProcessors()), brataza.cores_used);
        for (int ii = 0; ii < 3; ii++) {
            assertTrue(new File(work, "chunk_" + ii + "/Results.tops.csv").exists());
        }
        List<String> rows = Files.readAllLines(new File(work, "Results.tops.csv").toPath());
        assertEquals(1 + TestSpectra.PEPTIDES.length, rows.size());
        assertTrue(rows.get(0).startsWith("Title,"));
        for (int ii = 0; ii < TestSpectra.PEPTIDES.length; ii++) {
            // The merged rows keep spectrum order, so row ii+1 belongs to spectrum ii.
            assertTrue(rows.get(ii + 1), rows.get(ii + 1).startsWith("spectrum " + ii + "," + TestSpectra.PEPTIDES[ii] + ","));
        }
        String results = Utils.fileToString(new File(work, "Results").getPath());
        assertTrue(results.contains("---- Spectra: " + spectra.getPath() + "\n"));
        for (int ii = 0; ii < TestSpectra.PEPTIDES.length; ii++) {
            // each spectrum once, its title over its own line
            assertEquals(2, results.split("\nspectrum " + ii + "\n" + TestSpectra.PEPTIDES[ii] + "\t", -1).length);
        }
        assertEquals(rows.subList(1, rows.size()),
                Files.readAllLines(new File(work, "output.csv").toPath()).subList(1, rows.size()));
        assertEquals("Search completed.", brataza.progress_label.getText());

        String journal = Utils.fileToString(new File(work, "trace.json").getPath());
        JSONArray events = (JSONArray) ((JSONObject) JSONValue.parse(journal)).get("traceEvents");
        int begins = 0;
        int ends = 0;
        for (Object event : events) {
            begins += "B".equals(((JSONObject) event).get("ph")) ? 1 : 0;
            ends += "E".equals(((JSONObject) event).get("ph")) ? 1 : 0;
        }
        assertEquals(4, begins); // three chunks and combyne
        assertEquals(4, ends);
        // The pattern matches only where the licence option is followed by something other than
        // '*', that is, an unmasked key.
        assertFalse(journal.matches("(?s).*--byosphere-license-key=[^*].*"));
    }

    @Test
    public void dtaChunksHoldAtMostMaxChunkSizeSpectraAndNoneIsEmpty() throws Exception {
        File trailing_blank = TestSpectra.dta(tmp.getRoot(), "trailing.dta");
        // The same spectra without trailing whitespace, so both endings of a DTA file are cut the
        // same way.
        File no_trailing_blank = TestSpectra.write(tmp.getRoot(), "plain.dta", Utils.fileToString(trailing_blank.getPath()).trim());
        for (File spectra : new File[] {trailing_blank, no_trailing_blank}) {
            Brataza brataza = batchRun(spectra, TestSpectra.fasta(tmp.getRoot()).getPath());
            brataza.run_states.max_chunk_size = "5";

            assertTrue(brataza.runSearch());

            assertEquals(2, brataza.num_chunks);
            for (int ii = 0; ii < 2; ii++) {
                String chunk = Utils.fileToString(new File(brataza.workfolder_objs, "chunk_" + ii + "/data_" + ii + ".dta").getPath());
                // With a chunk size of 5 the first chunk holds 5 matches and the second 1; the
                // file name labels the failure.
                assertEquals(spectra.getName(), ii == 0 ? 5 : 1, chunk.split(" 2\n", -1).length - 1);
            }
            assertEquals(1 + TestSpectra.PEPTIDES.length, Files.readAllLines(new File(brataza.workfolder_objs, "Results.tops.csv").toPath()).size());
        }
    }

    @Test
    public void failingChunkEndsTheRunWithTheEnginesMessage() throws Exception {
        File spectra = TestSpectra.mgf(tmp.getRoot(), "sample.mgf");
        // A database file that doesn't exist makes the engine fail on a chunk.
        Brataza brataza = batchRun(spectra, new File(tmp.getRoot(), "missing.fasta").getPath());

        assertFalse(brataza.runSearch());

        assertTrue(brataza.progress_label.getText(), brataza.progress_label.getText().startsWith("Search failed: Error: cannot open input file"));
        // The run ended before combining, so the combined output was never written.
        assertFalse(new File(brataza.workfolder_objs, "output.csv").exists());
    }

    @Test
    public void invalidParametersEndTheRunBeforeAnyChunk() throws Exception {
        File spectra = TestSpectra.mgf(tmp.getRoot(), "sample.mgf");
        Brataza brataza = batchRun(spectra, TestSpectra.fasta(tmp.getRoot()).getPath());
        // 31 is outside the allowed range of -1 to 30, so validation ends the run before the work
        // folder is made.
        brataza.run_states.maximum_missed_cleavages = "31";

        assertFalse(brataza.runSearch());

        assertTrue(brataza.progress_label.getText().contains("Missed cleavages input 31 must be an integer between -1 and 30."));
        assertNull(brataza.workfolder_objs);
    }
}
