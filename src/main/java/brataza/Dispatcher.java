package brataza;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import mycommon.JournalingExecutor;
import mycommon.Utils;
import preview.resources.ActivationFlexera;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;

/**
* Runs a Brataza search split into chunks across multiple cores.
* Each chunk runs in its own subdirectory holding copies of rules.txt, params.byparms
* and rules_friendly.txt. When all chunks complete, their results are merged
* into the parent folder.
*/

class Dispatcher implements Runnable {
    private static int MIN_CHUNK = 500;
    private static int MAX_CHUNK = 20000;

    /**
     * These fields are static, so every Dispatcher shares them, and each constructor call
     * overwrites the frame, available cores and chunk count.
     */
    private static int requested_number_of_cores = -1;
    private static int available_cores = 0; 
    private static int cores = 0; 
    private static int chunks = 0; 
    private static int last_chunk = 0; 
    private static int last_merge = 0; 
    /**
     * The char count of the file getLine is reading; it must be reset to 0 before each new file.
     */
    private static long position = 0; 

    private static Brataza brataza_frame; 
    private String error_message = ""; 
    private DefaultExecutor[] executors; 
    private CoreThreadResultHandler[] resultHandlers; 
    private int[] has_errors; // 1= there was an error executing core thread
    private ArrayList<Integer> completed; 
    private ArrayList<Integer> merged; 
    /**
     * Once set, no further chunk is started; dispatch clears it.
     */
    private static boolean cancel = false;
    private Thread run_thread = null;

    private int m_numSpectraSqlite = -1;
    private int m_launchVersionType = 2;
    private int[] m_SpectraRange;
    /**
     * Serialises result handlers with each other and with the start of the first chunks.
     */
    private static final Object m_stderrLock = new Object();

    // indexed by core number.
    private ByteArrayOutputStream[] m_chunkOutStreams; // stdout stream to buffer for per chunk executor 
    private ByteArrayOutputStream[] m_chunkErrStreams; // stderr stream to buffer for per chunk executor
    String m_chunkFirstError = ""; // the first non-empty error message for the cores


    /**
    * Constructor for dispatcher.  The private member variables for command line info passed here.
    */
    public Dispatcher(Brataza brataza_context, int numSpectraInSqlite, int launchVersionType, int numChunks) {
        m_numSpectraSqlite = numSpectraInSqlite;
        m_launchVersionType = launchVersionType;
        brataza_frame = brataza_context; 

        available_cores = MyUtils.getAvaliableCoresWithOverride(); 

        chunks = numChunks;
    }


    /**
    * Set the minimum chunk size.
    */
    public void setMinChunkSize(int min_chunk_size) {
        MIN_CHUNK = min_chunk_size;
    }


    /**
    * Set the maximum chunk size.
    */
    public void setMaxChunkSize(int max_chunk_size) {
        MAX_CHUNK = max_chunk_size;
    }

    
    /**
    * Creates the per-core arrays of executors, result handlers and output buffers.
    */
    private void setupThreadPool() {
        executors = new JournalingExecutor[cores];
        resultHandlers = new CoreThreadResultHandler[cores];
        has_errors = new int[cores];
        m_chunkErrStreams = new ByteArrayOutputStream[cores];
        m_chunkOutStreams = new ByteArrayOutputStream[cores];
        resetChunkFirstError();

        return;
    }


    public void setRunThread(Thread thread) {
        run_thread = thread; 
    }


    public Thread getRunThread() {
        return run_thread; 
    }


    public int getNumberOfChunks() {
        return chunks; 
    }


    public void setRequestedNumberOfCores(int max_cores) {
        requested_number_of_cores = max_cores; 
    }

    
    @Override
    public void run() {
        if (!dispatch(requested_number_of_cores)) {
            brataza_frame.handleError("Could not prepare the chunk folders in " + brataza_frame.workfolder_objs);
        }
    }

    
    /**
    * Gets the error message from the class
    */
    public String getErrorMessage() {
        return error_message; 
    }


