/*
 * Stand-in for the RDP protocol library's session: a small replacement, not RDP on the wire. It
 * connects over TCP to server:port, logs on with the user, password, domain, desktop size and
 * colour depth, carries each input event with the flags and codes the view made, and reads the
 * server's screen updates (filled rectangles). StandInServer is its peer.
 */
package client.protocol.rdp;

import client.protocol.rdp.config.RdpSettings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

public class RdpSession {
    static final int LOGON = 'L', ACCEPT = 'A', KEY = 'K', MOUSE = 'M', UNICODE = 'C', RESIZE = 'S', UPDATE = 'U';

    /** Receives the screen updates that the server sends. */
    public interface UpdateListener {
        void fillRect(int x, int y, int width, int height, int rgb);
    }

    private final RdpSettings settings;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private volatile boolean connected;

    public RdpSession(RdpSettings settings) {
        this.settings = settings;
    }

    /** Connects and logs on; a logon that the server refuses throws with the server's reason. */
    public void connect() throws IOException {
        socket = new Socket(settings.server, settings.port);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), settings.bufferSize * 1024));
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        out.writeByte(LOGON);
        for (String s : new String[] { settings.user, settings.password, settings.domain }) {
            out.writeUTF(s == null ? "" : s);
        }
        out.writeInt(settings.width);
        out.writeInt(settings.height);
        out.writeInt(settings.colorDepth);
        out.writeInt((int) settings.keyboardLayoutId);
        out.writeBoolean(settings.soundEnabled);
        out.flush();
        if (in.readByte() != ACCEPT) {
            String reason = in.readUTF();
            disconnect();
            throw new IOException(reason);
        }
        connected = true;
    }

    public boolean isConnected() {
        return connected;
    }

    public void sendKey(int flags, int scanCode) throws IOException {
        send(KEY, flags, scanCode);
    }

    public void sendMouse(int type, int flags, int x, int y) throws IOException {
        send(MOUSE, type, flags, x, y);
    }

    public void sendUnicode(int code) throws IOException {
        send(UNICODE, code);
    }

    public void resize(int width, int height) throws IOException {
        send(RESIZE, width, height);
    }

    private synchronized void send(int kind, int... values) throws IOException {
        out.writeByte(kind);
        out.writeByte(values.length);
        for (int value : values) {
            out.writeInt(value);
        }
        out.flush();
    }

    /** Reads one screen update into the listener; false once the server has ended the session. */
    public boolean readUpdate(UpdateListener listener) throws IOException {
        int kind;
        try {
            kind = in.readByte();
        } catch (EOFException e) {
            connected = false;
            return false;
        }
        if (kind != UPDATE) {
            throw new IOException("Unexpected message " + kind);
        }
        listener.fillRect(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
        return true;
    }

    public void disconnect() {
        connected = false;
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
