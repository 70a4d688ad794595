/*
 * Runs a Preview. main checks the licence, loads the parameters file named by its first argument
 * and calls run. run validates the parameters, makes a fresh results folder with an objs
 * subfolder, runs an optional converter and then the preview engine there, builds index.html and
 * detailed.html from the engine's two summary files, and writes a suggested .byparms file. Engine
 * failures come back as IOExceptions carrying the engine's error lines; main prints them and exits
 * with 1, with 2 when there is no argument, and with 0 on success.
 */
package preview.resources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import mycommon.Utils;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.FilenameUtils;

/**
 * Preview: a quick search of a spectra file that reports what it found and
 * suggests the parameters of a full Brataza search.
 */
public class Preview
{
    public static final String VERSION = "3.4.0";
    public static boolean batchModeLaunch = false;

    private static final String LICENSE_CLIENT_ID = "Preview";
    static final String EXECUTIVE_SUMMARY = "Executive.summary.txt";
    static final String DETAILED_SUMMARY = "Detailed.summary.txt";

    // Runs a converter or engine in the folder; a failure ends with the engine's message.
    private static void runEngine(CommandLine cmdLine, File folder) throws IOException
    {
        // Both streams are captured in memory and echoed in the finally block, so the engine's
        // output is printed even when it fails.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        DefaultExecutor executor = new DefaultExecutor();
        executor.setWorkingDirectory(folder);
        executor.setStreamHandler(new PumpStreamHandler(out, err));
        try {
            executor.execute(cmdLine);
        } catch (ExecuteException e) {
            String message = Utils.extractErrorMessageFromInputs(out.toString(), err.toString());
            // The engine's error lines are preferred; the exception's own message is used when the
            // engine printed none. Only ExecuteException is translated this way.
            throw new IOException(message.isEmpty() ? e.getMessage() : message);
        } finally {
            System.out.print(out.toString());
            System.err.print(err.toString());
        }
    }

    private static String readTemplate(String name) throws IOException
    {
        // The resource is looked up relative to Preview's package; a missing one makes
        // istreamToString throw FileNotFoundException, and the stream is closed either way.
        InputStream istream = Preview.class.getResourceAsStream(name);
        try {
            return Utils.istreamToString(istream);
        } finally {
            if (istream != null) {
                istream.close();
            }
        }
    }

    /**
     * The Preview run: conversion, engine, the two HTML reports and the suggested
     * search parameters, all in a new results folder, which it returns.
     */
    static File run(States states, Activation activation) throws IOException
    {
        // Any non-blank text from validArguments is treated as the error and stops the run before
        // any folder is made.
        String invalid = states.validArguments().trim();
        if (!invalid.isEmpty()) {
            throw new IOException(invalid);
        }
        String root = (states.outputfolder_text == null || states.outputfolder_text.trim().isEmpty())
                ? MyUtils.getLogRootFolderPath() : states.outputfolder_text;
        String name = FilenameUtils.getBaseName(states.msfiles) + "_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        File results = new File(root, name);
        // An existing folder name gets _2, _3 and so on until it is free.
        for (int ii = 2; results.exists(); ii++) {
            results = new File(root, name + "_" + ii);
        }
        File objs = new File(results, "objs");
        objs.mkdirs();

        // The filter is on only when the debug text is exactly "1".
        boolean filterByFragType = "1".equals(states.getDebugText(States.MSCONVERT_OPTION_NAME));
        CommandLine convert = states.getPmiMsconvertCommandLine(objs.getPath(), filterByFragType);
        // A null command line skips conversion.
        if (convert != null) {
            runEngine(convert, objs);
        }
        runEngine(states.getPreviewCommandline(activation, LICENSE_CLIENT_ID), objs);

        // Both summary files must be in objs after the engine has run; otherwise fileToString
        // throws and the run fails.
        String executive = Utils.fileToString(new File(objs, EXECUTIVE_SUMMARY).getPath());
        String detailed = Utils.fileToString(new File(objs, DETAILED_SUMMARY).getPath());
        // Given to both HTML builders: the Preview version and a line describing the run.
        String[] extra_content = {
            VERSION,
            "Preview run of " + states.getSpectraName() + " against " + states.getDatabaseName() + " on " + new Date()
        };
        GenHTML.parseExecutativeSummary(executive, extra_content, readTemplate("index.html"), states,
                new File(results, "index.html").getPath());
        GenHTML.parseDetailedSummary(detailed, extra_content, readTemplate("detailed.html"), states,
                new File(results, "detailed.html").getPath());
        // The suggested search parameters are named after the spectra file's base name and placed
        // in the results folder.
        GenByparms.writeByparms(executive, new File(results, FilenameUtils.getBaseName(states.msfiles) + ".byparms").getPath(),
                states.msfiles, results.getPath(), objs.getPath());
        return results;
    }

    public static void main(String[] args)
    {
        // Any argument means batch mode, which is also passed to the licence check.
        batchModeLaunch = (args.length > 0);
        ActivationFlexera activation = new ActivationFlexera("com/pmi/preview", batchModeLaunch, true, "", LICENSE_CLIENT_ID, false, false);
        if (!activation.isValid()) {
            System.err.println("Preview could not find a valid license. " + activation.getFlexeraLastErrorMessage());
            System.exit(1);
        }
        new Splash(activation.getUserDisplayName(), activation.isDemo(), activation.getDaysLeft(), 2000);
        if (args.length == 0) {
            System.err.println("Usage: Preview <Preview parameters file (.prv)>");
            System.exit(2);
        }
        States states = new States();
        states.load(args[0]);
        try {
            File results = run(states, activation);
            System.out.println("Preview results: " + new File(results, "index.html"));
        } catch (IOException e) {
            System.err.println("Preview failed: " + e.getMessage());
            System.exit(1);
        }
        System.exit(0);
    }
}
