/*
 * Starts the two stand-ins: the cloud identity server (CloudServerStub) and Active Directory
 * (ActiveDirectoryStub). Arguments: [cloud port] [AD port] [client id] [client secret]; the id and
 * secret default to those of the agent's application.yml. Each line "username password" on standard
 * input is sent to the agent as an AD login request.
 */
package stubs;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class Stubs {

    public static void main(String[] args) throws Exception {
        Map<String, Object> agent;
        try (InputStream yml = Stubs.class.getResourceAsStream("/application.yml")) {
            agent = new Yaml().<Map<String, Map<String, Object>>>load(yml).get("agent");
        }
        int cloudPort = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
        int adPort = args.length > 1 ? Integer.parseInt(args[1]) : 10389;
        String clientId = args.length > 2 ? args[2] : (String) agent.get("agent-id");
        String clientSecret = args.length > 3 ? args[3] : (String) agent.get("agent-secret");

        ActiveDirectoryStub.start(adPort);
        System.out.println("Active Directory stand-in listening on ldap://localhost:" + adPort);
        CloudServerStub cloud = new CloudServerStub(cloudPort, clientId, clientSecret);
        cloud.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 2) {
                cloud.sendAdAuthRequest(words[0], words[1]);
            } else if (!line.isBlank()) {
                System.out.println("type: username password");
            }
        }
        Thread.currentThread().join();
    }
}
