// Stand-in for DropboxAPI of the Dropbox Android SDK v1 (com.dropbox.client2), which no registry
// serves. The store is a real folder on this machine, named by the system property
// "dropbox.stub.root" (default: java.io.tmpdir + "/dropbox-stub"); paths are relative to it
// ("/Note.txt") and, as on Dropbox, matched without regard to case. Every upload and delete is
// written to a journal in that folder (one line: sequence number, op, path), and a delta cursor is
// the last sequence number seen.
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DropboxAPI<S extends AndroidAuthSession> {

    private static final String JOURNAL = ".journal";

    private final S mSession;

    public DropboxAPI(S session) {
        mSession = session;
    }

    public S getSession() {
        return mSession;
    }

    /**
     * fileLimit, hash, list and rev are ignored, and only a file resolves (a folder gives 404),
     * whereas the SDK asks the server, which also describes folders and can list their contents.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        checkLinked();
        return entry(existing(path));
    }

    public Entry putFileOverwrite(String path, InputStream is, long length, Object listener) throws DropboxException {
        checkLinked();
        return put(path, is);
    }

    /**
     * length, parentRev and listener are ignored, so any existing file is replaced; in the SDK,
     * the server uses parentRev to choose between overwriting and saving a renamed copy.
     */
    public Entry putFile(String path, InputStream is, long length, String parentRev, Object listener) throws DropboxException {
        checkLinked();
        return put(path, is);
    }

    public void delete(String path) throws DropboxException {
        checkLinked();
        synchronized (DropboxAPI.class) {
            File file = existing(path);
            if (!file.delete())
                throw new DropboxException("Could not delete " + path);
            record("delete", file);
        }
    }

    /**
     * rev and listener are ignored, so the current local file is always copied, whereas the SDK
     * can fetch a given revision.
     */
    public void getFile(String path, String rev, OutputStream os, Object listener) throws DropboxException {
        checkLinked();
        try {
            Files.copy(existing(path).toPath(), os);
            os.flush();
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }

    /** Every path changed since the cursor (all current files for a null cursor); a deleted path has null metadata. */
    public DeltaPage<Entry> delta(String cursor) throws DropboxException {
        checkLinked();
        synchronized (DropboxAPI.class) {
            List<String> journal = journal();
            long last = journal.isEmpty() ? 0 : Long.parseLong(journal.get(journal.size() - 1).split("\t")[0]);
            Map<String, File> changed = new LinkedHashMap<>();
            if (cursor == null) {
                for (File file : root().listFiles())
                    if (file.isFile() && !file.getName().equals(JOURNAL))
                        changed.put(relative(file).toLowerCase(Locale.ROOT), file);
            } else {
                long since;
                try {
                    since = Long.parseLong(cursor);
                } catch (NumberFormatException e) {
                    throw new DropboxException("Bad cursor " + cursor);
                }
                if (since < 0 || since > last)
                    throw new DropboxException("Bad cursor " + cursor);
                for (String line : journal) {
                    String[] parts = line.split("\t", 3);
                    if (Long.parseLong(parts[0]) > since) {
                        String lcPath = parts[2].toLowerCase(Locale.ROOT);
                        changed.remove(lcPath);
                        changed.put(lcPath, find(parts[2]));
                    }
                }
            }
            List<DeltaEntry<Entry>> entries = new ArrayList<>();
            for (Map.Entry<String, File> change : changed.entrySet()) {
                File file = change.getValue();
                entries.add(new DeltaEntry<>(change.getKey(), file.isFile() ? entry(file) : null));
            }
            return new DeltaPage<>(entries, String.valueOf(last));
        }
    }

    private void checkLinked() throws DropboxException {
        if (!mSession.isLinked())
            throw new DropboxException("Dropbox session is not linked");
    }

    private static synchronized Entry put(String path, InputStream is) throws DropboxException {
        File file = find(path);
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new DropboxException(e);
        }
        record("put", file);
        return entry(file);
    }

    private static File root() throws DropboxException {
        File root = new File(System.getProperty("dropbox.stub.root", System.getProperty("java.io.tmpdir") + "/dropbox-stub"));
        if (!root.isDirectory() && !root.mkdirs())
            throw new DropboxException("Cannot make the store folder " + root);
        return root;
    }

    /** The stored file for a path, matched without regard to case; a new file if there is none. */
    private static File find(String path) throws DropboxException {
        File file = new File(root(), path);
        File[] siblings = file.getParentFile().listFiles();
        if (!file.exists() && siblings != null)
            for (File sibling : siblings)
                if (sibling.getName().equalsIgnoreCase(file.getName()))
                    return sibling;
        return file;
    }

    private static File existing(String path) throws DropboxException {
        File file = find(path);
        if (!file.isFile())
            throw new DropboxServerException(404);
        return file;
    }

    private static String relative(File file) throws DropboxException {
        return file.getAbsolutePath().substring(root().getAbsolutePath().length()).replace(File.separatorChar, '/');
    }

    private static List<String> journal() throws DropboxException {
        File journal = new File(root(), JOURNAL);
        try {
            return journal.exists() ? Files.readAllLines(journal.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList();
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }

    private static synchronized void record(String op, File file) throws DropboxException {
        List<String> journal = journal();
        long seq = journal.isEmpty() ? 1 : Long.parseLong(journal.get(journal.size() - 1).split("\t")[0]) + 1;
        String line = seq + "\t" + op + "\t" + relative(file) + "\n";
        try {
            Files.write(new File(root(), JOURNAL).toPath(), line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }

    /** The modified date in the form the server sends, e.g. "Sat, 21 Aug 2010 22:31:20 +0000". */
    private static Entry entry(File file) {
        Entry entry = new Entry();
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        entry.modified = format.format(new Date(file.lastModified()));
        return entry;
    }

    public static class Entry {
        public String modified;
    }

    public static class DeltaPage<MD> {
        public final List<DeltaEntry<MD>> entries;
        public final String cursor;

        public DeltaPage(List<DeltaEntry<MD>> entries, String cursor) {
            this.entries = entries;
            this.cursor = cursor;
        }
    }

    public static class DeltaEntry<MD> {
        public final String lcPath;
        public final MD metadata;

        public DeltaEntry(String lcPath, MD metadata) {
            this.lcPath = lcPath;
            this.metadata = metadata;
        }
    }
}
