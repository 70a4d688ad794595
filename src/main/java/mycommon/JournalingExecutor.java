/*
 * Brackets each external command run through the commons-exec executor with a begin and an end
 * record in a JSON trace, appended to every file in a shared list. initTraceLogging sets the
 * files, resets the id counter and the clock, and writes the opening of the "traceEvents" array.
 * Each execute writes a "B" event before the process runs and an "E" event after it ends, and for
 * asynchronous runs the end event is written when the handler is notified. finalizeTraceLogging
 * closes the array and drops the file list. All state is static, so every instance shares one
 * counter, one clock and one file list.
 */
package mycommon;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteResultHandler;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JournalingExecutor extends DefaultExecutor {
    private static Date s_firstStartTime;
    /**
     * Ids start at 1 after a reset; each command takes the next id, which also serves as the
     * event's pid.
     */
    private static int s_idCounter = 0;

    private static List<String> s_logFileNames;

    public static void initTraceLogging(List<String> logFileNames) {
        s_logFileNames = logFileNames;
        s_idCounter = 0;

        initStartTime(true);

        print("{\"traceEvents\": [");
    }

    public static void finalizeTraceLogging() {
        print("\n]}");
        s_logFileNames = null;
    }

    private static void printStart(int id, CommandLine command) {
        JSONObject jo = new JSONObject();
        File f = new File(command.getExecutable());
        jo.put("name", f.getName());
        JSONArray argsArray = new JSONArray();
        for (String arg : command.getArguments()) {
            argsArray.add(Utils.obfuscateCommandLineArgument(arg));
        }
        jo.put("args", argsArray);

        jo.put("pid", String.valueOf(id));
        jo.put("ph", "B");
        // The timestamp is in microseconds since s_firstStartTime, so a gap of 2 ms gives 2000.
        jo.put("ts", String.valueOf((new Date().getTime() - s_firstStartTime.getTime()) * 1000));

        // Only the begin event with id 1 has no leading comma, which keeps the array valid JSON;
        // after a reset the first run writes "{...}" and its end event writes ",{...}".
        print((id > 1 ? "," : "") + jo.toString());
    }

    private static void printFinish(int id) {
        JSONObject jo = new JSONObject();
        jo.put("pid", String.valueOf(id));
        jo.put("ph", "E");
        jo.put("ts", String.valueOf((new Date().getTime() - s_firstStartTime.getTime()) * 1000));

        print("," + jo.toString());
    }

    /**
     * Being an inner class lets the instance's execute create it. The constructor takes the id and
     * writes the begin event, so it is written before super.execute starts the process.
     */
    private class HandlerWrapper implements ExecuteResultHandler {
        private final ExecuteResultHandler m_wrappedHandler;
        private final int m_currentId;

        public HandlerWrapper(ExecuteResultHandler wrappedHandler, CommandLine command) {
            m_wrappedHandler = wrappedHandler;
            m_currentId = ++s_idCounter;

            printStart(m_currentId, command);
        }

        private void onFinish() {
            printFinish(m_currentId);
        }

        @Override
        public void onProcessComplete(int exitValue) {
            // The end event is written before the caller's handler runs, both on success and on
            // failure.
            onFinish();
            m_wrappedHandler.onProcessComplete(exitValue);
        }

        @Override
        public void onProcessFailed(ExecuteException e) {
            onFinish();
            m_wrappedHandler.onProcessFailed(e);
        }
    }

    /**
     * The method is synchronized so that writes from handlers finishing on other threads happen
     * one at a time. A write error goes to stderr and is not rethrown, so tracing never stops a
     * command.
     */
    private static synchronized void print(String text) {
        try {
            Utils.writeToFiles(s_logFileNames, text + "\n", true);
        } catch (IOException e) {
            System.err.println("Could not write the trace log: " + e.getMessage());
        }
    }

    private static void initStartTime(Boolean force) {
        // With force the clock restarts; otherwise it is set only once, so a run before
        // initTraceLogging still gets a base time.
        if (force || s_firstStartTime == null) {
            s_firstStartTime = new Date();
        }
    }

    @Override
    public int execute(CommandLine command) throws ExecuteException, IOException {
        initStartTime(false);

        int currentId = ++s_idCounter;

        printStart(currentId, command);

        int result;
        try {
            result = super.execute(command);
        } finally {
            printFinish(currentId);
        }

        return result;
    }

    @Override
    public void execute(CommandLine command, ExecuteResultHandler handler) throws ExecuteException, IOException {
        initStartTime(false);

        super.execute(command, new HandlerWrapper(handler, command));
    }
}
