/*
 * Fills HTML templates from tagged sections of summary texts and writes the result. Placeholders
 * in square brackets are replaced in three ways: by section text whose newlines become <br>
 * breaks, by a table built from tab-separated lines, and by names from the States object and the
 * first two entries of extra_content. Each of the two summary entry points has a writer overload
 * that does the work and a file-name overload that opens the output file, delegates, and closes
 * it. Both normalize line endings before looking up sections.
 */
package preview.resources;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.Matcher;

import mycommon.Utils;

/**
 * Inputs:
 * executive summary
 * html template
 * detailed summary
 * 
 * Outputs:
 * Two filled in html files with all the information found in the input
 * This thing should only generate html, do not care about where this files are displayed
 */
public
class GenHTML {
    /**
     * Recalibration file name, held only for callers through the getter and setter.
     */
    private String recalFile;
    
    public String getRecalFile() {
        return recalFile;
    }
    
    public void setRecalFile(String recalFile) {
        this.recalFile = recalFile;
    }
    
    
    static
    void foo() { System.out.println("foo foo"); }

    private static
    boolean has(String line, String regex) {
        // Plain substring test; the argument is not treated as a regular expression.
        return line.indexOf(regex) >= 0;
    }

    static
    void htmlBegin(BufferedWriter writer) throws IOException {
        // Opens the page head and body; htmlEnd writes the matching closing tags, so the two must
        // bracket whatever is written in between.
        writer.write("<html>\n");
        writer.write("<head>\n");
        writer.write("<title> Preview Results </title>\n");
        writer. write("</head>\n");
        writer.write("<body>\n");
    }

    static
    void htmlEnd(BufferedWriter writer) throws IOException {
        writer.write("</body>\n");
        writer.write("</html>\n");
    }

    static
    String templateReplace(String content, String tag, String template) {
        // String.replace swaps every "[tag]" occurrence, so a placeholder used twice gets the
        // section text twice; a missing section leaves whatever findSection returns in its place.
        String section = Utils.findSection(content, tag);
        // replaceAll takes a regex, not an exact string
        section = section.replaceAll("\n", "<br>\n");
        template = template.replace("[" + tag + "]", section);
        return template;
    }
    
