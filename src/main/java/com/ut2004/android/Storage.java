package com.ut2004.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Game-data storage: copying game data in from plain folders or Storage Access
 * Framework trees, exporting files out into a tree, and installing the APK's
 * bundled System files.
 */
final class Storage {
    /**
     * Only static helpers; never instantiated.
     */
    private Storage() { }

    /** One entry of a SAF tree. */
    static final class Doc {
        final String id;
        final String name;
        final boolean dir;
        final long size;

        Doc(String id, String name, boolean dir, long size) {
            this.id = id;
            this.name = name;
            this.dir = dir;
            this.size = size;
        }
    }

    /** Progress callback for long copies — may be null. */
    interface Listener {
        /**
         * @param doneBytes     payload of every file walked so far (copied OR already
         *                      present: total progress toward the end)
         * @param totalBytes    payload of the whole tree
         * @param copiedBytes   bytes actually transferred so far
         * @param relPath       the file currently being looked at
         */
        void onProgress(long doneBytes, long totalBytes, long copiedBytes, String relPath);
    }

    // ---- free space ----

    /** Free bytes on the partition holding {@code dir}, or -1 if unknown. */
    static long freeBytes(File dir) {
        try {
            StatFs fs = new StatFs(dir.getAbsolutePath());
            return fs.getAvailableBytes();
        } catch (Throwable t) {
            // Also covers a path StatFs cannot stat. Callers must treat a negative value as
            // "unknown", not as "full".
            return -1;
        }
    }

    // ---- plain-file install ----

