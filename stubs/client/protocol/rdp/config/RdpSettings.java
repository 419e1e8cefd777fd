/*
 * Stand-in for the RDP protocol library's connection settings: a small replacement that holds the
 * fields the remote view fills in. Not the real library.
 */
package client.protocol.rdp.config;

public class RdpSettings {
    public String server;
    public int port = 3389;
    public String user;
    public String password;
    public String domain;
    public int width;
    public int height;
    public int colorDepth = 16;
    public boolean soundEnabled;
    /** Receive buffer size in KiB. */
    public int bufferSize = 6;
    public boolean legacyMode;
    public long keyboardLayoutId = 1033L;
    public int credSspMode = 1;
    public String shell;
    public boolean remoteApp;
    public String remoteAppProgram;
    public String workingDir;
    public String remoteAppWorkingDir;

    public void setColorDepth(int depth) {
        colorDepth = depth;
    }
}