    /**
    * Prepares a subdirectory for each chunk and starts the first chunks, one per core.
    * The remaining chunks are started as running ones complete.
    */
    public boolean splitIntoChunks() {
        brataza_frame.progress_label.setText("Running multiple cores... please wait"); 

        // At least one chunk; never use more cores than chunks.
        if (chunks < 1)  chunks = 1; 
        brataza_frame.num_chunks = chunks; 
        // Otherwise cores_used stays as dispatch set it.
        if (chunks < cores) brataza_frame.cores_used = chunks; 

        completed = new ArrayList<Integer>(); 
        merged = new ArrayList<Integer>();
        for (int ii = 0; ii < chunks; ii++) {
            completed.add(0); 
            merged.add(0); 
        }

        brataza_frame.multicore_progress = new int[chunks];

        // Create subdirectories for chunk worker threads to use.
        for (int ii = 0; ii < chunks; ii++) { 
            // Create directory
            String outfilename = brataza_frame.workfolder_objs.getAbsolutePath() + File.separatorChar + "chunk_" + ii;
            File file = new File(outfilename);
            // The folders may already exist with their data file, written when the spectra were
            // cut.
            file.mkdirs();
            
            // Copy the rules and params.byparms files into the dir.
            if (!copyFile(new File(brataza_frame.workfolder_objs.getAbsolutePath() + File.separatorChar + "rules.txt"), 
                new File(outfilename + File.separatorChar + "rules.txt"))) {
                // A failed copy stops before any chunk is started, and run reports it.
                return false; 
            }
            if (!copyFile(new File(brataza_frame.workfolder_objs.getAbsolutePath() + File.separatorChar + "params.byparms"),
                new File(outfilename + File.separatorChar + "params.byparms"))) {
                return false; 
            }            
            if (!copyFile(new File(brataza_frame.workfolder_objs.getAbsolutePath() + File.separatorChar + "rules_friendly.txt"),
                new File(outfilename + File.separatorChar + "rules_friendly.txt"))) {
                return false; 
            }            


        }

        


        // Run all the available cores. The rest will be launched when these ones complete,
        // by handlers that wait on the same lock until all of these are started.
        synchronized(m_stderrLock) {
            // Holding the lock means a handler of an early finisher sees the final last_chunk, so
            // no chunk is started twice. For example, 8 cores and 3 chunks start chunks 0 to 2 on
            // cores 0 to 2. With 3 cores and 8 chunks, chunks 0 to 2 start here and handlers start
            // chunks 3 to 7.
            for (int i = 0; i < Math.min(cores, chunks); i++) {
                brataza_frame.progress_label.setText("Running multiple cores... (" + (i + 1) + " of " + chunks + " chunks started)"); 
                executeChunk(i, i);
            }
        }

        return true; 

    }
    

