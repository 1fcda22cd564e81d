/*
 * Copies the APK's bundled assets into app-private storage: a conf tree is mirrored recursively
 * with every file rewritten as UTF-8 text, and one shader database is copied as raw bytes.
 * installConfs prepares the destination root and hands off to copyDir, which recurses through the
 * asset listing and calls copyFile for each leaf. Both copy paths load each asset fully into
 * memory through readAll before writing, and the class keeps no state between calls.
 */
package com.wellenor.hades2;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class AssetInstaller {

    private static final String TAG = "hades2/AssetInstaller";

    /** assets/conf/** -> <filesDir>/conf/**, with {CONF_DIR}/{LIB_DIR}
     *  substituted in the new files. Always re-copies. */
    static void installConfs(Context ctx, File destConfDir) throws IOException {
        // Both substitution values are fixed once here and passed unchanged down the whole
        // recursion, so every copied file receives the same absolute paths.
        final String libDir = ctx.getApplicationInfo().nativeLibraryDir;
        final String confDir = destConfDir.getAbsolutePath();
        // The root is created here so it exists even when the asset directory is missing or empty
        // and copyDir returns early.
        if (!destConfDir.isDirectory() && !destConfDir.mkdirs())
            throw new IOException("could not create " + destConfDir);
        copyDir(ctx.getAssets(), CONF_ASSET_ROOT, destConfDir, confDir, libDir);
        Log.i(TAG, "conf installed into " + confDir
            + " (LIB_DIR=" + libDir + ")");
    }

    private static final String CONF_ASSET_ROOT = "conf";

    /** assets/shaders.db -> <filesDir>/shaders.db. The copy is skipped when
     *  an installed file of the same size already exists. Returns the
     *  installed file, or null when this APK has no shader cache (or it
     *  could not be read or written). */
    static File installShaderDb(Context ctx) throws IOException {
        final File dest = new File(ctx.getFilesDir(),
                                   SHADER_DB_ASSET);
        final AssetManager assets = ctx.getAssets();
        try (InputStream in = assets.open(SHADER_DB_ASSET)) {
            final byte[] buf = readAll(in);
            // Only the length is compared, so an installed file of equal size but different
            // content is kept; the asset is still read in full before this check.
            if (dest.isFile() && dest.length() == buf.length) {
                Log.i(TAG, SHADER_DB_ASSET + " already installed ("
                    + buf.length + " bytes)");
                return dest;
            }
            try (FileOutputStream out = new FileOutputStream(dest)) {
                out.write(buf);
            }
            Log.i(TAG, SHADER_DB_ASSET + " installed: " + dest
                + " (" + buf.length + " bytes)");
            return dest;
        } catch (IOException missing) {
            Log.i(TAG, "no " + SHADER_DB_ASSET
                + " in this APK (" + missing.getMessage() + ")");
            return null;
        }
    }

    private static final String SHADER_DB_ASSET = "shaders.db";

    private static void copyDir(AssetManager am, String assetDir, File destDir,
                                String confDir, String libDir) throws IOException {
        final String[] entries = am.list(assetDir);
        if (entries == null || entries.length == 0) {
            // Missing or empty asset directory: nothing to copy.
            return;
        }
        if (!destDir.isDirectory() && !destDir.mkdirs())
            throw new IOException("could not create " + destDir);
        for (String entry : entries) {
            final String childAsset = assetDir + "/" + entry;
            // An entry whose list() is non-empty is a directory; anything
            // else is copied as a file.
            final String[] probe = am.list(childAsset);
            final boolean isDir = probe != null && probe.length > 0;
            final File destChild = new File(destDir, entry);
            if (isDir)
                copyDir(am, childAsset, destChild, confDir, libDir);
            else
                copyFile(am, childAsset, destChild, confDir, libDir);
        }
    }

    private static void copyFile(AssetManager am, String assetPath, File destFile,
                                 String confDir, String libDir) throws IOException {
        byte[] body;
        try (InputStream in = am.open(assetPath)) {
            body = readAll(in);
        }
        // Normalise line endings to \n, then substitute the path tokens.
        final String text = new String(body, StandardCharsets.UTF_8)
            .replace("\r\n", "\n")
            .replace("\r", "\n")
            .replace("{CONF_DIR}", confDir)
            .replace("{LIB_DIR}", libDir);
        // The text written here had CRLF replaced before any lone CR, so "a\r\nb\rc" becomes
        // "a\nb\nc" with no extra empty line; tokens are then substituted, so "{LIB_DIR}/x.so"
        // becomes the native library directory followed by "/x.so".
        try (FileOutputStream out = new FileOutputStream(destFile)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // Starts with 64 KiB of capacity and reads in 16 KiB chunks; the output buffer grows as
        // needed, so asset size is limited only by memory.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(64 * 1024);
        final byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) > 0)
            baos.write(buf, 0, n);
        return baos.toByteArray();
    }

    /**
     * Private constructor; the class is used only through its static methods.
     */
    private AssetInstaller() { /* utility */ }

}
