/*
 * Sends product, version, machine and registered-user details to an update service as one JSON
 * POST, and turns the reply into an UpdateCheckResult. Host address and host name come from the
 * local host lookup and fall back to "Unknown". The update.service.url system property, when set,
 * replaces the built-in service location. The first response line that parses as a JSON object
 * supplies the flag, message and URL. Any failure, or a reply without such a line, yields a result
 * with no update required and empty strings, so callers always get a non-null result.
 */
package mycommon;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Class for dealing with Web Services.
 */
public class WebServices {
    private static final String CHECK_UPDATE_WEB_SERVICE_LOCATION = "https://updates.example/checkupdate";

    /**
     * The name and organisation fields are read from the activation object's stored values.
     */
    public static UpdateCheckResult checkUpdate(ActivationBase activation, String productName, String versionInfo, String clientMetaInfo, String machineKey) {
        InetAddress ipAddress = null;
        try {
            ipAddress = InetAddress.getLocalHost();
        } catch (UnknownHostException ex) {
            System.err.println("Unable to get IP Address.");
            System.err.println(ex.getMessage());
        }

        // If the lookup failed, both the address and the host name are reported as "Unknown".
        String ipAddressString = (ipAddress != null) ? (ipAddress.getHostAddress()) : "Unknown";
        String hostName = (ipAddress != null) ? (ipAddress.getCanonicalHostName()) : "Unknown";

        JSONObject json = new JSONObject();
        json.put("FIRST_NAME", activation.loadFirstFromPrefs());
        json.put("LAST_NAME", activation.loadLastFromPrefs());
        json.put("ORG_NAME", activation.loadOrgFromPrefs());
        json.put("PRODUCT_NAME", productName);
        json.put("MACHINE_HASH", machineKey);
        json.put("VERSION_NAME", versionInfo);
        json.put("CLIENT_IP_INFO", ipAddressString);
        json.put("CLIENT_HOST_INFO", hostName);
        json.put("CLIENT_META_INFO", clientMetaInfo);

        // Echoes the outgoing request body to standard output.
        System.out.println(json.toString());

        // Set only as the connect timeout, so it bounds establishing the connection (2000 ms, two
        // seconds), not the wait for the reply.
        int HTTP_TIME_OUT_IN_MILLISECONDS = 2000;

        RequestConfig config = RequestConfig.custom().setConnectTimeout(HTTP_TIME_OUT_IN_MILLISECONDS)
                .build();

        CloseableHttpClient client = HttpClientBuilder.create().setDefaultRequestConfig(config).build();

        String server_url = System.getProperty("update.service.url", CHECK_UPDATE_WEB_SERVICE_LOCATION);
        HttpPost post = new HttpPost(server_url);

        try {
            StringEntity input = new StringEntity(json.toString());
            post.setEntity(input);
            try {
                HttpResponse response = client.execute(post);
                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                String line = "";
                while ((line = rd.readLine()) != null) {
                    // Lines that do not parse as JSON give null and are skipped; the loop returns
                    // on the first object, so any later lines are ignored.
                    JSONObject jobj = (JSONObject) JSONValue.parse(line);
                    if (jobj == null)
                        continue;
                    String update_flag = (String) jobj.get("UPDATE_REQUIRED");
                    String user_msg = (String) jobj.get("RETURN_MESSAGE");
                    String product_url = (String) jobj.get("RETURN_URL");

                    boolean updateRequired = false;

                    // Only the exact string "true" sets the flag; "TRUE" or "yes" leave it false.
                    if (update_flag.equals("true"))
                        updateRequired = true;

                    UpdateCheckResult result = new UpdateCheckResult(updateRequired, user_msg, product_url);
                    return result;
                }
            } catch (Exception e) {
                // Network, reading and parsing errors from the exchange land here and are only
                // logged, then the quiet fallback below is returned.
                System.err.println("Unable to check for version update.");
                System.err.println(e.getMessage());
            }
        } catch (Exception e) {
            // Covers failures while building the request entity, before anything is sent.
            System.err.println("Unable to check for version update.");
            System.err.println(e.getMessage());
        }

        // Fail Quietly.
        return new UpdateCheckResult(false, "", "");
    }
}