    // *************************************************************************
    /**
    * Determines the number of cores to use (the available cores if the desired number
    * is not positive or exceeds them), sets up the per-core state and starts the chunks.
    */
    public boolean dispatch(int desired_number_of_cores) {
        // For example, with 8 available cores, -1 or 0 gives 8, 4 gives 4 and 16 gives 8.
        cores = desired_number_of_cores;
        if (desired_number_of_cores > available_cores) {  // use available cores, not passed in.
            cores = available_cores; 
        }
        if (desired_number_of_cores <= 0) {
            cores = available_cores; 
        }
        // The per-core arrays are sized here, before any chunk starts; executeChunk indexes them
        // by core id.
        setupThreadPool();
        brataza_frame.cores_used = cores; 
        cancel = false; 

        return splitIntoChunks();
    }

    
    /**
    * Cancels all running chunk processes.
    */
    public void terminate() {
        // Set before killing, so handlers of killed processes start no further chunk.
        cancel = true; 
        position = 0; 

        for(int ii = 0; ii < cores; ii++) {
            CoreThreadResultHandler result_handler = resultHandlers[ii];
            if (result_handler != null) {
                ExecuteWatchdog watchdog = result_handler.watchdog;
                if (watchdog != null) {
                    // Only processes still running are destroyed.
                    if (watchdog.isWatching()) {
                            watchdog.destroyProcess();
                    }
                }
            }
        }

    }
    
    
    /**
    * Merges the results file and the CSV file of each chunk's folder into the
    * results file and the CSV file in the main results folder.
    */
    private boolean mergeResults(String results_filename, String csv_filename) {
        String results_outfilename = brataza_frame.workfolder_objs.getAbsolutePath() + File.separatorChar + results_filename;
        String csv_outfilename = brataza_frame.workfolder_objs.getAbsolutePath() + File.separatorChar + csv_filename;

        // open and append to the results file and create the csv file
        try (FileChannel results_destination = new FileOutputStream(results_outfilename, true).getChannel();
             FileChannel csv_destination = new FileOutputStream(csv_outfilename).getChannel()) {

            // Chunks are merged in index order. A chunk with no results or CSV file is skipped but
            // still marked merged.
            for (int ii = 0; ii < chunks; ii++) {
                String results_infilename = brataza_frame.workfolder_objs.getAbsolutePath() + File.separatorChar + "chunk_" + ii + File.separatorChar + results_filename;

                boolean result_file_exists = MyUtils.fileExists(results_infilename); 

                long advance = 0; 
                // getLine counts into the static position, so it restarts at 0 for each file.
                position = 0; 


                // Only chunk 0 keeps the results header.
                if ((ii == 0)  && result_file_exists ) {
                    // Find the spectra location in the results file
                    // Copy the header except the first msfile line
                    BufferedReader in = new BufferedReader(new FileReader(results_infilename));
                    String line = null; 
                    while ((line = getLine(in)) != null) {
                        if ((line.length() >= 14) && (line.substring(0, 14).compareToIgnoreCase("---- Spectra: ") == 0)) {
                            // Technically, need to use the MSFiles line as the keyword, but this is faster,
                            // and according to the format of a results file should give us what we need
                            advance = position - 10; 
                            break; 
                        }
                    }
                    in.close();

                    // read the chunk results header
                    FileChannel results_source = new FileInputStream(results_infilename).getChannel();

                    // Copying fewer bytes than asked fails the whole merge.
                    long count = results_destination.transferFrom(results_source, 0, advance);
                    if (count < advance) {
                        results_source.close();
                        return false; 
                    }

                    // write the msfile line
                    //
                    String msfile = brataza_frame.run_states.msfiles + "\n";
                    ByteBuffer buf = ByteBuffer.wrap(msfile.getBytes()); 
                    results_destination.write(buf); 

                    // write the spectra data
                    //
                    advance += 10; // Advance past newline

                    results_source.position(advance);

                    count = results_destination.transferFrom(results_source, results_destination.size(), results_source.size() - advance);
                    if (count < (results_source.size() - advance)) {
                        results_source.close();
                        return false; 
                    }

                    results_source.close();

                } else if (result_file_exists) {
                    // Find the spectra location in the file
                    BufferedReader in = new BufferedReader(new FileReader(results_infilename));
                    String line = null; 
                    while ((line = getLine(in)) != null) {
                        // Later chunks drop their header: the copy starts after the first line
                        // beginning with '----' that follows a '---- Spectrum:' line. If no such
                        // pair is found, advance stays 0 and the whole file is appended.
                        if ((line.length() >= 14) && (line.substring(0, 14).compareToIgnoreCase("---- Spectrum:") == 0)) {
                            line = getLine(in);
                            if ((line.length() >= 4) && (line.substring(0, 4).compareToIgnoreCase("----") == 0)) {
                                advance = position; 
                                break; 
                            }
                        }
                    }
                    in.close();
                    
                    // Transfer data from source file and append to desination file.
                    FileChannel results_source = new FileInputStream(results_infilename).getChannel();

                    results_source.position(advance);
                    
                    long count = results_destination.transferFrom(results_source, results_destination.size(), results_source.size() - advance);
                    if (count < (results_source.size() - advance)) {
                        results_source.close();
                        return false; 
                    }

                    results_source.close();

                }

            // add CSV
            // append csv files without data or tops header.
            String csv_infilename = brataza_frame.workfolder_objs.getAbsolutePath() + File.separatorChar + "chunk_" + ii + File.separatorChar + csv_filename;
            boolean csv_file_exists = MyUtils.fileExists(csv_infilename); 

            if (csv_file_exists) { 
                advance = 0; 
                position = 0;

                // If this isn't the first csv file, get the position in the file to start reading from.
                if (ii > 0) {
                    BufferedReader in = new BufferedReader(new FileReader(csv_infilename));
                    // Only chunk 0's CSV keeps its first line; later ones start just past its LF
                    // or CR LF.
                    String line = getLine(in); // will advance to end of header. 
                    if (line != null) {
                            advance = position; 
                    }
                    in.close();
                }

                // Set the position of the file to the found location.
                FileChannel csv_source = new FileInputStream(csv_infilename).getChannel();
                csv_source.position(advance);

                // Transfer the data to the end of the file. 
                long count = csv_destination.transferFrom(csv_source, csv_destination.size(), csv_source.size() - advance);
                if (count < (csv_source.size() - advance)) {
                    csv_source.close();
                    return false; 
                }

                // close files
                csv_source.close();

            }

            System.err.println("Done merging chunk=" + ii + " result"); 


            // onProcessComplete moves on to combining only when every chunk is marked here.
            merged.set(ii, 1); 
            }

        } catch (IOException e) {
            // Any IOException fails the whole merge.
            System.out.println("IOException while writing out csv file = \"" + csv_filename + "\"");
            return false; 
        } 

        return true; 
    }


