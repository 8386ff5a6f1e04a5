/*
 * Stand-in for the verification server: an HTTP server on 127.0.0.1 that answers each GET with the result
 * code for the CWRNO it is asked about: 1 for the CWR numbers it was started with as verified, 0 for any other.
 *   java -cp target/classes standin.VerificationServerStandIn 8080 CWR00012345 [more CWR numbers]
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VerificationServerStandIn {
    /** The query of each request, as it arrived. */
    public final List<String> queries = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /** Port 0 takes a free port. */
    public VerificationServerStandIn(int port, final String... verifiedCwrNumbers) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            queries.add(query);
            String cwrNo = "";
            for (String pair : query.split("&")) {
                if (pair.startsWith("CWRNO=")) {
                    cwrNo = pair.substring("CWRNO=".length());
                }
            }
            byte[] body = (Arrays.asList(verifiedCwrNumbers).contains(cwrNo) ? "1" : "0").getBytes(StandardCharsets.UTF_8);
            System.out.println(query + " -> " + new String(body, StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public static void main(String[] args) throws Exception {
        VerificationServerStandIn server = new VerificationServerStandIn(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("listening on 127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
