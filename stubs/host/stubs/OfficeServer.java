// Stand-in for the office's FTP server: MockFtpServer's FakeFtpServer on this machine, serving the sample
// office data of stubs/office in /office to one user, and keeping what the phone sends.
package stubs;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

public final class OfficeServer {
    public static final String USER = "agent", PASSWORD = "Office-2026", DIRECTORY = "/office";
    private final FakeFtpServer server = new FakeFtpServer();
    private final UnixFakeFileSystem files = new UnixFakeFileSystem();

    /** Starts the server with the sample office data and points the app's server_* settings at it. */
    public static OfficeServer start(Context app) throws Exception {
        OfficeServer office = new OfficeServer();
        office.files.add(new DirectoryEntry(DIRECTORY));
        for (File file : new File("stubs/office").listFiles()) {
            FileEntry entry = new FileEntry(DIRECTORY + "/" + file.getName());
            entry.setContents(Files.readAllBytes(file.toPath()));
            office.files.add(entry);
        }
        office.server.setFileSystem(office.files);
        office.server.addUserAccount(new UserAccount(USER, PASSWORD, "/"));
        office.server.setServerControlPort(0);
        office.server.start();
        for (int i = 0; i < 100 && !office.server.isStarted(); i++) Thread.sleep(20);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_address", "127.0.0.1")
                .putString("server_port", String.valueOf(office.server.getServerControlPort()))
                .putString("server_login", USER).putString("server_password", PASSWORD)
                .putString("server_directory", DIRECTORY).commit();
        return office;
    }

    /** A file on the server, or null. */
    public byte[] file(String name) throws Exception {
        FileEntry entry = (FileEntry) files.getEntry(DIRECTORY + "/" + name);
        if (entry == null) return null;
        try (InputStream input = entry.createInputStream()) { return input.readAllBytes(); }
    }

    /** Puts a file on the server, as the office does for the next exchange. */
    public void put(String name, byte[] contents) {
        if (files.exists(DIRECTORY + "/" + name)) files.delete(DIRECTORY + "/" + name);
        FileEntry entry = new FileEntry(DIRECTORY + "/" + name);
        entry.setContents(contents);
        files.add(entry);
    }

    public void stop() {
        server.stop();
    }
}
