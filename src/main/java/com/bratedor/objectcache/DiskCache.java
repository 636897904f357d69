/*
 * Stores strings as files in one directory, each named by the hex SHA-1 of its key, and keeps
 * their total size under maxSize by deleting the least recently touched files. The constructor
 * empties the directory of entries when the stored version file does not match appVersion, then
 * writes the new version. get refreshes a file's modification time, so trimToSize, which runs
 * after each put, removes the least recently read or written entries first. put writes a temporary
 * file and renames it onto the entry's name.
 */
package com.bratedor.objectcache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Strings stored on disk under keys, one file per key in the given directory, up to maxSize
 * bytes in all: past that the least recently used entries are deleted. Entries written under
 * another app version are dropped when the cache is opened.
 */
public class DiskCache {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String VERSION_FILE = "version";

    private final File directory;
    private final long maxSize;

    public DiskCache(File directory, int appVersion, long maxSize) throws IOException {
        this.directory = directory;
        this.maxSize = maxSize;
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Cannot create " + directory);
        File versionFile = new File(directory, VERSION_FILE);
        String version = String.valueOf(appVersion);
        // A missing version file compares as null, so a new directory and one written under
        // another version are both cleared before the version is written.
        if (!version.equals(versionFile.exists() ? read(versionFile) : null)) {
            for (File entry : entries())
                entry.delete();
            write(versionFile, version);
        }
    }

    /**
     * Returns null when there is no entry for the key.
     */
    public synchronized String get(String key) throws IOException {
        File file = fileFor(key);
        if (!file.isFile())
            return null;
        // Reading counts as use for eviction, since trimToSize orders files by lastModified.
        file.setLastModified(System.currentTimeMillis());
        return read(file);
    }

    public synchronized void put(String key, String value) throws IOException {
        File file = fileFor(key);
        File tmp = new File(directory, file.getName() + ".tmp");
        write(tmp, value);
        // If the rename fails, the temporary file is removed and put reports an IOException
        // without trimming.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Cannot write " + file);
        }
        trimToSize();
    }

    private void trimToSize() {
        File[] entries = entries();
        long size = 0;
        for (File entry : entries)
            size += entry.length();
        // Nothing is deleted while the total fits.
        if (size <= maxSize)
            return;
        Arrays.sort(entries, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Oldest first, stopping once the total fits: with maxSize 100 and files of 60 bytes
        // (older) and 50 bytes, the total is 110, and deleting the 60-byte file leaves 50. A file
        // that cannot be deleted still counts toward the total.
        for (int i = 0; i < entries.length && size > maxSize; i++) {
            long length = entries[i].length();
            if (entries[i].delete())
                size -= length;
        }
    }

    private File[] entries() {
        File[] files = directory.listFiles();
        if (files == null)
            return new File[0];
        // Matching files are packed to the front of the same array, and only the first n are
        // copied out.
        int n = 0;
        for (File file : files) {
            if (file.isFile() && !file.getName().equals(VERSION_FILE))
                files[n++] = file;
        }
        return Arrays.copyOf(files, n);
    }

    /**
     * Keys are hashed into file names, so any key gives a valid, short name.
     */
    private File fileFor(String key) {
        try {
            // SHA-1 gives 20 bytes, each written as two hex digits, so every name is 40 characters
            // long.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(UTF8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest)
                name.append(String.format("%02x", b));
            return new File(directory, name.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            // The buffer is sized from the file's length. If the stream ends early, only the bytes
            // actually read are decoded.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0)
                    break;
                read += n;
            }
            return new String(data, 0, read, UTF8);
        } finally {
            in.close();
        }
    }

    private static void write(File file, String value) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(value.getBytes(UTF8));
        } finally {
            out.close();
        }
    }
}