   /**
    * Appends the results of the completed chunks, in order, into the results file
    * and the CSV file of the parent folder.
    */    
    private boolean appendResults(String results_filename, String csv_filename) {
        String results_outfilename = brataza_frame.workfolder_objs.getAbsolutePath() + File.separatorChar + results_filename;
        String csv_outfilename = brataza_frame.workfolder_objs.getAbsolutePath() + File.separatorChar + csv_filename;

        try {
            // open and append to the results file and create the csv file
            FileChannel results_destination = new FileOutputStream(results_outfilename, true).getChannel();
            FileChannel csv_destination = new FileOutputStream(csv_outfilename).getChannel();


            // Find the first non-ready one
            int first_nonready = completed.indexOf(0); 
            if (first_nonready < 0) {
                first_nonready = completed.size(); 
            }


            // Loop until we catch up to the first non-ready one
            while ((last_merge < first_nonready) && (completed.get(last_merge) == 1)) {
                String results_infilename = brataza_frame.workfolder_objs.getAbsolutePath() + File.separatorChar + "chunk_" + last_merge + File.separatorChar + results_filename;

                long advance = 0; 
                position = 0; 

                if (last_merge == 0) {
                    // Find the spectra location in the results file
                    // Copy the header except the first msfile line
                    BufferedReader in = new BufferedReader(new FileReader(results_infilename)); 

                    String line = null; 
                    while ((line = getLine(in)) != null) {
                        if ((line.length() >= 14) && (line.substring(0, 14).compareToIgnoreCase("---- Spectra: ") == 0)) {
                            advance = position - 9; // Include newline 
                            break; 
                        }
                    }
                    in.close();

                    // read the chunk results header
                    FileChannel results_source = new FileInputStream(results_infilename).getChannel();

                    long count = results_destination.transferFrom(results_source, 0, advance);
                    if (count < advance) {
                        return false; 
                    }

                    // write the msfile line
                    results_destination.close();

                    BufferedWriter out = new BufferedWriter(new FileWriter(results_outfilename));
                    out.write(brataza_frame.run_states.msfiles + "\n", (int) advance, brataza_frame.run_states.msfiles.length() + 1);
                    out.close(); 

                    results_destination = new FileOutputStream(results_outfilename).getChannel();

                    // write the spectra data
                    //
                    advance += 9; // Advance past newline

                    results_source.position(advance);

                    count = results_destination.transferFrom(results_source, results_destination.size(), results_source.size() - advance);
                    if (count < (results_source.size() - advance)) {
                        return false; 
                    }

                    results_source.close();

                } else {
                    // Find the spectra location in the results file

                    BufferedReader in = new BufferedReader(new FileReader(results_infilename));

                    String line = null; 
                    while ((line = getLine(in)) != null) {
                        if ((line.length() >= 14) && (line.substring(0, 14).compareToIgnoreCase("---- Spectrum:") == 0)) {
                            line = getLine(in); // read ---
                            if ((line.length() >= 4) && (line.substring(0, 4).compareToIgnoreCase("----") == 0)) {
                                advance = position; 
                                break; 
                            }
                        }
                    }
                    in.close();

                    FileChannel results_source = new FileInputStream(results_infilename).getChannel();

                    // Transfer data from source file and append to desination file.
                    results_source.position(advance);
                    long count = results_destination.transferFrom(results_source, results_destination.size(), results_source.size() - advance);
                    if (count < (results_source.size() - advance)) {
                        return false; 
                    }
                    results_source.close();
                }


            // add CSV
            //
            String csv_infilename = brataza_frame.workfolder_objs.getAbsolutePath() + File.separatorChar + "chunk_" + last_merge + File.separatorChar + csv_filename;

            // append csv files without data or tops header.
            advance = 0; 
            position = 0; 

            if (last_merge > 0) {
                BufferedReader in = new BufferedReader(new FileReader(csv_infilename));

                String line = getLine(in); // will advance to end of header. 
                if (line != null) {
                        advance = position; 
                }
                in.close();

            }
            
            // Set the position of the file to the found location.
            FileChannel csv_source = new FileInputStream(csv_infilename).getChannel();
            csv_source.position(advance);

            // Transfer the data to the end of the file. 
            long count = csv_destination.transferFrom(csv_source, csv_destination.size(), csv_source.size() - advance);
            if (count < (csv_source.size() - advance)) {
                return false; 
            }

            // close files
            csv_source.close();

            System.err.println("Done appending chunk=" + last_merge + " result"); 

            merged.set(last_merge, 1); 
            last_merge++; // Advance the chunk that will be merged next
            }

        csv_destination.close();
        results_destination.close();

        } catch (IOException e) {
            System.out.println("IOException while writing out csv file = \"" + csv_filename + "\"");
            return false; 
        } // End try/catch


        return true; 

    }

