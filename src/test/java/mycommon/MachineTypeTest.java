/*
 * Checks MachineType, which is built from numbers used by older settings files or from id strings.
 * The same class also tests a few small parsers: debug feature lines, peak filter masses and
 * reading a file into lines.
 */
package mycommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import brataza.PeakFilterMasses;
import brataza.UIDebugFeatures;
import mycommon.validator.FileToStringList;

public class MachineTypeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The boolean picks which old numbering applies; 4 means EThcD in both, while 8 and 12 are
     * each checked in one numbering only.
     */
    @Test
    public void oldNumbersOfVeryOldAndNewVersions() {
        assertEquals(MachineType.kEThcD, MachineType.create(4, true).id());
        assertEquals(MachineType.kHCDnEThCD, MachineType.create(8, true).id());
        assertEquals(MachineType.kEThcD, MachineType.create(4, false).id());
        assertEquals(MachineType.kUseHeaders, MachineType.create(12, false).id());
        assertEquals(MachineType.kECD, MachineType.comboBoxItems()[4].id());
        // Surrounding spaces in the id are trimmed, and equality goes by the resulting type.
        assertEquals(new MachineType(" frag:cid "), MachineType.create(0, false));
    }

    @Test
    public void unknownMachineType() {
        // Numbers outside the table give an invalid type with id "unknown" and a placeholder
        // description, and so do negative numbers.
        MachineType unknown = MachineType.create(9, true);
        assertEquals("unknown", unknown.id());
        assertFalse(unknown.isValid());
        assertEquals("- Unknown MachineType -", unknown.description());
        assertFalse(MachineType.create(-1, false).isValid());
    }

    @Test
    public void complexMachineTypesHaveTwoComponents() {
        // A combined type reports two components, and taking types from headers reports the two
        // analyzers.
        MachineType both = new MachineType(MachineType.kHCDnEThCD);
        assertTrue(both.isComplex());
        assertEquals("HCD", both.firstComponentDescription());
        assertEquals("EThcD", both.secondComponentDescription());
        MachineType headers = new MachineType(MachineType.kUseHeaders);
        assertEquals("FTMS", headers.firstComponentDescription());
        assertEquals("ion trap", headers.secondComponentDescription());
        // A single type has empty component descriptions, and toString gives its short name.
        MachineType single = new MachineType(MachineType.kNUVPD);
        assertFalse(single.isComplex());
        assertEquals("", single.firstComponentDescription());
        assertEquals("NUVPD", single.toString());
    }

    @Test
    public void debugFeaturesNeedAnUnderscoredName() {
        UIDebugFeatures features = new UIDebugFeatures();
        // Only names holding an underscore are kept, spaces in values are removed, and a line with
        // no '=' counts as absent.
        features.importFeatures(new String[] {"reverse_chunk_order = 1", "plain=1", " Any_text = en abled", "no_value"});
        assertEquals("1", features.getFeatureValue("reverse_chunk_order"));
        assertEquals("enabled", features.getFeatureValue("Any_text"));
        // An unknown or rejected name gives an empty string, not null.
        assertEquals("", features.getFeatureValue("plain"));
        assertEquals("", features.getFeatureValue("no_value"));
    }

    @Test
    public void peakFilterMassesKeepTheValues() {
        // Comment and blank lines are skipped, a name/mass line keeps only the mass, a bare number
        // is kept and a line with two slashes is dropped; the masses are joined with '|'.
        assertEquals("204.087|138.055", PeakFilterMasses.serializeToRule("% masses\n\nHexNAc/204.087\n138.055\nbad/a/b"));
        assertEquals("", PeakFilterMasses.serializeToRule("% only a comment"));
    }

    @Test
    public void fileToStringListReadsEachLine() throws Exception {
        File file = TestSpectra.write(tmp.getRoot(), "lines.txt", "one\n\nthree\n");
        // An empty line stays as an empty element, and the final newline adds none.
        assertArrayEquals(new String[] {"one", "", "three"}, FileToStringList.readInFile(file.getPath()));
        try {
            // A missing file throws FileNotFoundException instead of returning no lines.
            FileToStringList.readInFile(new File(tmp.getRoot(), "missing").getPath());
            fail("a missing file gave lines");
        } catch (FileNotFoundException expected) {
        }
    }
}
