/*
 * Reads rule files through Rules.getRules and checks the fields of the returned RulesRecord. An
 * unreadable, out-of-range or unknown value, or a missing file, yields null instead of a partial
 * record.
 */
package brataza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mycommon.TestSpectra;

public class RulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every key here is in range, and the trailing '%' line is a comment that the parser skips.
     */
    private static final String RULES = "cleavage_residues = KR\ntryptic_termini = 2\nETD_fragmentation = 1\n"
            + "machine_type = Orbitrap XL\nparent_mz_tolerance = 0.5\nfragment_mz_tolerance = 0.25\noff_by_one = 2\n"
            + "quick_reject_percent = 95\nrandom_peptide_sample_size = 400\ncommon_modifications_max = 2\n"
            + "wild_card_enable = 1\nwild_card_min = -40\nwild_card_max = 100\noutput_report = 0\n%comment\n";

    /**
     * Writes the text to rules.txt in the temporary folder and parses it with a new Rules object.
     */
    private Rules.RulesRecord read(String text) throws Exception {
        return new Rules().getRules(TestSpectra.write(tmp.getRoot(), "rules.txt", text).getPath());
    }

    @Test
    public void rulesFileIsReadIntoItsRecord() throws Exception {
        Rules.RulesRecord record = read(RULES);
        assertEquals("KR", record.cleavage_residues);
        assertEquals(2, record.tryptic_termini);
        assertTrue(record.ETD_fragmentation);
        // Machine type text is mapped to the enum's value rather than kept as text.
        assertEquals(Rules.MachineType.Orbitrap.getValue(), record.machine_type);
        assertEquals(0.25, record.fragment_mz_tolerance, 0);
        // The off_by_one key fills the off_by_x field.
        assertEquals(2, record.off_by_x, 0);
        assertTrue(record.wild_card_enable);
        assertEquals(-40, record.wild_card_min);
        assertEquals(Rules.MachineType.QTOF.getValue(), read("machine_type = Quadrupole TOF\n").machine_type);
    }

    @Test
    public void outOfRangeValueOrMissingFileGiveNull() throws Exception {
        // One later out-of-range line fails the whole file, even though every earlier line was
        // valid.
        assertNull(read(RULES + "tryptic_termini = 3\n"));
        // Z is not an accepted cleavage residue, so the file is rejected.
        assertNull(read("cleavage_residues = KZ\n"));
        assertNull(read("machine_type = Sundial\n"));
        assertNull(read("parent_mz_tolerance = x\n"));
        assertNull(new Rules().getRules(new File(tmp.getRoot(), "missing.txt").getPath()));
    }
}