    static void parseExecutativeSummary(
        String content, 
        String[] extra_content, 
        String template, 
        States guistates,
        BufferedWriter writer)
            throws IOException
    {
        String recalFileName = guistates.getRecalFileName();
               // Carriage-return/newline pairs and backspace characters both become plain
               // newlines, so section lookup and line splitting see only "\n".
               content = content.replaceAll("\r\n", "\n"); // Windows line endings
               content = content.replaceAll("\b",   "\n");
        String recalFileNameLinkFriendly = Utils.htmlFriendlyLink(recalFileName, null);
        String clicklink = "<a href=\"" + recalFileNameLinkFriendly + "\">" + recalFileName + "</a>";
        clicklink        = Matcher.quoteReplacement(clicklink);

        // INSERT BRATAZA WORKFLOW LINK

        {
            String str;
            // Only the version strings "2.0" and "1.4" insert a workflow-instructions block naming
            // the suggested workflow; the fallback below removes the placeholder for any other
            // version.
            if (guistates.proteome_discoverer_version.equals("2.0")) {
                str = "";
                str += "<span style=\"color:#24BB3F; font-size:24px; font-weight:bold\">For a full protein database search using Acme Analytics&rsquo; Brataza&#153 search engine in Proteome Discoverer:</span><br>";
                str += "<ol>";
                str += "<li>Within Proteome Discoverer, close the current Analysis pane for this study.<br><br><img src=\"objs/PD2.0_CloseAnalysis.png\" width=\"450\"/></li>";
                str += "<br>";
                str += "<li>Click the &ldquo;Open Analysis Template&rdquo; button, paste in <span style=\"color:#24BB3F; font-weight:bold\">" + guistates.proteome_discoverer_suggested_brataza_workflow + "</span> and click OK.<br><br><img src=\"objs/PD2.0_OpenAnalysisTemplate.png\" width=\"450\"/></li>";
                str += "<br>";
                str += "<li>Review the Brataza search parameters suggested by Preview.</li>";
                str += "</ol>";
                str += "<a href=\"http://www.acme-analytics.example/products/brataza/\">Click here</a> to download Brataza.";
                str += "<br><br>";
                template = template.replace("[Proteome_Discoverer]", str);
            }
            else if (guistates.proteome_discoverer_version.equals("1.4")) {
                str = "";
                str += "<span style=\"color:#24BB3F; font-size:24px; font-weight:bold\">For a full protein database search using Acme Analytics&rsquo; Brataza&#153 search engine in Proteome Discoverer 1.4:</span><br>";
                str += "<ol>";
                str += "<li>Within Proteome Discoverer, from the &ldquo;Workflow Editor&rdquo; menu, select &ldquo;Import Workflow,&rdquo; paste in <span style=\"color:#24BB3F; font-weight:bold\">" + guistates.proteome_discoverer_suggested_brataza_workflow + "</span> and click OK.<br><br><img src=\"objs/PD1.4_ImportWorkflow.png\" width=\"300\"/></li>";
                str += "<br>";
                str += "<li>Review the Brataza search parameters suggested by Preview.</li>";
                str += "</ol>";
                str += "<a href=\"http://www.acme-analytics.example/products/preview/preview-help/preview-guide-with-proteome-discoverer-1-4/\">Click here</a> for detailed instructions.";
                str += "<br><br>";
                str += "<a href=\"http://www.acme-analytics.example/products/brataza/\">Click here</a> to download Brataza.";
                str += "<br><br>";
                template = template.replace("[Proteome_Discoverer]", str);
            }
        }
        // Clears the placeholder when neither version branch ran; after a branch ran, nothing is
        // left to replace.
        template = template.replace("[Proteome_Discoverer]", "");

        // INSERT TOP PROTEINS TABLE

        String section = Utils.findSection(content, "top_proteins");
        String table = "<table border='1' cellspacing='0' bordercolor=\"#CCCCCC\">\n";
        String[] lines = section.split("\n");

        // Each non-empty line becomes one row and each tab-separated field one cell, e.g. "P1\t12"
        // gives <tr><td>P1</td><td>12</td></tr>.
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.length() > 0) {
                String cols[] = line.split("\t");
                line = "<tr>";
                for (String col: cols) {
                    line += "<td>" + col + "</td>";
                }
                line += "</tr>\n";
                table += line;
            }
        }
        table += "</table>";
        // Only the first placeholder is replaced, and quoteReplacement keeps any "$" or "\" in
        // cell text from being read as a group reference.
        template = template.replaceFirst("\\[top_proteins\\]", Matcher.quoteReplacement(table));

        // INSERT EXEC SUMMARY

        template = templateReplace(content, "precursor_measurements", template);
        template = templateReplace(content, "fragment_measurements",  template);
        template = templateReplace(content, "digestion",              template);
        template = templateReplace(content, "fixed_mods",             template);
        template = templateReplace(content, "variable_mods",          template);

        // misc. items
        template = template.replace("[spectra_name]",  guistates.getSpectraName());
        template = template.replace("[database_name]", guistates.getDatabaseName());
        // extra_content must have at least two entries: index 0 fills the version and index 1 the
        // misc info; a shorter array throws ArrayIndexOutOfBoundsException.
        template = template.replace("[version]",       extra_content[0] /* version */);
        template = template.replace("[misc_info]",     extra_content[1]);
        writer.write(template);
    }

    /**
     * Same steps as the executive summary, using the representative-protein table, more sections,
     * and wildcard placeholders instead of workflow instructions.
     */
    static void parseDetailedSummary(
        String content, 
        String[] extra_content, 
        String template, 
        States guistates,
        BufferedWriter writer)
            throws IOException
    {
        content = content.replaceAll("\r\n", "\n"); // Windows line endings
        content = content.replaceAll("\b",   "\n");

        // INSERT TOP PROTEINS TABLE

        String section = Utils.findSection(content, "rep_proteins");
        String table = "<table border='1' cellspacing='0' bordercolor=\"#CCCCCC\">\n";
        String[] lines = section.split("\n");

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.length() > 0) {
                String cols[] = line.split("\t");
                line = "<tr>";
                for (String col: cols) {
                    line += "<td>" + col + "</td>";
                }
                line += "</tr>\n";
                table += line;
            }
        }
        table += "</table>";
        template = template.replaceFirst("\\[rep_proteins\\]", Matcher.quoteReplacement(table));

        // INSERT DETAILED SUMMARY
        template = templateReplace(content,"score_distribution",template);
        template = templateReplace(content,"precursor_measurements",template);
        template = templateReplace(content,"fragment_measurements",template);
        template = templateReplace(content,"cysteine",template);
        template = templateReplace(content,"digestion",template);
        template = templateReplace(content,"oxidation",template);
        template = templateReplace(content,"chemical_mods",template);
        template = templateReplace(content,"ptm_mods",template);
        template = templateReplace(content,"computation",template);

        // misc. items
        template = template.replace("[spectra_name]",  guistates.getSpectraName());
        template = template.replace("[database_name]",  guistates.getDatabaseName());
        template = template.replace("[version]",    extra_content[0] /* version */);
        template = template.replace("[misc_info]",  extra_content[1]);

        // With wildcard results enabled, the first table-of-contents and body placeholders get a
        // link and a section pointing to the wildcard CSV; otherwise both placeholders are
        // removed.
        if (guistates.wildCardEnabled()) {
            template = template.replaceFirst("\\[wildcardtoc\\]",   "<li><a href=\"#Wildcard\">Wildcard results</a><br /></li>");
            template = template.replaceFirst("\\[wildcardbody\\]",  "<p><span class=\"styleOrangeNormal\"><a name=\"Wildcard\" id=\"Wildcard\"></a>Wildcard results</span><br/>To access the wildcard identification, click  to open the <a href=\".\"> folder</a>. Or, right click (or option-click) and save link: <a href=\"Wildcard.identifications.csv\">wildcard identifications</a> (in csv format).</p>");
        }
        else {
            template = template.replaceFirst("\\[wildcardtoc\\]",  "");
            template = template.replaceFirst("\\[wildcardbody\\]", "");
        }

        writer.write(template);
    }

    static void parseExecutativeSummary(
        String content, 
        String[] extra_content, 
        String template, 
        States guistates,
        String outFileName) 
            throws IOException
    {
        // FileWriter creates or truncates the output file; the finally block closes the writer
        // even when filling fails, and closing flushes the buffered text.
        BufferedWriter writer = new BufferedWriter(new FileWriter(outFileName));
        
        try {
            parseExecutativeSummary(content, extra_content, template, guistates, writer);
        } finally {
            writer.close();
        }
    }

    static void parseDetailedSummary(
        String content, 
        String[] extra_content, 
        String template, 
        States guistates,
        String outFileName) 
            throws IOException
    {
        // Same open, delegate and close pattern as the executive-summary file overload.
        BufferedWriter writer = new BufferedWriter(new FileWriter(outFileName));
        
        try {
            parseDetailedSummary(content, extra_content, template, guistates, writer);
        } finally {
            writer.close();
        }
    }

    public static void main(String[] args) {
        
        String contentFile  = "/ztmp/Executive.summary.txt";
        String templateFile = "/ztmp/index.html";
        String html_out     = "/ztmp/exec.html";
        
        String str          = "bla aa";
        
        // A quoted "$" survives replaceFirst as a literal
        {
            // quoteReplacement turns "$" into "\$", so str becomes "bla $".
            String tag = Matcher.quoteReplacement("$");
            str = str.replaceFirst("aa", tag);
        }
    }
}
