/*
 * Opens JSch sessions, by password or by key file, through one shared connect helper with the
 * given timeout. The other methods run SFTP transfers or exec commands on a session the caller
 * passes in. Each transfer opens its own SFTP channel and disconnects it in finally, so one
 * session can serve many calls in turn. Sessions are never closed in this class; closing them is
 * up to the caller.
 */
package com.mileren.cli.utils.gsctl;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * SSH sessions to the cluster's machines: file transfer over SFTP and remote commands.
 */
public class SSHUtils {

    public static Session createSession(String user, String host, int port, String password, long timeoutMs) throws JSchException {
        Session session = new JSch().getSession(user, host, port);
        session.setPassword(password);
        return connect(session, timeoutMs);
    }

    /**
     * The key file and its passphrase are added as an identity on a new JSch, so each session gets
     * its own identity set.
     */
    public static Session createSession(String user, String host, int port, String keyFilePath, String keyPassword, long timeoutMs) throws JSchException {
        JSch jsch = new JSch();
        jsch.addIdentity(keyFilePath, keyPassword);
        return connect(jsch.getSession(user, host, port), timeoutMs);
    }

    private static Session connect(Session session, long timeoutMs) throws JSchException {
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect((int) timeoutMs);
        return session;
    }

    public static void uploadFile(Session session, File file, String remotePath) throws IOException, JSchException {
        ChannelSftp sftp = openSftp(session);
        try {
            sftp.put(file.getAbsolutePath(), remotePath);
        } catch (SftpException e) {
            // SftpException is rewrapped as IOException with the cause kept, so callers handle one
            // checked type for transfer failures.
            throw new IOException("Could not upload " + file + " to " + remotePath, e);
        } finally {
            // The channel is disconnected on success and on failure alike.
            sftp.disconnect();
        }
    }

    /**
     * Copies the directory's content, recursively, into the remote directory, which is created.
     */
    public static void uploadDirectory(Session session, File directory, String remotePath) throws IOException, JSchException, InterruptedException {
        ChannelSftp sftp = openSftp(session);
        try {
            upload(sftp, directory, remotePath);
        } catch (SftpException e) {
            throw new IOException("Could not upload " + directory + " to " + remotePath, e);
        } finally {
            sftp.disconnect();
        }
    }

    private static void upload(ChannelSftp sftp, File directory, String remotePath) throws SftpException, InterruptedException {
        try {
            // Every SftpException from mkdir is ignored, including the one for an existing
            // directory; if the directory could not be made, the later put into it fails instead.
            sftp.mkdir(remotePath);
        } catch (SftpException exists) {
            // already there
        }
        // listFiles returns null when the path is not a readable directory; that case counts as
        // empty, so nothing beyond the mkdir happens.
        File[] files = directory.listFiles();
        for (File file : files == null ? new File[0] : files) {
            // Checked before each entry, so an interrupt stops a large upload between files;
            // Thread.interrupted clears the flag before the InterruptedException is thrown.
            if (Thread.interrupted())
                throw new InterruptedException();
            // Remote paths always use '/'. For example, remotePath /opt/app and a local
            // subdirectory conf holding a.yml give /opt/app/conf/a.yml through the recursive call.
            String target = remotePath + "/" + file.getName();
            if (file.isDirectory())
                upload(sftp, file, target);
            else
                sftp.put(file.getAbsolutePath(), target);
        }
    }

    /**
     * Downloads the remote file into the local directory, or to the local file when it is not a directory.
     */
    public static void downloadFile(Session session, String remotePath, File local) throws IOException, JSchException {
        ChannelSftp sftp = openSftp(session);
        // For example, local /tmp and remote /var/log/x.log write /tmp/x.log. A local path that is
        // not an existing directory is used as the file itself.
        File target = local.isDirectory() ? new File(local, new File(remotePath).getName()) : local;
        // The local file is created or truncated before the transfer starts, so a failed get
        // leaves it empty or partial.
        try (OutputStream out = new FileOutputStream(target)) {
            sftp.get(remotePath, out);
        } catch (SftpException e) {
            throw new IOException("Could not download " + remotePath, e);
        } finally {
            sftp.disconnect();
        }
    }

    /**
     * Runs the command in the remote directory with the given environment exported, appending its
     * output to the log file; fails when it exits with a non-zero status.
     */
    public static void runCommand(Session session, File logFile, String remoteWorkDir, Properties env, String command) throws Exception {
        // Builds one shell line: each env property is exported first, then the cd, then the
        // command. For example, env {A=x}, directory /w and command ls give export A='x'; cd '/w'
        // && ls.
        StringBuilder script = new StringBuilder();
        // A single quote inside a value is written as '\'' so the value stays one single-quoted
        // word; for example, it's becomes 'it'\''s'.
        if (env != null)
            for (String name : env.stringPropertyNames())
                script.append("export ").append(name).append("='").append(env.getProperty(name).replace("'", "'\\''")).append("'; ");
        // With &&, the command runs only if the cd succeeds; otherwise the failed cd's status
        // becomes the exit status.
        if (remoteWorkDir != null)
            script.append("cd '").append(remoteWorkDir).append("' && ");
        script.append(command);

        ChannelExec channel = (ChannelExec) session.openChannel("exec");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        channel.setCommand(script.toString());
        // stdout and stderr share one buffer, so the log and the error message hold both streams
        // together.
        channel.setOutputStream(output);
        channel.setErrStream(output);
        channel.connect();
        try {
            // Polls every 100 ms until the remote side closes the channel. There is no time limit,
            // so the call waits as long as the command runs, and an interrupt ends the wait with
            // InterruptedException.
            while (!channel.isClosed())
                Thread.sleep(100);
        } finally {
            channel.disconnect();
            // The log is written in finally, so the output is appended even when the wait is
            // interrupted; parent directories are created first, and true opens the file in append
            // mode.
            if (logFile != null) {
                logFile.getAbsoluteFile().getParentFile().mkdirs();
                try (OutputStream log = new FileOutputStream(logFile, true)) {
                    output.writeTo(log);
                }
            }
        }
        // Reached only when the wait finished normally. The exit status JSch recorded decides
        // success, and on failure the whole buffered output goes into the exception message.
        if (channel.getExitStatus() != 0)
            throw new IOException("Command [" + command + "] on " + session.getHost() + " exited with " + channel.getExitStatus() + ": " + output);
    }

    private static ChannelSftp openSftp(Session session) throws JSchException {
        ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
        sftp.connect();
        return sftp;
    }
}