    private void initChunkStreams(int coreId) {
        m_chunkOutStreams[coreId] = new ByteArrayOutputStream();
        m_chunkErrStreams[coreId] = new ByteArrayOutputStream();
    }

    private void resetChunkStreams(int coreId) {
        m_chunkOutStreams[coreId].reset();
        m_chunkErrStreams[coreId].reset();
    }

    private OutputStream getChunkOutStream(int coreId) {
        return m_chunkOutStreams[coreId];
    }

    private OutputStream getChunkErrStream(int coreId) {
        return m_chunkErrStreams[coreId];
    }

    private String getChunkFirstError() {
        return  m_chunkFirstError;
    }

    private void setChunkFirstError(String errMessage) {
        m_chunkFirstError = errMessage;
    }

    private void resetChunkFirstError(){
        m_chunkFirstError = "";
    }

    /**
    * Executes the brataza search for the 'chunk'.
    */
    private void executeChunk(int chunk_number, int core_id) {
        // Infinite timeout: the watchdog only serves to kill the process on terminate.
        ExecuteWatchdog watchdog = new ExecuteWatchdog(ExecuteWatchdog.INFINITE_TIMEOUT);
        // NOTE: the result handler is dependent on the watchdog, and the chunk that will
        // be executing.
        CoreThreadResultHandler result_handler = new CoreThreadResultHandler(watchdog, chunk_number, core_id);

        // Make detailing class known to array
        resultHandlers[core_id] = result_handler;
        has_errors[core_id] = 0;

        // The handler that finishes next starts last_chunk + 1, so this must be set on every
        // start.
        last_chunk = chunk_number; 
        
        DefaultExecutor executor = new JournalingExecutor();
        executors[core_id] = executor;
        
        // The stream handler is needed for any command that will be outputing something
        initChunkStreams(core_id);
        executor.setStreamHandler(new PumpStreamHandler(getChunkOutStream(core_id), getChunkErrStream(core_id)));

        // Watchdog to kill runaway processes
        executor.setWatchdog(watchdog);
        // commons-exec treats any other exit value as a failure and calls onProcessFailed.
        executor.setExitValue(0);

        // By default executes in order, but can be reversed...
        int new_chunk_number = chunk_number; 
        // Reversal only changes the folder and data file used; completed and progress stay indexed
        // by chunk_number. For example, with 5 chunks, chunk 0 runs in chunk_4.
        if (brataza_frame.is_reverse_chunk_order()) {
            new_chunk_number = chunks - 1 - chunk_number; 
        }

        // Set working directory
        executor.setWorkingDirectory(new File(brataza_frame.workfolder_objs.getAbsolutePath() + File.separatorChar + "chunk_" + new_chunk_number));

        // Run process
       
        CommandLine cmdLine;
        // A positive spectrum count from the constructor selects the sqlite command line.
        if (m_numSpectraSqlite > 0) {
            cmdLine = commandLineBratazaSqlite(new_chunk_number);
        }
        else
            cmdLine = newCommandLine(new_chunk_number);


        try {
            // After a cancel no process is started, so no handler callback follows for this chunk.
            if (!cancel) {
                // Asynchronous: this returns at once and the handler is called on the process
                // thread.
                executor.execute(cmdLine, result_handler);
            }
        } catch(ExecuteException e) {
            System.err.println(e.getMessage());
            has_errors[core_id] = 1;
        } catch(IOException e) {
            System.err.println(e.getMessage());
            has_errors[core_id] = 1;
        }

        if (has_errors[core_id] == 0){
            // Turned on when a chunk starts; calls while it is already on change nothing.
            brataza_frame.enableStderrBuffer(true);
        }
    }



