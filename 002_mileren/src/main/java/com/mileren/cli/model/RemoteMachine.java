/*
 * Wraps one JSch SSH session to a single host, opened with either a password or a key file.
 * connect must run before any transfer or command, since those methods only pass the current
 * session to SSHUtils. sessionLock serializes connect and disconnect, which replace or clear the
 * shared session field.
 */
package com.mileren.cli.model;

import com.mileren.cli.utils.gsctl.SSHUtils;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class RemoteMachine {
    private String user;
    private String password;
    private String host;
    private int port;
    private String keyFilePath;
    private String keyPassword;
    private Session session;

    private final Object sessionLock = new Object();

    /**
     * Password constructor; keyFilePath and keyPassword stay null.
     */
    public RemoteMachine(String host, int port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    /**
     * Key constructor; password stays null, which is what makes connect choose key authentication.
     */
    public RemoteMachine(String host, int port, String user, String keyFilePath, String keyPassword) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.keyFilePath = keyFilePath;
        this.keyPassword = keyPassword;
    }

    /**
     * A non-null password selects password login; otherwise the key file and its passphrase are
     * used. The timeout is passed through to SSHUtils unchanged.
     */
    public void connect(long timeout) throws Exception {
        synchronized (sessionLock) {
            if (password != null) {
                session = SSHUtils.createSession(user, host, port, password, timeout);
            } else {
                session = SSHUtils.createSession(user, host, port, keyFilePath, keyPassword, timeout);
            }
        }
    }

    public void uploadFile(File localFile, String remotePath) throws IOException, JSchException {
        SSHUtils.uploadFile(session, localFile, remotePath);
    }

    public void uploadDirectory(File localFile, String remotePath) throws IOException, JSchException, InterruptedException {
        SSHUtils.uploadDirectory(session, localFile, remotePath);
    }

    public void downloadFile(String remotePath, File localFile) throws IOException, JSchException {
        SSHUtils.downloadFile(session, remotePath, localFile);
    }

    public void runCommand(File logFile, String remoteWorkDir, Properties env, String command) throws Exception {
        SSHUtils.runCommand(session, logFile, remoteWorkDir, env, command);
    }

    /**
     * Clears the field after disconnecting, so a second call does nothing and later transfers
     * receive a null session.
     */
    public void disconnect() {
        synchronized (sessionLock) {
            if (session != null) {
                session.disconnect();
                session = null;
            }
        }
    }

    public String getHost() {
        return host;
    }
}
