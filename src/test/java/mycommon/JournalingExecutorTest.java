/*
 * Runs one blocking and one asynchronous command through JournalingExecutor with trace logging on.
 * It then parses the written journal as JSON and checks its begin and end events and that
 * sensitive arguments are masked.
 */
package mycommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.Collections;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JournalingExecutorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void blockingAndAsynchronousCommandsAreJournaledWithHiddenSecrets() throws Exception {
        File journal = new File(tmp.getRoot(), "trace.json");
        // Trace logging is static, so it is started before the executors run and finalized only
        // after both commands finish.
        JournalingExecutor.initTraceLogging(Collections.singletonList(journal.getPath()));
        CommandLine command = new CommandLine("echo");
        command.addArgument("--byosphere-license-key=SECRET-KEY");
        command.addArgument("Jane|Doe|Acme|a1b2c3");
        command.addArgument("rules.txt");

        new JournalingExecutor().execute(command);
        DefaultExecuteResultHandler handler = new DefaultExecuteResultHandler();
        new JournalingExecutor().execute(new CommandLine("true"), handler);
        // Waiting on the handler lets the asynchronous command finish, so its end event is written
        // before the journal is finalized.
        handler.waitFor();
        JournalingExecutor.finalizeTraceLogging();

        String text = Utils.fileToString(journal.getPath());
        JSONArray events = (JSONArray) ((JSONObject) JSONValue.parse(text)).get("traceEvents");
        // Each command adds a begin (B) and an end (E) event sharing one pid, numbered 1 and 2 in
        // run order.
        assertEquals(4, events.size());
        String[][] expected = {{"1", "B"}, {"1", "E"}, {"2", "B"}, {"2", "E"}};
        for (int i = 0; i < 4; i++) {
            JSONObject event = (JSONObject) events.get(i);
            assertEquals(expected[i][0], event.get("pid"));
            assertEquals(expected[i][1], event.get("ph"));
        }
        JSONObject first = (JSONObject) events.get(0);
        assertEquals("echo", first.get("name"));
        // A license key option keeps its name and loses its value, a pipe-separated argument is
        // masked whole, and plain arguments stay as given.
        assertEquals("[\"--byosphere-license-key=********\",\"********\",\"rules.txt\"]", first.get("args").toString());
        // The raw values must not appear anywhere in the file.
        assertFalse(text.contains("SECRET-KEY"));
        assertFalse(text.contains("a1b2c3"));
    }
}