    /**
    * Return the Command Line object containing the proper commands to run brataza.
    */
    private CommandLine newCommandLine(int chunk_number) {
        // call for activation info here
        ActivationFlexera activation = brataza_frame.requestActivationInfo();

        String executable = MyUtils.getBratazaBin();

        CommandLine newCmdLine = new CommandLine(executable);

        String code = activation.getActivationCode();
        // An empty code or key means that option is not passed.
        if (!code.isEmpty()) {
            newCmdLine.addArgument("-a");
            newCmdLine.addArgument(code);
        }
        // Add byosphereLicenseKey info if there is one.
        String byosphereLicenseKey = activation.getByosphereLicenseKey();
        if (!byosphereLicenseKey.isEmpty()) {
            newCmdLine.addArgument("--byosphere-license-key=" + byosphereLicenseKey);
        }

        newCmdLine.addArgument("-U");
        newCmdLine.addArgument("rules.txt");

        newCmdLine.addArgument("-A");
        newCmdLine.addArgument("Results");

        // Add information about what the chunk number is
        //
        newCmdLine.addArgument("-X");
        newCmdLine.addArgument("chunk_id=" + chunk_number);

        // Replace an mgf or dta data file argument with the chunk's data file.
        String[] args = brataza_frame.run_states.getBratazaCommandline(activation).getArguments();
        // The full command line must have at least two arguments, the second-to-last being the
        // data file. A path ending in mgf or dta in any case, or a quoted one ending in lowercase
        // mgf" or dta", is replaced by this chunk's data file. Anything else passes through
        // unchanged.
        String arg = args[args.length - 2];
        String str = arg.toLowerCase();
        if ((str.endsWith("mgf")) || (arg.endsWith("mgf\""))) {
            newCmdLine.addArgument("data" + "_" + chunk_number + ".mgf");
        } else if ((str.endsWith("dta")) || (arg.endsWith("dta\""))) {
            newCmdLine.addArgument("data" + "_" + chunk_number + ".dta");
        } else {
            newCmdLine.addArgument(arg);
        }

        // The last argument is passed unchanged.
        newCmdLine.addArgument(args[args.length - 1]);


        return newCmdLine;
    }

    /**
    * Return the Brataza Sqlite Command Line object containing the proper commands to run brataza.
    */
    private CommandLine commandLineBratazaSqlite(int chunk_number) {
        // build brataza sqlite command line arguments
        ActivationFlexera activation = brataza_frame.requestActivationInfo();

        CommandLine cmdLine = brataza_frame.run_states.getBratazaSqliteCommandline(activation, Brataza.getLicenseClientId(),  chunk_number, -1, -1);

        return cmdLine;
    }


    /**
    * Helper method to actually copy the file.
    */ 
    public static boolean copyFile(File srcFile, File destFile) {
        try {
            if (!destFile.exists()) {
                destFile.createNewFile();
            }

            // The destination is overwritten from the start; an IOException returns false.
            try (FileChannel source = new FileInputStream(srcFile).getChannel();
                 FileChannel destination = new FileOutputStream(destFile).getChannel()) {
                destination.transferFrom(source, 0, source.size());
            }

        } catch(IOException e) {
            return false; 
        }

    return true; 
    }


    /**
    * Scans the file for the positions just past each occurrence of the pattern (e.g. 'BEGIN IONS')
    * followed by nl or cr nl.
    * @param filename The file being read
    * @param pattern The bytes of the pattern to watch for, to be followed by 
    * nl\ or cr\nl
    */
    public ArrayList<Long> getMgfPositions(String filename, byte[] pattern) {
        // Positions are counts of chars read, which is the offset just past the newline. For a
        // file starting "BEGIN IONS\n", the first position is 11.
        ArrayList <Long> positions = new ArrayList<Long>();

        try { 
            BufferedReader in = new BufferedReader(new FileReader(filename));
            byte ch; 
            int val; 
            long pos = 0; 
            int match = 0; 
            int len = pattern.length; 
            
            try {
                while (true) {
                    val = in.read(); 
                    pos++; 
                    if (val < 0) break; 
                    ch = (byte) val;
                    if (ch != pattern[match]) {
                        match = 0; // Start over
                        continue; 
                    }
                    if(++match == len) {
                        val = in.read(); 
                        pos++; 
                        if (val < 0) break; 
                        ch = (byte) val; 
                        if (ch == 10) { // newline
                            positions.add(pos); 
                            match = 0;
                        } else if (ch == 13) { // carriage return
                            val = in.read(); 
                            pos++; 
                            if (val < 0) break; 
                            ch = (byte) val; 
                            if (ch == 10) {
                                positions.add(pos); 
                                match = 0;
                            } else {
                                // A lone CR also ends the line. The position is just past the CR,
                                // and the char just read is checked as the possible start of the
                                // next match.
                                positions.add(pos - 1);  // Position following the lone <cr>
                                match = 0; 
                                if (ch == pattern[0]) {
                                    match++; 
                                }
                            }
                        } else {
                            // Anything else after the pattern does not end a BEGIN IONS line, so
                            // nothing is recorded.
                            match = 0; 
                        }
                    }
                }
            } catch (IOException e) {
                in.close();
                // Returns null on a read error; startSearch then uses a single chunk.
                return null;
            }

            in.close();

        } catch (IOException e) {
            return null;
        }

        return positions;
    }


