/*
 * Stand-in for the face terminal (a device): a TCP server on 127.0.0.1 that reads one line a connection,
 * unkeys it with its password when it has one (XOR with the 8-character key that the terminal's protocol
 * derives from the password), sets its clock from a SetDateTime command and answers one line, keyed the
 * same way. A line it cannot read gets a failure answer and leaves the clock alone.
 *   java -cp target/classes standin.FaceTerminalStandIn 9922 [password]
 */
package standin;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FaceTerminalStandIn extends Thread {
    private static final Pattern SET_DATE_TIME =
            Pattern.compile("SetDateTime\\(date=\"(\\d{4}-\\d\\d-\\d\\d)\" time=\"(\\d\\d:\\d\\d:\\d\\d)\"\\)");

    /** Each value its clock was set to, "yyyy-MM-dd HH:mm:ss". */
    public final List<String> clockSets = new CopyOnWriteArrayList<>();
    /** Each line it could not read. */
    public final List<String> unreadable = new CopyOnWriteArrayList<>();
    private final ServerSocket server;
    private final char[] key;

    /** Port 0 takes a free port; an empty password means commands come unkeyed. */
    public FaceTerminalStandIn(int port, String password) throws Exception {
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        key = password.isEmpty() ? null : new char[8];
        for (int i = 0; key != null && i < 8; i++) {
            key[i] = (char) ((i < password.length() ? password.charAt(i) : 0) + ((1 << i) >> 1));
        }
        setDaemon(true);
    }

    public static void main(String[] args) throws Exception {
        FaceTerminalStandIn terminal = new FaceTerminalStandIn(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "");
        System.out.println("listening on 127.0.0.1:" + terminal.getPort());
        terminal.run();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private String xor(String text) {
        if (key == null) {
            return text;
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= key[i % 8];
        }
        return new String(chars);
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
                StringBuilder line = new StringBuilder();
                for (int c; (c = in.read()) != -1 && c != '\n'; ) {
                    line.append((char) c);
                }
                Matcher command = SET_DATE_TIME.matcher(xor(line.toString()));
                String answer;
                if (command.matches()) {
                    clockSets.add(command.group(1) + " " + command.group(2));
                    System.out.println("clock set to " + command.group(1) + " " + command.group(2));
                    answer = "Return(result=\"success\")";
                } else {
                    unreadable.add(line.toString());
                    System.out.println("cannot read: " + line);
                    answer = "Return(result=\"failed\")";
                }
                Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                out.write(xor(answer) + "\n");
                out.flush();
            } catch (Exception e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void close() throws Exception {
        server.close();
    }
}