    /** Total payload of a directory tree, in bytes. */
    static long dirSize(File dir) {
        // A missing entry, and a directory that cannot be listed, both count as zero bytes.
        if (dir == null || !dir.exists()) return 0;
        if (dir.isFile()) return dir.length();
        long size = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                size += dirSize(child);
            }
        }
        return size;
    }

    /**
     * Mirror {@code src} into {@code dst}: add and overwrite, never delete.
     *
     * <p>Returns null on success, a message when {@code src} is not a directory,
     * and a human-readable message when a copy dies part-way — a full data
     * partition above all. Files land by way of a {@code .part} sibling and a
     * rename, so an interrupted copy never leaves a truncated file posing as
     * the real thing.
     */
    static String syncTree(File src, File dst, Listener listener) {
        if (src == null || !src.isDirectory()) {
            return "Nothing to copy at " + src;
        }
        long total = dirSize(src);
        // An array so the recursion can update both counters, and so the catch below can still
        // report how much was copied before the failure.
        long[] done = new long[]{0, 0}; // [0] walked, [1] copied
        try {
            copyRecursive(src, dst, src, total, done, listener);
            return null;
        } catch (IOException e) {
            String msg = e.getMessage() == null ? e.toString() : e.getMessage();
            // Matches both the errno name and the plain-text form of an out-of-space error.
            if (msg.contains("ENOSPC") || msg.toLowerCase(Locale.US).contains("no space")) {
                return "Out of space after copying " + human(done[1]) +
                        " — internal storage is full. Free some space, or run the game" +
                        " from the UT2004 folder.";
            }
            return "Stopped after " + human(done[1]) + " copied (" + msg + ")";
        }
    }

    private static void copyRecursive(File src, File dst, File root, long total,
                                      long[] done, Listener listener) throws IOException {
        File[] children = src.listFiles();
        // A directory that cannot be listed is skipped without error.
        if (children == null) return;
        for (File child : children) {
            File target = new File(dst, child.getName());
            if (child.isDirectory()) {
                copyRecursive(child, target, root, total, done, listener);
                continue;
            }
            // A target of the same size counts as already copied.
            if (!target.exists() || target.length() != child.length()) {
                File parent = target.getParentFile();
                // Directories are created only on the way to a file, so empty source directories
                // are not reproduced.
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    throw new IOException("cannot create " + parent);
                }
                copyFile(child, target);
                done[1] += child.length();
            }
            // Example: three 10 MB files, one already present, end with done[0] = 30 MB and
            // done[1] = 20 MB.
            done[0] += child.length();
            if (listener != null) {
                listener.onProgress(done[0], total, done[1], rel(root, child));
            }
        }
    }

    /** Copy one file through a .part sibling, renamed into place when complete. */
    private static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            copyStream(in, dst);
        } finally {
            try { in.close(); } catch (IOException ignored) { }
        }
    }

    /** Stream {@code in} into {@code dst} through a .part sibling and a rename:
     *  the target exists only once complete, and a failed copy, replace or rename
     *  removes the .part. */
    static void copyStream(InputStream in, File dst) throws IOException {
        // The .part file sits in the same directory as dst, so the final rename never crosses
        // directories.
        File part = new File(dst.getAbsolutePath() + ".part");
        OutputStream out = new FileOutputStream(part);
        try {
            byte[] buf = new byte[65536];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
        } catch (IOException e) {
            // A failed read or write, such as on a full partition, removes the partial .part.
            try { out.close(); } catch (IOException ignored) { }
            part.delete();
            throw e;
        } finally {
            try { out.close(); } catch (IOException ignored) { }
        }
        // If the old file cannot be removed, the finished .part is deleted, so no stray sibling is
        // left behind.
        if (dst.exists() && !dst.delete()) {
            part.delete();
            throw new IOException("cannot replace " + dst);
        }
        if (!part.renameTo(dst)) {
            part.delete();
            throw new IOException("cannot finalize " + dst);
        }
    }

    /**
     * Copy one loose file into an exact destination path, through the .part
     * sibling and rename. Returns null on success, a message on failure, and
     * null-with-nothing-done when {@code src} is not a file.
     */
    static String copyFileInto(File src, File dst) {
        if (src == null || !src.isFile()) return null;
        try {
            File parent = dst.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("cannot create " + parent);
            }
            copyFile(src, dst);
            return null;
        } catch (IOException e) {
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    /** Delete a tree completely. Returns whether everything was removed. */
    static boolean deleteTree(File dir) {
        // Something that does not exist counts as already removed.
        if (dir == null || !dir.exists()) return true;
        boolean ok = true;
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    // The &= keeps deleting past a failed child, so as much as possible is
                    // removed.
                    ok &= deleteTree(child);
                }
            }
        }
        // dir.delete() is evaluated first, so the removal is still attempted even after a child
        // failed.
        return dir.delete() && ok;
    }

    // ---- Storage Access Framework trees ----

    /** The children of one tree document. */
    static List<Doc> children(ContentResolver cr, Uri treeUri, String docId) throws IOException {
        List<Doc> out = new ArrayList<>();
        Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId);
        // The projection order fixes the column indices 0 to 3 read below.
        Cursor c = cr.query(uri, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE}, null, null, null);
        if (c == null) throw new IOException("cannot list " + uri);
        try {
            while (c.moveToNext()) {
                out.add(new Doc(
                        c.getString(0),
                        c.getString(1),
                        DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2)),
                        c.isNull(3) ? 0 : c.getLong(3)));
            }
        } finally {
            c.close();
        }
        return out;
    }

    static Doc child(ContentResolver cr, Uri treeUri, String docId, String name) throws IOException {
        for (Doc d : children(cr, treeUri, docId)) {
            // Names are matched case-insensitively. When names differ only by case, the first
            // listed wins.
            if (d.name.equalsIgnoreCase(name)) return d;
        }
        return null;
    }

    /** Does this tree hold the game, i.e. a System folder with Core.u at its top? */
    static boolean isGameTree(ContentResolver cr, Uri treeUri) {
        try {
            String rootId = DocumentsContract.getTreeDocumentId(treeUri);
            Doc sys = child(cr, treeUri, rootId, "System");
            if (sys != null && sys.dir && child(cr, treeUri, sys.id, "Core.u") != null) {
                return true;
            }
        } catch (Exception ignored) {
            // any provider failure counts as not a game tree
        }
        return false;
    }

    /** Whole-tree payload, for the progress bar. */
    private static long treeSize(ContentResolver cr, Uri treeUri, String docId) throws IOException {
        long size = 0;
        for (Doc d : children(cr, treeUri, docId)) {
            size += d.dir ? treeSize(cr, treeUri, d.id) : d.size;
        }
        return size;
    }

    /**
     * Mirror a SAF tree into {@code dst} (add/overwrite, size-parity skip, by way
     * of a {@code .part} sibling — the same rules as {@link #syncTree}).
     * Returns null on success, a message on failure (out of space reported as such).
     */
    static String syncFromTree(ContentResolver cr, Uri treeUri, File dst, Listener listener) {
        long[] done = new long[]{0, 0};
        try {
            String rootId = DocumentsContract.getTreeDocumentId(treeUri);
            // The whole tree is listed once for its size before any copying starts. The empty base
            // keeps relative paths free of a leading slash.
            copyTreeRecursive(cr, treeUri, rootId, dst, "",
                    treeSize(cr, treeUri, rootId), done, listener);
            return null;
        } catch (IOException e) {
            String msg = e.getMessage() == null ? e.toString() : e.getMessage();
            if (msg.contains("ENOSPC") || msg.toLowerCase(Locale.US).contains("no space")) {
                return "Out of space after copying " + human(done[1]) +
                        " — internal storage is full.";
            }
            return "Stopped after " + human(done[1]) + " copied (" + msg + ")";
        }
    }

    private static void copyTreeRecursive(ContentResolver cr, Uri treeUri, String docId,
                                          File dst, String relBase, long total,
                                          long[] done, Listener listener) throws IOException {
        for (Doc d : children(cr, treeUri, docId)) {
            File target = new File(dst, d.name);
            // Example: "System" plus "Core.u" gives "System/Core.u".
            String rel = relBase.isEmpty() ? d.name : relBase + "/" + d.name;
            if (d.dir) {
                copyTreeRecursive(cr, treeUri, d.id, target, rel, total, done, listener);
            } else {
                if (!target.exists() || target.length() != d.size) {
                    File parent = target.getParentFile();
                    if (parent != null && !parent.exists() && !parent.mkdirs()) {
                        throw new IOException("cannot create " + parent);
                    }
                    Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, d.id);
                    InputStream in = cr.openInputStream(docUri);
                    if (in == null) throw new IOException("cannot read " + rel);
                    try {
                        copyStream(in, target);
                    } finally {
                        try { in.close(); } catch (IOException ignored) { }
                    }
                    // Counts the provider's reported size, not the bytes actually read.
                    done[1] += d.size;
                }
                done[0] += d.size;
                if (listener != null) listener.onProgress(done[0], total, done[1], rel);
            }
        }
    }

    // ---- export into a SAF tree ----

    private static String treeDir(ContentResolver cr, Uri treeUri, String docId, String name)
            throws IOException {
        Doc existing = child(cr, treeUri, docId, name);
        // An existing directory is reused, matched case-insensitively.
        if (existing != null) return existing.id;
        Uri parentDoc = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
        Uri created = DocumentsContract.createDocument(cr, parentDoc,
                DocumentsContract.Document.MIME_TYPE_DIR, name);
        if (created == null) throw new IOException("cannot create " + name);
        return DocumentsContract.getDocumentId(created);
    }

    private static void writeToTree(ContentResolver cr, Uri treeUri, String docId, String name,
                                    File src) throws IOException {
        Doc existing = child(cr, treeUri, docId, name);
        Uri doc;
        if (existing != null) {
            doc = DocumentsContract.buildDocumentUriUsingTree(treeUri, existing.id);
        } else {
            Uri parentDoc = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
            doc = DocumentsContract.createDocument(cr, parentDoc, "application/octet-stream", name);
        }
        if (doc == null) throw new IOException("cannot create " + name);
        // "wt" truncates an existing document, so a shorter export leaves no old trailing bytes.
        OutputStream out = cr.openOutputStream(doc, "wt");
        if (out == null) throw new IOException("cannot write " + name);
        InputStream in = new FileInputStream(src);
        try {
            byte[] buf = new byte[65536];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            try { in.close(); } catch (IOException ignored) { }
            // A close failure is not caught here, so it is reported as a failure for this file.
            out.close();
        }
    }

    /**
     * Export some subtree-relative paths into the tree (recreating the relative
     * directories under it). Returns the number of files written; failures are
     * collected in {@code err}.
     */
    static int exportToTree(ContentResolver cr, Uri treeUri, File srcRoot, String[] relPaths,
                            StringBuilder err) {
        String rootId = DocumentsContract.getTreeDocumentId(treeUri);
        int written = 0;
        for (String rel : relPaths) {
            File src = new File(srcRoot, rel);
            // Missing sources are neither counted nor reported as errors.
            if (!src.exists()) continue;
            try {
                String docId = rootId;
                // Paths use '/' separators. Every part but the last is created or reused as a
                // directory; exportFile writes the last part under the source's own name. Example:
                // "a/b/c" makes or reuses "a", then "b", then writes "c".
                String[] parts = rel.split("/");
                for (int i = 0; i < parts.length - 1; i++) {
                    docId = treeDir(cr, treeUri, docId, parts[i]);
                }
                written += exportFile(cr, treeUri, docId, src);
            } catch (IOException e) {
                err.append(rel).append(": ")
                        .append(e.getMessage() == null ? e.toString() : e.getMessage())
                        .append('\n');
            }
        }
        return written;
    }

    private static int exportFile(ContentResolver cr, Uri treeUri, String docId, File src)
            throws IOException {
        if (!src.isDirectory()) {
            writeToTree(cr, treeUri, docId, src.getName(), src);
            return 1;
        }
        // The directory is created even when it has no children, in which case it contributes 0 to
        // the count.
        String dirId = treeDir(cr, treeUri, docId, src.getName());
        int n = 0;
        File[] kids = src.listFiles();
        if (kids != null) {
            for (File kid : kids) {
                n += exportFile(cr, treeUri, dirId, kid);
            }
        }
        return n;
    }

    // ---- helpers ----

    private static String rel(File root, File child) {
        String r = root.getAbsolutePath();
        String c = child.getAbsolutePath();
        // Example: root /x/y and child /x/y/z/w give "z/w". The length check keeps the substring
        // in range when the child is the root itself.
        if (c.startsWith(r) && c.length() > r.length()) {
            return c.substring(r.length() + 1);
        }
        return child.getName();
    }

    /** Binary units (1 KB = 1024 B); "?" for negative sizes. */
    static String human(long bytes) {
        // Example: 1536 gives "2 KB", and 5,242,880 gives "5.0 MB".
        if (bytes < 0) return "?";
        if (bytes < 1024) return bytes + " B";
        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format(Locale.US, "%.0f KB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024) return String.format(Locale.US, "%.1f MB", mb);
        double gb = mb / 1024.0;
        return String.format(Locale.US, "%.2f GB", gb);
    }

    /**
     * Copy the APK's bundled {@code system} assets into {@code <gameDir>/System},
     * overwriting any file whose contents differ and skipping identical ones.
     * Returns the number of files written; on an I/O error the failure is logged
     * and the count so far is returned.
     */
    static int installSystemFiles(Context ctx, File gameDir) {
        File systemDir = new File(gameDir, "System");
        AssetManager assets = ctx.getAssets();
        int installed = 0;
        try {
            String[] assetNames = assets.list("system");
            if (assetNames == null) return 0;
            for (String asset : assetNames) {
                // Each asset is held in memory in full, both for the comparison and for the write.
                byte[] data = readAll(assets.open("system/" + asset));
                File dst = new File(systemDir, asset);
                // The existing file is read only when its size already matches.
                if (dst.isFile() && dst.length() == data.length) {
                    // Skip files already identical to the asset.
                    if (Arrays.equals(readAll(new FileInputStream(dst)), data)) continue;
                }
                copyStream(new ByteArrayInputStream(data), dst);
                installed++;
                Log.i("UT2004", "installed " + dst + " from the APK");
            }
        } catch (IOException e) {
            Log.e("UT2004", "could not install the APK's System files into " +
                    systemDir, e);
        }
        return installed;
    }

    /**
     * Always closes the stream it is given, so callers pass freshly opened streams and do not
     * close them.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