    /**
    * Scans the file and saves the position of each blank line or line break followed by '#'.
    * @param filename The .dta file being cut into chunks
    */
    public ArrayList<Long> getDtaPositions(String filename) {
        ArrayList <Long> positions = new ArrayList<Long>();

        try { 
            BufferedReader in = new BufferedReader(new FileReader(filename));
            byte ch; 
            int val; 
            long pos = 0; 
            
            try {
                while (true) {
                    val = in.read(); 
                    pos++; 
                    if (val < 0) break; 
                    ch = (byte) val;

                    // For LF followed by LF or '#', the recorded position is the offset of that
                    // second char, just past the first newline. For example, "1\n\n2" records 2.
                    if (ch == 10) { // newline
                        val = in.read(); 
                        pos++; 
                        if (val < 0) break; 
                        ch = (byte) val;
                        if ((ch == 10) || (ch == '#')) { // newline or #(beginning of comment, give as extra spectrum)
                            positions.add(pos - 1); 
                        }
                    } else if (ch == 13) { // carriage return
                        val = in.read(); 
                        pos++; 
                        if (val < 0) break; 
                        ch = (byte) val; 

                        // For CR followed by CR or '#', the offset of the second char is recorded
                        // in the same way.
                        if ((ch == 13) || (ch == '#')) { // carriage return or #(beginning of comment, give as extra spectrum)
                                positions.add(pos - 1); 
                        } else if (ch == 10) { // normal newline

                            val = in.read(); 
                            pos++; 
                            if (val < 0) break; 
                            ch = (byte) val; 
                            if (ch == 13) { // carriage return
                                val = in.read();
                                pos++;
                                if (val < 0) break;
                                ch = (byte) val;
                                if ((ch == 10) || (ch == '#')) { // newline or #(beginning of comment, give as extra spectrum)
                                    // For CR LF CR followed by LF or '#', pos - 2 is the offset of
                                    // the second CR, just past the first CR LF. For example,
                                    // "a\r\n\r\n" records 3.
                                    positions.add(pos - 2);
                                }
                            }
                        }
                    }


                }
            } catch (IOException e) {
                in.close();
                return null;
            }

            in.close();

        } catch (IOException e) {
            return null;
        }

        return positions;
    }


    /**
    * Reads in file character by character to find lines.
    * This also keeps track of the absolute postion in the file.
    */
    public String getLine(BufferedReader in) throws IOException {
        // Returns the line without its terminator, or null at end of file. position then counts
        // through the LF, the CR LF or a lone CR.
        String line = ""; 
        byte ch; 
        int val; 

        while (true) {
            try {
                val = in.read(); 
                if (val < 0) {
                    return null; 
                }
            } catch (IOException e) {
                return null; 
            }

            ch = (byte) val; 
            position++; 

            if (ch == 10) { // newline
                break; 
            } else if (ch == 13) { // carriage return
                // The mark lets a char after a lone CR be pushed back and read as the first char
                // of the next line.
                in.mark(1); 

                try {
                    val = in.read(); 
                    if (val < 0) return null; 
                    ch = (byte) val; 
                } catch (IOException e) {
                    return null; 
                }

                if (ch == 10) {
                    position++; // Include new line, but not carriage return.
                } else {
                    in.reset();
                }
                break; 
            }
            line = line + (char) ch; 
        }

        return line; 
    }



    /**
    * Subclass to monitor executor status and handle errors and clean up.
    */
    private class CoreThreadResultHandler extends DefaultExecuteResultHandler {
        private ExecuteWatchdog watchdog; 
        private int chunk_number; 
        private int core_thread_id; 

        /**
        * Constructor
        */
        public CoreThreadResultHandler(ExecuteWatchdog a_watchdog, int chunk_num, int coreThread_id) {
            watchdog = a_watchdog; 
            chunk_number = chunk_num; 
            core_thread_id = coreThread_id; 
        }


        public CoreThreadResultHandler(int exitValue) {
            super.onProcessComplete(exitValue);
        }


