/*
 * Starts a local update server in a child process, takes its port from the first line it prints,
 * and points WebServices.checkUpdate at it through the update.service.url system property. One
 * test asks with a version older than the server's latest and one equal to it; the other aims at a
 * port with no listener and expects a result that asks for no update and carries an empty message.
 */
package mycommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WebServicesTest {
    private static Process server;
    private static String address;
    /**
     * The empty anonymous subclass gives an ActivationBase instance to pass to checkUpdate.
     */
    private static final ActivationBase activation = new ActivationBase("com/pmi/update_test", false, "") {};

    // The stand-in update service on this machine, latest version 6.0.
    @BeforeClass
    public static void startUpdateServer() throws Exception {
        server = new ProcessBuilder("java", "stubs/update-server/UpdateServer.java", "0", "6.0", "http://localhost/get")
                .redirectErrorStream(true).start();
        // The first output line must contain "port N"; the replaceAll keeps only N to build the
        // address.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        address = "http://127.0.0.1:" + line.replaceAll(".*port (\\d+).*", "$1") + "/checkupdate";
    }

    @AfterClass
    public static void stopUpdateServer() {
        server.destroy();
        // Clearing the property stops later tests in the same JVM from reaching a server that is
        // gone.
        System.clearProperty("update.service.url");
    }

    @Test
    public void checkUpdateAsksTheServiceTheSettingNames() {
        System.setProperty("update.service.url", address);

        UpdateCheckResult old = WebServices.checkUpdate(activation, "Brataza", "5.2.0", "test", "");
        assertTrue(old.isUpdateRequired());
        assertEquals("Version 6.0 is available.\nhttp://localhost/get", old.getOutputMessage());

        // A version equal to the server's latest needs no update.
        assertFalse(WebServices.checkUpdate(activation, "Brataza", "6.0", "test", "").isUpdateRequired());
    }

    @Test
    public void serviceThatDoesNotAnswerGivesNoUpdate() {
        System.setProperty("update.service.url", "http://127.0.0.1:1/checkupdate");

        UpdateCheckResult result = WebServices.checkUpdate(activation, "Brataza", "1.0", "test", "");

        assertFalse(result.isUpdateRequired());
        assertEquals("", result.getMessage());
    }
}
