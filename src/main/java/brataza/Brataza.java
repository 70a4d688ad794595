/*
 * Runs one search from a loaded parameter set and shows its progress in a small window.
 * startSearch validates the parameters, makes a fresh work folder, writes the rule and parameter
 * files, starts trace logging, cuts MGF or DTA spectra into chunk folders and hands the chunk
 * count to a Dispatcher on its own thread; launchCombyner runs the combining step that completes a
 * search. Every way out of a run (launchCombyner, handleError, terminateSearch) goes through
 * endRun, which counts down a one-shot latch so that runSearch can return whether the run
 * completed. main checks the licence, runs the parameters file named by its first argument and
 * exits with 0 on success, 1 on failure and 2 without an argument.
 */
package brataza;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import mycommon.FastaChecker;
import mycommon.JournalingExecutor;
import mycommon.UpdateCheckResult;
import mycommon.Utils;
import mycommon.WebServices;
import mycommon.validator.RegexFunctions;

import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.TeeOutputStream;

import preview.resources.ActivationFlexera;

/**
 * The Brataza search window: runs a search from a parameters file on several cores
 * and shows its progress.
 */
public class Brataza extends JFrame {
    /**
     * Shown in the window title and passed along when the rules and the parameters file are
     * written.
     */
    public static final String VERSION = "5.2.0";
    private static final String PRODUCT_NAME = "Brataza";
    private static final String LICENSE_CLIENT_ID = "Brataza";
    /**
     * Captured once when the class loads, so enableStderrBuffer can always tee into, and later
     * restore, the real stderr.
     */
    private static final PrintStream original_stderr = System.err;

    /**
     * Set by startSearch from the FastaChecker; it stays 0 until a search has read its databases.
     */
    public static int fastaSize = 0;
    /**
     * Set by main from the licence's user display name; empty until then.
     */
    public static String activation_name = "";

    public JLabel progress_label = new JLabel("Ready");
    public JProgressBar progressbar = new JProgressBar(0, 100);
    /**
     * Stays null until startSearch gets past parameter validation, which the invalid-parameters
     * test checks.
     */
    public File workfolder_objs;
    public States run_states;
    public int num_chunks = 0;
    public int cores_used = 0;
    public int[] multicore_progress = new int[0];
    /**
     * Set by main when it gets arguments; it sends warnings and errors to stderr instead of
     * dialogs and is passed to the licence check.
     */
    public boolean exitAfterRun = false;

    private ActivationFlexera activation = null;
    /**
     * Null until startSearch builds the Dispatcher that runs the chunks; terminateSearch checks
     * for that.
     */
    private Dispatcher dispatcher = null;
    private JTextArea system_output_text = new JTextArea(25, 100);
    private JDialog system_output_dialog = new JDialog(this, "System output");
    /**
     * Counted down once, by the first endRun; runSearch waits on it.
     */
    private final CountDownLatch run_finished = new CountDownLatch(1);
    /**
     * Written before the latch is counted down, so runSearch reads the final value after await
     * returns.
     */
    private boolean run_completed = false;

    public Brataza(States states) {
        super(PRODUCT_NAME + " " + VERSION);
        run_states = states;
        progressbar.setStringPainted(true);
        getContentPane().add(progress_label, BorderLayout.NORTH);
        getContentPane().add(progressbar, BorderLayout.SOUTH);
        system_output_text.setEditable(false);
        system_output_dialog.getContentPane().add(new JScrollPane(system_output_text));
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setSize(500, 120);
    }

    public static String getLicenseClientId() {
        return LICENSE_CLIENT_ID;
    }

    // The licence information, checked once and kept.
    public synchronized ActivationFlexera requestActivationInfo() {
        if (activation == null) {
            activation = new ActivationFlexera("com/pmi/brataza", exitAfterRun, true, "", getLicenseClientId(), false, false);
        }
        return activation;
    }

    /**
     * True only when the debug text is exactly "1"; any other value, or none, gives false.
     */
    public boolean is_reverse_chunk_order() {
        return "1".equals(run_states.getDebugText("reverse_chunk_order"));
    }