        @Override
        public void onProcessComplete(int exitValue) {
            // Synchronize access to stderr so only one of the core threads
            // is dismantling its stderr stream while the others are processing results.
            synchronized(m_stderrLock) {
                super.onProcessComplete(exitValue);

                // Each process's output is printed only when it ends, under the lock, so the
                // outputs of different chunks do not interleave.
                String executorStdout = getChunkOutStream(core_thread_id).toString();
                String executorStderr = getChunkErrStream(core_thread_id).toString();
                resetChunkStreams(core_thread_id);
                System.out.println(executorStdout);
                System.err.println(executorStderr);

                System.err.println("Done chunk_number= " + chunk_number + " core_id=" + core_thread_id + ": exit value=" + exitValue + ((has_errors[core_thread_id] > 0)? ", has_error=" : ", with_no_error") + ((has_errors[core_thread_id] > 0)? has_errors[core_thread_id] : "")); 

                // Updated under the lock, so only the last handler to finish sees no zeros below.
                completed.set(chunk_number, 1); 

                brataza_frame.multicore_progress[chunk_number] = 100; 

                // Execute next chunk if appropriate and there is one.
                if ((last_chunk < (chunks - 1)) && (!cancel)) { // We can't execute the next chunk if one failed
                    brataza_frame.progress_label.setText("Running multiple cores... (" + (last_chunk + 2) + " of " + chunks + " chunks started)"); 
                    // The next chunk reuses this core's slot and replaces this handler in
                    // resultHandlers.
                    executeChunk(last_chunk + 1, core_thread_id); // will execute 'next' chunk id
                    // The chunk just started is not complete, so there is nothing to merge yet.
                    return; 
                }

                // Wait until all chunks have completed before merging.
                //
                if (completed.indexOf(0) >= 0) {  // Need to wait for all cores to complete
                    return; 
                }

                // All chunks are done, merge the results together.
                //
                brataza_frame.progressbar.setValue(100); 
                brataza_frame.progress_label.setText("Search completed.  Merging results..."); 
                System.err.println("All Done processing total " + chunks + " chunks, merging results.."); 

                // Merging and combining run on this process thread while the lock is held.
                if (!mergeResults("Results", "Results.tops.csv")) {
                    brataza_frame.handleError("Could not merge the chunk results in " + brataza_frame.workfolder_objs);
                    return; 
                } 

                // Make sure that all chunks are merged.
                if (merged.indexOf(0) >= 0) {
                    return; 
                }

                // ALL DONE
                //
                System.err.println("All Done merging, proceeding to combyne results"); 

                resetChunkStreams(core_thread_id);
                brataza_frame.launchCombyner();

            }
        }


        @Override
        public void onProcessFailed(ExecuteException e) {
            synchronized(m_stderrLock) {
                super.onProcessFailed(e);
                cancel = true; // Don't proceed with any more since one has failed.

                String errMsg = "";
                boolean show_system_dialog = false;

                String executorStdout = getChunkOutStream(core_thread_id).toString();
                String executorStderr = getChunkErrStream(core_thread_id).toString();
                resetChunkStreams(core_thread_id);


                // A process killed by terminate is reported as canceled instead of having its
                // output searched for a message.
                if (watchdog != null && watchdog.killedProcess()) {
                    errMsg = "The process core=" + core_thread_id + " has been canceled.";
                } else {
                    errMsg = Utils.extractErrorMessageFromInputs(executorStdout, executorStderr); 
                    if (errMsg.isEmpty()) {
                        errMsg = "The process chunk_number= " + chunk_number + " core_id=" + core_thread_id + " failed to do: " + e.getMessage();
                        // With no message to extract, the system output dialog is opened so the
                        // raw output can be read.
                        show_system_dialog = true; 
                    } else {
                        errMsg = errMsg + " (core_id=" + core_thread_id + ")";
                    }
                }

                System.out.println(executorStdout);
                System.err.println(executorStderr);

                if (errMsg.length() > 0) {
                    System.err.println(errMsg);
                    if (!brataza_frame.exitAfterRun) {
                        // In the GUI only the first failure shows dialogs; later failures only go
                        // to stderr.
                        if (getChunkFirstError().isEmpty()) {
                            setChunkFirstError(errMsg);
                            if (show_system_dialog)
                                Brataza.open_dialog(brataza_frame.getSystemOutDiag());
                            Utils.showErrorDialog(brataza_frame, errMsg);
                        }
                    } else {
                        // In batch mode every failure goes to handleError, but only the first ends
                        // the run.
                        brataza_frame.handleError(errMsg); 
                    }
                }

                // Kills the other running chunks and ends the run as failed; later calls change
                // nothing.
                brataza_frame.terminateSearch(); 
            }
        }
    }

} // End class Dispatcher
