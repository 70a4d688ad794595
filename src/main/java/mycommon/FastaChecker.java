/*
 * Counts the header lines of a FASTA file, sorting them into decoys and targets by their opening
 * text, and turns the counts into warning texts. readFastaInfo must run first: it resets and fills
 * m_forwardCount and m_decoyCount, and it records any read error in m_warningMessage.
 * checkDecoysExists, checkDecoysDoesNotExists and getFastaSize only read those counts, and each
 * check returns "" when there is nothing to warn about.
 */
package mycommon;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class FastaChecker {

    int m_forwardCount = 0;
    int m_decoyCount = 0;
    public String m_warningMessage = "";

    public boolean isReverseHeader(String l) {
        // Lower-casing makes the prefix match case-insensitive, so ">Reverse_P1" and ">DECOY_x"
        // both count as decoys.
        String lower_case = l.toLowerCase();
        if (
            lower_case.startsWith(">reverse") ||
            lower_case.startsWith(">decoy") ||
            lower_case.startsWith(">shuffle") ||
            lower_case.startsWith(">random") ||
            lower_case.startsWith("*rev*")
        ) {
            return true;
        }
        return false;
    }

    // DECOYS = search for ">Reverse" patterns in FASTA file to estimate # of decoys
    public int readFastaInfo(String file) {
        // The reset keeps counts and the message from an earlier file from carrying over; after an
        // error the counts hold only the lines read before it.
        m_forwardCount = 0;
        m_decoyCount = 0;
        m_warningMessage = "";

        String line = "";

        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            while ((line = br.readLine()) != null) {
                // Only lines starting with '>' or '*' are headers, and sequence lines are skipped;
                // a '*' header counts as a decoy only when it starts with "*rev*".
                boolean is_header = (line.startsWith(">") || line.startsWith("*"));
                if (is_header) {
                    if (isReverseHeader(line)) {
                        m_decoyCount++;
                    } else {
                        m_forwardCount++;
                    }
                }
            }
        } catch (FileNotFoundException e) {
            m_warningMessage = "File name found:" + file + "\n";
            m_warningMessage += e;
            System.err.println(m_warningMessage);
            // Returns -1 on failure with the details in m_warningMessage, and 0 on success.
            return -1;
        } catch (IOException e) {
            m_warningMessage =
                "error reading line. Last or current line:" + line + "\n";
            m_warningMessage += e;
            System.err.println(m_warningMessage);
            return -1;
        }
        System.out.println(
            "There are " +
            m_forwardCount +
            " target and " +
            m_decoyCount +
            "decoys for file:"
        );
        System.out.println(file);
        return 0;
    }

    String decoyHeaderNote =
        "(Note: Decoys are recognized by the header line starting with: >Reverse, >Decoy, or >Random)\n";

    public String checkDecoysExists() {
        // Display warning if no decoys
        if (m_decoyCount <= 0) {
            String msg =
                "There are NO decoy proteins in the FASTA file.  We recommend turning the 'Add decoy' option ON before continuing.\n";
            String info =
                "(There are " +
                m_forwardCount +
                " targets and " +
                m_decoyCount +
                " decoys)\n";
            return msg + info + decoyHeaderNote;
        }
        return "";
    }

    public String checkDecoysDoesNotExists() {
        // Display warning if decoys exist
        if (m_decoyCount > 0) {
            String msg =
                "There are decoy proteins in the FASTA file.  We recommend turning the 'Add decoy' option OFF before continuing.\n";
            String info =
                "(There are " +
                m_forwardCount +
                " targets and " +
                m_decoyCount +
                " decoys)\n";
            return msg + info + decoyHeaderNote;
        }
        return "";
    }

    // return size of FASTA: # of target proteins + # of decoys.
    public int getFastaSize() {
        // The total of the headers counted by the last readFastaInfo, or 0 when no file was read.
        return m_forwardCount + m_decoyCount;
    }
}