    // While on, what is written to stderr also goes to the system output dialog.
    public void enableStderrBuffer(boolean enable) {
        if (!enable) {
            System.setErr(original_stderr);
        } else if (System.err == original_stderr) {
            // Appends what is written on stderr to the dialog's text area; bulk writes are decoded
            // with the platform charset.
            OutputStream dialog_stream = new OutputStream() {
                @Override
                public void write(int b) {
                    system_output_text.append(String.valueOf((char) b));
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    system_output_text.append(new String(b, off, len));
                }
            };
            // The tee writes to the console first and then to the dialog; auto-flush makes each
            // println reach both at once.
            System.setErr(new PrintStream(new TeeOutputStream(original_stderr, dialog_stream), true));
        }
    }

    public JDialog getSystemOutDiag() {
        return system_output_dialog;
    }

    /**
     * Packs first so the size is known when the dialog is placed over its owner.
     */
    public static void open_dialog(JDialog dialog) {
        dialog.pack();
        dialog.setLocationRelativeTo(dialog.getOwner());
        dialog.setVisible(true);
    }

    /**
     * An empty message means there is nothing to warn about; batch runs print the warning, while
     * interactive runs show a modal dialog.
     */
    private void showWarning(String message) {
        if (message.isEmpty()) {
            return;
        }
        if (exitAfterRun) {
            System.err.println("Warning: " + message);
        } else {
            JOptionPane.showMessageDialog(this, message, "Warning", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Only the first call has an effect, because of the latch count, so a later error or
     * termination can't change the outcome of a run that has already ended. The result is set and
     * the trace is finalized before the countdown, so runSearch returns only after the trace file
     * is complete and stderr is restored.
     */
    private void endRun(boolean completed) {
        if (run_finished.getCount() > 0) {
            run_completed = completed;
            JournalingExecutor.finalizeTraceLogging();
            enableStderrBuffer(false);
            run_finished.countDown();
        }
    }

    /**
     * The label changes only while the run is still open, so an error reported after the end
     * leaves the final status in place.
     */
    public void handleError(String message) {
        if (exitAfterRun) {
            System.err.println(message);
        } else {
            Utils.showErrorDialog(this, message);
        }
        if (run_finished.getCount() > 0) {
            progress_label.setText("Search failed: " + message);
        }
        endRun(false);
    }

    /**
     * Stops the dispatcher if one was started, then ends the run as not completed.
     */
    public void terminateSearch() {
        if (dispatcher != null) {
            dispatcher.terminate();
        }
        endRun(false);
    }

    // Combines the merged chunk results; the last step of a search.
    public void launchCombyner() {
        // Runs the combine command line in the work folder through a JournalingExecutor, so it is
        // recorded in the trace. An IOException ends the run through handleError with a "Combyne
        // failed: " message; success sets the bar to 100 and ends the run as completed.
        progress_label.setText("Combining results...");
        DefaultExecutor executor = new JournalingExecutor();
        executor.setWorkingDirectory(workfolder_objs);
        try {
            executor.execute(run_states.getCombyneCommandline(requestActivationInfo()));
        } catch (IOException e) {
            handleError("Combyne failed: " + e.getMessage());
            return;
        }
        progressbar.setValue(100);
        progress_label.setText("Search completed.");
        endRun(true);
    }

    /**
     * Validates the parameters, prepares the work folder, cuts the spectra into chunks
     * and starts the Dispatcher on its own thread.
     */
    public void startSearch() throws IOException {
        progress_label.setText("Validating parameters...");
        // The validator fills these arrays in place: messages[0] is shown as a warning, and a
        // non-empty messages[1] ends the run before any folder is made.
        String[] messages = {"", ""};
        String[] referenced_files = {""};
        RegexFunctions.validateState(run_states, messages, referenced_files);
        showWarning(messages[0]);
        if (!messages[1].isEmpty()) {
            handleError(messages[1]);
            return;
        }
        run_states.statePatcher().apply();

        FastaChecker fasta_checker = new FastaChecker();
        fasta_checker.readFastaInfo(run_states.dbfiles);
        fastaSize = fasta_checker.getFastaSize();
        // Which decoy check runs depends on whether decoys are added; a non-empty result is only a
        // warning, and the search goes on.
        showWarning(run_states.isAddDecoys() ? fasta_checker.checkDecoysDoesNotExists() : fasta_checker.checkDecoysExists());

        // A blank output folder falls back to the log root folder.
        String root = run_states.outputfolder_text.trim().isEmpty() ? MyUtils.getLogRootFolderPath() : run_states.outputfolder_text;
        // In results_suffix, [spec] becomes the spectra file's base name and [date] the current
        // time; for example "[spec]_search" with /data/run1.mgf gives run1_search.
        String name = run_states.results_suffix.replace("[spec]", FilenameUtils.getBaseName(run_states.msfiles))
                .replace("[date]", new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()));
        workfolder_objs = new File(root, name);
        // When the folder already exists, name_2, name_3 and so on are tried until one is free, so
        // an earlier run's folder is never written into.
        for (int ii = 2; workfolder_objs.exists(); ii++) {
            workfolder_objs = new File(root, name + "_" + ii);
        }
        workfolder_objs.mkdirs();
        run_states.workfolder = workfolder_objs;
        run_states.newFastaLocation = run_states.dbfiles;

        writeWorkFile("rules.txt", run_states.makeRule());
        writeWorkFile("rules_friendly.txt", run_states.makeRuleUserFriendlyStr(VERSION));
        writeWorkFile("chunk_rules.txt", run_states.makeChunkRule());
        run_states.save(new File(workfolder_objs, "params.byparms").getPath(), VERSION);
        // Trace logging starts before any chunk runs; endRun finalizes it.
        JournalingExecutor.initTraceLogging(Collections.singletonList(new File(workfolder_objs, "trace.json").getPath()));

        progress_label.setText("Cutting spectra into chunks...");
        // Used here only to find where the spectra start; the Dispatcher that runs the chunks is
        // built once the chunk count is known.
        Dispatcher splitter = new Dispatcher(this, -1, 2, 1);
        String extension = FilenameUtils.getExtension(run_states.msfiles).toLowerCase();
        List<Long> positions = null;
        // Only .mgf and .dta files (in any letter case) are cut. Other extensions leave positions
        // null, so the search runs as a single chunk and no chunk files are written here.
        if (extension.equals("mgf")) {
            positions = splitter.getMgfPositions(run_states.msfiles, "BEGIN IONS".getBytes());
        } else if (extension.equals("dta")) {
            positions = splitter.getDtaPositions(run_states.msfiles);
        }
        int chunks = (positions == null) ? 1 : writeChunks(positions, extension);

        dispatcher = new Dispatcher(this, -1, 2, chunks);
        Thread run_thread = new Thread(dispatcher);
        // The Dispatcher is given its thread before the thread starts.
        dispatcher.setRunThread(run_thread);
        run_thread.start();
    }

    /**
     * Overwrites the named file in the work folder.
     */
    private void writeWorkFile(String name, String text) throws IOException {
        Utils.writeToFiles(Collections.singletonList(new File(workfolder_objs, name).getPath()), text, false);
    }

    // Writes chunk_<n>/data_<n>.<ext>, each with at most max_chunk_size spectra.
    private int writeChunks(List<Long> positions, String extension) throws IOException {
        // Reads the whole spectra file into memory with the platform charset, and uses the
        // positions as indexes into that text.
        String content = new String(Files.readAllBytes(new File(run_states.msfiles).toPath()), Charset.defaultCharset());
        // Falls back to 2000 when the setting can't be parsed, and is never below 1, so the
        // cutting loop always advances.
        int max_chunk_size = Math.max(1, MyUtils.toIntegerUnsafe(run_states.max_chunk_size.trim(), 2000));
        if (extension.equals("dta")) {
            // The DTA positions are at the blank line after each spectrum: those before more text start the next one.
            int text_end = content.length();
            while (text_end > 0 && Character.isWhitespace(content.charAt(text_end - 1))) text_end--;
            // The first spectrum starts at 0; after that, each end that lies before the last
            // non-blank character starts the next spectrum. Trimming the trailing whitespace first
            // keeps a blank line at the end of the file from starting an empty chunk, which the
            // DTA test checks both with and without that blank line.
            List<Long> starts = new ArrayList<Long>();
            starts.add(0L);
            for (Long end : positions) {
                if (end < text_end) starts.add(end);
            }
            positions = starts;
        }
        List<Integer> cuts = new ArrayList<Integer>();
        cuts.add(0);
        // Cuts at every max_chunk_size-th spectrum start. For example, with 5 MGF spectra and a
        // size of 2, the cuts are 0, the start of spectrum 2, the start of spectrum 4 and the end
        // of the text, giving 3 chunks of 2, 2 and 1 spectra.
        for (int ii = max_chunk_size; ii < positions.size(); ii += max_chunk_size) {
            int cut = positions.get(ii).intValue();
            if (extension.equals("mgf")) {
                // The MGF positions are just past each BEGIN IONS line.
                cut = content.lastIndexOf("BEGIN IONS", cut - 1);
            }
            cuts.add(cut);
        }
        // The last cut is the end of the text, so the final chunk takes everything that is left.
        cuts.add(content.length());
        // Chunk n is written to chunk_n/data_n.<ext> and holds the text between cut n and cut n+1.
        for (int ii = 0; ii + 1 < cuts.size(); ii++) {
            File chunk_folder = new File(workfolder_objs, "chunk_" + ii);
            chunk_folder.mkdirs();
            Utils.writeToFiles(Collections.singletonList(new File(chunk_folder, "data_" + ii + "." + extension).getPath()),
                    content.substring(cuts.get(ii), cuts.get(ii + 1)), false);
        }
        // There is always at least one chunk, because cuts always holds 0 and the end of the text.
        return cuts.size() - 1;
    }

    // Runs the search and waits for it: true when it completed.
    public boolean runSearch() throws IOException, InterruptedException {
        // If validation fails, handleError has already counted the latch down, so await returns at
        // once; if startSearch throws, the exception leaves before await is reached.
        startSearch();
        run_finished.await();
        return run_completed;
    }

    private void checkForUpdate(ActivationFlexera activation) {
        // The OS name and Java version go with the product and version; the result is given this
        // window to show its popup over.
        String client_info = System.getProperty("os.name") + ", Java " + System.getProperty("java.version");
        UpdateCheckResult result = WebServices.checkUpdate(activation, PRODUCT_NAME, VERSION, client_info, activation.getMInfo());
        result.createPopupBox(this, false);
    }

    public static void main(String[] args) {
        // The splash stays up only while the licence is checked.
        Splash splash = new Splash("", false, 0, false);
        splash.setVisible(true);
        States states = new States();
        Brataza brataza = new Brataza(states);
        // Must be set before requestActivationInfo, which passes the flag on to the licence
        // object.
        brataza.exitAfterRun = (args.length > 0);
        ActivationFlexera activation = brataza.requestActivationInfo();
        splash.closeSplash();
        // Without a valid licence the program exits with 1, and shows a dialog as well only in
        // interactive mode.
        if (!activation.isValid()) {
            String message = "Brataza could not find a valid license. " + activation.getFlexeraLastErrorMessage();
            System.err.println(message);
            if (!brataza.exitAfterRun) {
                Utils.showErrorDialog(null, message);
            }
            System.exit(1);
        }
        activation_name = activation.getUserDisplayName();
        brataza.setVisible(true);
        brataza.checkForUpdate(activation);
        // The argument is checked only after the window is shown and the update check has run.
        if (args.length == 0) {
            System.err.println("Usage: Brataza <search parameters file (.byparms)>");
            System.exit(2);
        }
        states.load(args[0]);
        boolean completed = false;
        try {
            completed = brataza.runSearch();
        } catch (Exception e) {
            System.err.println("Search failed: " + e.getMessage());
        }
        // Exits 0 only when runSearch reports completion; any exception or failed run gives 1.
        System.exit(completed ? 0 : 1);
    }
}
