/*
 * Stand-in for the maker's NB TCP relay (the server GlinkAgent connects to): UTF-8 text lines.
 *   client: LOGIN <userId>             server: LOGIN OK | LOGIN FAIL <reason>
 *   client: SEND <deviceId> <payload>  hex frame -> the board's replies come back as DATA lines;
 *                                      any other payload is an OTA URL handed to the board
 *   server: DATA <deviceId> <hexFrame> replies and unsolicited board frames (OTA progress, pushes)
 *   server: STATE <deviceId> <1|0>     online changes of devices this connection talked to
 *   client: PING                       server: PONG
 * Commands other than LOGIN and PING are ignored until the login succeeded.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class RelayServer {

    private final ServerSocket serverSocket;
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();

    RelayServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "standin-relay");
        t.setDaemon(true);
        t.start();
    }

    int getPort() {
        return serverSocket.getLocalPort();
    }

    void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // already closed
        }
        for (Connection c : connections) {
            c.close();
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Connection c = new Connection(serverSocket.accept());
                connections.add(c);
                Thread t = new Thread(c, "standin-relay-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (serverSocket.isClosed()) {
                    return;
                }
            }
        }
    }

    private final class Connection implements Runnable, RelayBoard.Listener {
        private final Socket socket;
        private final Writer out;
        private final Set<String> devices = ConcurrentHashMap.newKeySet();
        private volatile String userId;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        @Override
        public void run() {
            RelayBoard.addListener(this);
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    command(line.trim());
                }
            } catch (IOException ignored) {
                // the client went away
            } finally {
                close();
            }
        }

        private void command(String line) {
            String[] parts = line.split("\\s+", 3);
            switch (parts[0]) {
                case "LOGIN":
                    if (parts.length >= 2 && Accounts.userExists(parts[1])) {
                        userId = parts[1];
                        write("LOGIN OK");
                    } else {
                        write("LOGIN FAIL no such user");
                    }
                    break;
                case "PING":
                    write("PONG");
                    break;
                case "SEND":
                    if (userId == null || parts.length < 3) {
                        return;
                    }
                    String deviceId = parts[1];
                    String payload = parts[2].trim();
                    devices.add(deviceId);
                    RelayBoard board = RelayBoard.of(deviceId);
                    if (payload.matches("[0-9A-Fa-f]+")) {
                        List<String> replies = board.handle(payload);
                        for (String reply : replies) {
                            write("DATA " + deviceId + " " + reply);
                        }
                    } else {
                        board.startOta(payload);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onFrame(String deviceId, String hexFrame) {
            if (devices.contains(deviceId)) {
                write("DATA " + deviceId + " " + hexFrame);
            }
        }

        @Override
        public void onOnline(String deviceId, boolean online) {
            if (devices.contains(deviceId)) {
                write("STATE " + deviceId + " " + (online ? "1" : "0"));
            }
        }

        private synchronized void write(String line) {
            try {
                out.write(line + "\n");
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            RelayBoard.removeListener(this);
            connections.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
