/*
 * Checks how FastaChecker counts the entries of a FASTA file and tells targets from decoys by
 * header prefix. It also checks the two messages that warn when decoys are, or are not, present.
 */
package mycommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FastaCheckerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void targetsAndDecoysByEachHeaderForm() throws Exception {
        FastaChecker checker = new FastaChecker();
        // Headers start with '>' or '*', and the prefixes Reverse_, DECOY_, shuffle_, random_ and
        // rev mark decoys, giving 2 targets and 5 decoys out of 7 entries.
        File fasta = TestSpectra.write(tmp.getRoot(), "db.fasta", ">sp|P1 target\nMKR\n*other target\nAC\n>Reverse_P1\nRKM\n"
                + ">DECOY_P2\nA\n>shuffle_3\nA\n>random_4\nA\n*rev*5\nA\n");
        assertEquals(0, checker.readFastaInfo(fasta.getPath()));
        assertEquals(7, checker.getFastaSize());
        // checkDecoysExists is empty when decoys are found; checkDecoysDoesNotExists is its mirror
        // and carries the counts.
        assertEquals("", checker.checkDecoysExists());
        assertTrue(checker.checkDecoysDoesNotExists().startsWith("There are decoy proteins in the FASTA file."));
        assertTrue(checker.checkDecoysDoesNotExists().contains("(There are 2 targets and 5 decoys)\n"));

        // Reading a second file replaces the counts from the first.
        checker.readFastaInfo(TestSpectra.fasta(tmp.getRoot()).getPath());
        assertEquals("", checker.checkDecoysDoesNotExists());
        assertTrue(checker.checkDecoysExists().startsWith("There are NO decoy proteins in the FASTA file."));
        assertTrue(checker.checkDecoysExists().contains("(There are 2 targets and 0 decoys)\n"));
    }

    @Test
    public void missingFileIsReported() {
        FastaChecker checker = new FastaChecker();
        // A missing file returns -1, names the file in m_warningMessage and leaves the size at 0.
        assertEquals(-1, checker.readFastaInfo(new File(tmp.getRoot(), "missing.fasta").getPath()));
        assertTrue(checker.m_warningMessage.contains("missing.fasta"));
        assertEquals(0, checker.getFastaSize());
    }
}
