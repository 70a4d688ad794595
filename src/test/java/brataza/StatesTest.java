/*
 * Covers States, the search settings object. The tests save and load it through a file, a string
 * and preferences, and convert settings files written by older versions. They also build the rule
 * text, the readable summary and the engine command lines from it. Several of these methods read
 * static fields of Brataza, so each test sets fastaSize or activation_name itself before relying
 * on them.
 */
package brataza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mycommon.MachineType;
import mycommon.Prefs;
import mycommon.TestSpectra;
import preview.resources.ActivationFlexera;

public class StatesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Moves many settings away from their defaults, including the inclusion filter and the
     * recalibration text, so that compare against a fresh States sees a difference.
     */
    private static States changedStates() {
        States states = new States();
        states.msfiles = "/data/sample.mgf";
        states.dbfiles = "/data/proteins.fasta";
        states.digest_letters = "KR";
        states.digest_type = States.DIGEST_TYPE_SEMISPECIFIC;
        states.mod_text = "Oxidation / +15.994915 @ M | common2\nDeamidated / +0.984016 @ N | rare1";
        states.machineType = new MachineType(MachineType.kEThcD);
        states.precursor_unit = States.UNIT_DALTON;
        states.recal_coeffs = "<MSMS_data_file>/data/sample.mgf</MSMS_data_file>";
        states.inclusionFilterData.setItems(new double[][] {{400.5, 410.25, 10, 20}});
        states.peakFilterTextPane = "HexNAc/204.087";
        states.wildcard_delta = "0.25";
        return states;
    }

    private static String property(String file, String key) {
        for (String line : file.split("\n")) {
            if (line.startsWith(key + "=")) {
                return line;
            }
        }
        return null;
    }

    @Test
    public void saveAndLoadKeepEveryValue() throws Exception {
        States saved = changedStates();
        // The sub folder does not exist yet, so save has to create it.
        String file = new File(tmp.getRoot(), "sub/params.byparms").getPath();
        saved.save(file, "test");
        States fromFile = new States();
        fromFile.load(file);
        // compare checks the loaded settings against the saved ones, and the two extra asserts
        // cover the nested inclusion data and the wildcard delta.
        assertTrue(saved.compare(fromFile));
        assertEquals(400.5, fromFile.inclusionFilterData.getItems()[0][0], 0);
        assertEquals("0.25", fromFile.wildcard_delta);

        States fromString = new States();
        fromString.loadFromString(saved.saveToString("test"), false);
        assertTrue(saved.compare(fromString));

        // Preferences persist outside the temporary folder under this node name.
        Prefs prefs = new Prefs("com/pmi/brataza_states_test");
        saved.saveToPrefs(prefs, "test");
        States fromPrefs = new States();
        fromPrefs.loadFromPrefs(prefs);
        assertTrue(saved.compare(fromPrefs));
        // The defaults differ from changedStates, so compare must report false.
        assertFalse(saved.compare(new States()));
    }

    private States loadOld(String text) throws Exception {
        States states = new States();
        states.load(TestSpectra.write(tmp.getRoot(), "old.byparms", text).getPath());
        return states;
    }

    @Test
    public void oldFilesAreConverted() throws Exception {
        // No version: the numbers of the very old versions.
        assertEquals(MachineType.kHCDnETD, loadOld("machine_type=5\n").machineType.id());
        // With PARAMETER_VERSION 1.4.0 the same number 5 means a different machine type, so the
        // version line decides the mapping.
        assertEquals(MachineType.kNETD, loadOld("PARAMETER_VERSION=1.4.0\nmachine_type=5\n").machineType.id());
        // Text machine types from 1.4.1 files are mapped too, and frag:unknown becomes the QTOF
        // HCD type.
        assertEquals(MachineType.kQTOF_HCD, loadOld("PARAMETER_VERSION=1.4.1\nmachine_type=frag:unknown\n").machineType.id());

        // The old AllCharges flag becomes charge choice index 2 and the charge text is kept;
        // loading this unversioned file leaves currentVersion at 1.4.1.
        States allCharges = loadOld("AllCharges=1\ncharges_to_apply=2,3\n");
        assertEquals("2", allCharges.apply_charges_index);
        assertEquals("2,3", allCharges.apply_charges_text);
        assertEquals("1.4.1", allCharges.currentVersion);
    }

    /**
     * Splits the generated rule text into lines, so each assertion matches one whole line.
     */
    private static List<String> rules(States states) {
        return Arrays.asList(states.makeRule().split("\n"));
    }

    @Test
    public void makeRuleBranches() {
        // makeRule reads this static database size; quick_reject_percent is 95 here and 99 later,
        // after fastaSize drops to 10 along with the other changes below.
        Brataza.fastaSize = 100;
        States states = changedStates();
        // Index 0 applies the typed charges both when a spectrum has none and in place of all its
        // charges, and it leaves psepc_charges empty.
        states.apply_charges_index = "0";
        states.apply_charges_text = "2,3";
        List<String> rule = rules(states);
        assertTrue(rule.contains("charges_when_empty = 2,3"));
        assertTrue(rule.contains("charges_replacement_all = 2,3"));
        assertTrue(rule.contains("psepc_charges = "));
        assertTrue(rule.contains("quick_reject_percent = 95"));
        assertTrue(rule.contains("output_top_scores = 0"));
        // The parent tolerance uses the Dalton unit set in changedStates, and the fragment
        // tolerance names the EThcD fragmentation.
        assertTrue(rule.contains("parent_tolerance = 10.0 Da"));
        assertTrue(rule.contains("fragment_tolerance = frag:ethcd 20.0 ppm"));
        assertFalse(rule.contains("do_quick_rejects = 0"));
        // recal_option = 0 appears here and is gone after the changes below, which include a
        // different msfiles than the one named in recal_coeffs.
        assertTrue(rule.contains("recal_option = 0"));
        // The inclusion filter is written in its string form, and the peak filter keeps only the
        // mass after the slash.
        assertTrue(rule.contains("inclusion_filter = StartMz,EndMz,StartTime,EndTime|400.5,410.25,10.0,20.0"));
        assertTrue(rule.contains("peak_filter_selected = 204.087"));

        states.apply_charges_index = "1";
        states.apply_charges_text = "";
        // Index 1 with empty text falls back to charges 1 to 4, or to 2 to 4 for ETD.
        assertTrue(rules(states).contains("charges_when_empty = 1,2,3,4"));
        states.machineType = new MachineType(MachineType.kETD);
        assertTrue(rules(states).contains("charges_when_empty = 2,3,4"));
        states.apply_charges_index = "2";
        states.machineType = new MachineType(MachineType.kCID);
        // Index 2 fills psepc_charges, giving 1,2,3 for CID.
        assertTrue(rules(states).contains("psepc_charges = 1,2,3"));

        // Several settings change at once, so the asserts below check their combined effect: top
        // scores and the report are written, the fragment tolerance gains hardcut, and quick
        // rejects are turned off.
        states.wildcard_search = States.WILDCARD_SEARCH_ALL;
        states.debug_checkbox = "1";
        states.msfiles = "/data/other.mgf";
        states.fragment_ppm_hardcut = "1";
        Brataza.fastaSize = 10;
        rule = rules(states);
        assertTrue(rule.contains("quick_reject_percent = 99"));
        assertTrue(rule.contains("output_top_scores = 1"));
        assertTrue(rule.contains("output_report = 1"));
        assertTrue(rule.contains("fragment_tolerance = frag:cid 20.0 ppm hardcut"));
        assertTrue(rule.contains("do_quick_rejects = 0"));
        assertFalse(rule.contains("recal_option = 0"));
    }

    @Test
    public void makeChunkRuleListsFragmentsAndAnalyzers() throws Exception {
        States states = changedStates();
        // HCD plus ETD lists both fragmentations and allows any analyzer.
        states.machineType = new MachineType(MachineType.kHCDnETD);
        assertTrue(states.makeChunkRule().contains("fragments_allowed_list = hcd,etd\nanalyzers_allowed_list = ANY\n"));

        // Taking types from headers allows any fragmentation; analyzers stay open until msfiles
        // names a .raw file (created here), which limits them to ftms and itms.
        states.machineType = new MachineType(MachineType.kUseHeaders);
        assertTrue(states.makeChunkRule().contains("fragments_allowed_list = ANY\nanalyzers_allowed_list = ANY\n"));
        states.msfiles = tmp.newFile("thermo.raw").getPath();
        assertTrue(states.makeChunkRule().contains("fragments_allowed_list = ANY\nanalyzers_allowed_list = ftms,itms\n"));
    }

    @Test
    public void userFriendlyRulesHaveTheirLabels() {
        Brataza.fastaSize = 100;
        // The registered name is printed trimmed.
        Brataza.activation_name = " Jane Doe ";
        States states = changedStates();
        states.digest_cutter_type = States.DIGEST_CUTTER_TYPE_N_TERMINAL;
        states.digest_type = States.DIGEST_TYPE_SEMISPECIFIC_NRAGGED;
        // -1 missed cleavages means any number, off_by_one 4 gives the open-ended isotope list,
        // and n-glycan choice 2 gives the mammalian set.
        states.maximum_missed_cleavages = "-1";
        states.off_by_one = "4";
        states.n_glycan_checkbox = "2";
        states.recal_option = States.RECAL_OPTION_RECAL_PRECURSOR_ONLY;
        // The precursor coefficient is read out of the recalibration XML and printed under its
        // tag's suffix, m00.
        states.recal_coeffs = "<MSMS_data_file>/data/sample.mgf</MSMS_data_file><MSMS_data_file_coeffs>"
                + "<precursor_coeff_m00>1.5</precursor_coeff_m00></MSMS_data_file_coeffs>";
        List<String> rule = Arrays.asList(states.makeRuleUserFriendlyStr("5.2.0").split("\n"));
        assertTrue(rule.contains("Digest cutter = N-terminal cutter"));
        assertTrue(rule.contains("Peptide termini = Semi specific N-ragged"));
        assertTrue(rule.contains("Maximum number of missed cleavages = Any missed cleavages (-1)"));
        assertTrue(rule.contains("Off by x isotopes = ...,-2,-1,0,+1,+2,..."));
        assertTrue(rule.contains("N-glycan search = Mammalian"));
        assertTrue(rule.contains("Charges applied to charge-unassigned spectra:= 1,2,3,4"));
        assertTrue(rule.contains("Recalibration option = Recalibrate precursor only"));
        assertTrue(rule.contains("Precursor recalibration coefficient m00 = 1.5"));
        assertTrue(rule.contains("Registered to = Jane Doe"));
        assertTrue(rule.contains("Product Version = 5.2.0"));
    }

    @Test
    public void engineCommandLines() throws Exception {
        // Prepares the engine executables through TestSpectra; the converter executable checked
        // below must exist on disk.
        TestSpectra.useStandInEngines();
        States states = changedStates();
        states.workfolder = tmp.getRoot();
        states.newFastaLocation = "/work/proteins.fasta";
        ActivationFlexera activation = new ActivationFlexera("com/pmi/brataza_test", true, true, "", "Test", false, false);

        // The queries file is referred to one folder up, and the database argument is
        // newFastaLocation rather than dbfiles.
        assertEquals(Arrays.asList("-U", "rules.txt", "-A", "Results", "-X", "chunk_id=3", ".." + File.separator + "queries.byqrs",
                "/work/proteins.fasta"), Arrays.asList(states.getBratazaSqliteCommandline(activation, "Test", 3, -1, -1).getArguments()));

        // Centroid choice 5 selects the pmi method, and calibration=1 in the custom text after the
        // delimiter line adds "--calibration true" after the input file.
        states.centroid_prefer_type = "5";
        states.precursor_assignments = States.PRECURSOR_ASSIGNMENTS_PROVIDED;
        states.mod_text = "% Custom modification text below\ncalibration=1";
        String[] convert = states.getPmiMsconvertCommandLine(new String[] {"--extra"}).getArguments();
        assertTrue(new File(states.getPmiMsconvertCommandLine(null).getExecutable()).exists());
        // Extra arguments go after the MS level and before the output, and the output is the
        // input's name plus .byspec2 inside workfolder.
        assertEquals(Arrays.asList("--add-lockmass-scans", "--centroid", "--centroid-options",
                "CentroidMethod=pmi;CentroidSmoothType=0;CentroidSmoothWidth=0.01;CentroidKeepPeaksTopK=1000",
                "--msLevel", "2-", "--extra", "--output", tmp.getRoot().getPath() + "/sample.mgf.byspec2", "/data/sample.mgf",
                "--calibration", "true"), Arrays.asList(convert));

        states.msfiles = "/data/sample.wiff";
        states.precursor_assignments = States.PRECURSOR_ASSIGNMENTS_CALCULATED;
        // Each pair is a centroid choice and the method prefix it gives; 2 and 9 give no method,
        // which leaves only the smoothing and peak-count options.
        for (String[] choice : new String[][] {{"4", "CentroidMethod=pwiz;"}, {"6", "CentroidMethod=centroider;"}, {"2", ""}, {"9", ""}}) {
            states.centroid_prefer_type = choice[0];
            assertEquals(choice[1] + "CentroidSmoothType=0;CentroidSmoothWidth=0.01;CentroidKeepPeaksTopK=1000",
                    states.getPmiMsconvertCommandLine(null).getArguments()[3]);
        }

        states.msfiles = tmp.newFolder("waters.raw").getPath();
        states.mod_text = "% Custom modification text below\nuse_feature_finder=1, signal_to_noise_ratio=9, min_scan_count=4";
        // Building this command copies the custom options into the fields; the resample rate is
        // not given, so ionMobilityRate comes out as 1.
        states.getConvertSpectraToSqliteCommandline("", "Test");
        assertEquals("1", states.useFeatureFinder);
        assertEquals("9", states.signalToNoiseRatio);
        assertEquals("4", states.minScanCount);
        assertEquals("1", states.ionMobilityRate);

        // Neither of these run types has a processor, so getMakeProcessor returns null.
        assertNull(states.getMakeProcessor(States.ProcessorRunType.ComputeFilterMS));
        assertNull(states.getMakeProcessor(States.ProcessorRunType.ComputePrecursorChargeMass));
    }
}
