/*
 * Checks GenHTML's two page writers, which take a tagged summary, an array of version and run
 * info, a template with bracketed placeholders and a States, and write the filled template to a
 * writer. The helpers wrap a StringWriter in a BufferedWriter and flush it before reading, since
 * the text would otherwise stay in the buffer. Tests cover the protein tables, the digestion text,
 * the file names, the version-dependent instructions and the wildcard sections.
 */
package preview.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedWriter;
import java.io.StringWriter;

import org.junit.Test;

public class GenHTMLTest {
    /**
     * The digestion section uses CRLF line ends and one backspace, and each becomes a <br> break;
     * the blank line in top_proteins gives no table row.
     */
    private static final String SUMMARY = "<top_proteins>\nProtein\tSpectra\nALBU\t12\n\n</top_proteins>\n"
            + "<rep_proteins>\nTRFE\t7\n</rep_proteins>\n"
            + "<digestion>\r\nSpecific peptides: 90%\r\nNontryptic\bpeptides: 10%\r\n</digestion>\n";
    /**
     * Fills [version] and [misc_info], in that order.
     */
    private static final String[] EXTRA = {"3.4.0", "run of today"};

    private static States states(String pdVersion) {
        States states = new States();
        states.msfiles = "/data/run.mgf";
        states.dbfiles = "/data/db.fasta";
        states.proteome_discoverer_version = pdVersion;
        states.proteome_discoverer_suggested_brataza_workflow = "BratazaWorkflow";
        return states;
    }

    private static String executive(String template, States states) throws Exception {
        return executive(SUMMARY, template, states);
    }

    private static String executive(String summary, String template, States states) throws Exception {
        StringWriter out = new StringWriter();
        BufferedWriter writer = new BufferedWriter(out);
        GenHTML.parseExecutativeSummary(summary, EXTRA, template, states, writer);
        writer.flush();
        return out.toString();
    }

    private static String detailed(String template, States states) throws Exception {
        return detailed(SUMMARY, template, states);
    }

    private static String detailed(String summary, String template, States states) throws Exception {
        StringWriter out = new StringWriter();
        BufferedWriter writer = new BufferedWriter(out);
        GenHTML.parseDetailedSummary(summary, EXTRA, template, states, writer);
        writer.flush();
        return out.toString();
    }

    @Test
    public void proteomeDiscovererInstructionsByVersion() throws Exception {
        // Version 2.0 gives template-import instructions and 1.4 gives workflow-import
        // instructions, both naming the workflow; an empty version leaves the placeholder empty.
        String pd20 = executive("[Proteome_Discoverer]", states("2.0"));
        assertTrue(pd20.contains("Open Analysis Template"));
        assertTrue(pd20.contains("BratazaWorkflow"));
        String pd14 = executive("[Proteome_Discoverer]", states("1.4"));
        assertTrue(pd14.contains("Import Workflow"));
        assertTrue(pd14.contains("BratazaWorkflow"));
        assertEquals("", executive("[Proteome_Discoverer]", states("")));
    }

    @Test
    public void executiveSummaryFillsTheTemplate() throws Exception {
        // [fixed_mods] is empty when no mods are set, and the spectra and database names lose
        // their folders.
        String html = executive("[top_proteins]|[digestion]|[spectra_name]|[database_name]|[version]|[misc_info]|[fixed_mods]", states(""));
        assertEquals("<table border='1' cellspacing='0' bordercolor=\"#CCCCCC\">\n<tr><td>Protein</td><td>Spectra</td></tr>\n"
                + "<tr><td>ALBU</td><td>12</td></tr>\n</table>|<br>\nSpecific peptides: 90%<br>\nNontryptic<br>\npeptides: 10%<br>\n"
                + "|run.mgf|db.fasta|3.4.0|run of today|", html);
    }

    @Test
    public void detailedSummaryWithAndWithoutWildcard() throws Exception {
        States states = states("");
        // With wildcard_checkbox "1" there is a contents link and a body that links the CSV; with
        // "0" both wildcard placeholders and [computation] come out empty.
        states.wildcard_checkbox = "1";
        String html = detailed("[rep_proteins]|[wildcardtoc]|[wildcardbody]|[computation]", states);
        assertTrue(html.startsWith("<table border='1' cellspacing='0' bordercolor=\"#CCCCCC\">\n<tr><td>TRFE</td><td>7</td></tr>\n</table>|"));
        assertTrue(html.contains("<a href=\"#Wildcard\">Wildcard results</a>"));
        assertTrue(html.contains("<a href=\"Wildcard.identifications.csv\">"));

        states.wildcard_checkbox = "0";
        assertTrue(detailed("[rep_proteins]|[wildcardtoc]|[wildcardbody]|[computation]", states).endsWith("</table>|||"));
    }

    @Test
    public void proteinCellsKeepDollarSignsAndBackslashes() throws Exception {
        // Cells keep '$' and backslashes as written, which would otherwise be taken as group
        // references and escapes if the text were used as a regex replacement string.
        String summary = "<top_proteins>\nALBU $1 C:\\db\n</top_proteins>\n<rep_proteins>\nTRFE $2\n</rep_proteins>\n";
        assertTrue(executive(summary, "[top_proteins]", states("")).contains("<td>ALBU $1 C:\\db</td>"));
        assertTrue(detailed(summary, "[rep_proteins]", states("")).contains("<td>TRFE $2</td>"));
    }
}
