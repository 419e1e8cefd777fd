/*
 * Stand-in RDP server, for trying and testing the client on this machine: not a real RDP server,
 * it speaks the stand-in protocol of RdpSession. It listens on a port of the loopback address,
 * accepts a logon whose password matches the one it was started with and refuses any other, fills
 * the desktop, draws a small square at each button press, answers a resize with a new fill, and
 * prints every event it receives, one line each.
 *   java -cp target/classes client.protocol.rdp.StandInServer PORT PASSWORD
 */
package client.protocol.rdp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer extends Thread {
    public static final int DESKTOP = 0x0082FF, SQUARE = 0xFFFFFF;

    private final ServerSocket serverSocket;
    private final String password;
    private final PrintStream log;
    private final List<Socket> sessions = new CopyOnWriteArrayList<>();

    public StandInServer(int port, String password, PrintStream log) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.password = password;
        this.log = log;
        setDaemon(true);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), args[1], System.out);
        System.out.println("listening on port " + server.getPort());
        server.run();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override public void run() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                sessions.add(socket);
                new Thread(() -> serve(socket)).start();
            }
        } catch (IOException e) {
            // the server was closed
        }
    }

    /** Stops listening and ends every session. */
    public void close() throws IOException {
        serverSocket.close();
        for (Socket socket : sessions) {
            socket.close();
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            if (in.readByte() != RdpSession.LOGON) {
                return;
            }
            String user = in.readUTF(), pass = in.readUTF(), domain = in.readUTF();
            int width = in.readInt(), height = in.readInt(), depth = in.readInt(), layout = in.readInt();
            boolean sound = in.readBoolean(), accepted = password.equals(pass);
            print("logon user=" + user + " domain=" + domain + " size=" + width + "x" + height + " depth=" + depth
                    + " layout=" + layout + " sound=" + sound + (accepted ? " accepted" : " refused"));
            if (!accepted) {
                out.writeByte('R');
                out.writeUTF("Logon refused for user " + user);
                out.flush();
                return;
            }
            out.writeByte(RdpSession.ACCEPT);
            fill(out, 0, 0, width, height, DESKTOP);
            while (true) {
                int kind = in.readByte();
                int[] v = new int[in.readByte()];
                for (int i = 0; i < v.length; i++) {
                    v[i] = in.readInt();
                }
                if (kind == RdpSession.KEY) {
                    print("key flags=" + v[0] + " code=" + v[1]);
                } else if (kind == RdpSession.MOUSE) {
                    print("mouse type=" + v[0] + " flags=" + v[1] + " x=" + v[2] + " y=" + v[3]);
                    if ((v[1] & 0x8000) != 0) fill(out, v[2] - 4, v[3] - 4, 8, 8, SQUARE);
                } else if (kind == RdpSession.UNICODE) {
                    print("unicode " + v[0]);
                } else if (kind == RdpSession.RESIZE) {
                    print("resize " + v[0] + "x" + v[1]);
                    fill(out, 0, 0, v[0], v[1], DESKTOP);
                }
            }
        } catch (IOException e) {
            print("disconnect");
        }
    }

    private static void fill(DataOutputStream out, int x, int y, int width, int height, int rgb) throws IOException {
        out.writeByte(RdpSession.UPDATE);
        for (int value : new int[] { x, y, width, height, rgb }) {
            out.writeInt(value);
        }
        out.flush();
    }

    private void print(String line) {
        synchronized (log) {
            log.println(line);
            log.flush();
        }
    }
}
