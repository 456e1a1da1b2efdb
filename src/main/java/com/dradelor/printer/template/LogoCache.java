/*
 * Keeps one logo per store in the given directory as two files: logo-<storeId>.img with the raw
 * image bytes, and logo-<storeId>.json holding {"url": ...} for where those bytes came from.
 * StoreIds.require throws on a bad id inside each try block, so load and urlFor then return null
 * and save does nothing. No method lets an exception escape.
 */
package com.dradelor.printer.template;

import com.dradelor.printer.security.StoreIds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * Local on-disk cache of a store's logo image bytes. The image is stored under a filename derived
 * from the storeId (StoreIds-validated); a companion .json records the url the bytes are for.
 */
public class LogoCache {
    private final File dir;

    public LogoCache(File dir) {
        this.dir = dir;
    }

    private File imageFile(String storeId) {
        return new File(dir, "logo-" + StoreIds.require(storeId) + ".img");
    }

    private File metaFile(String storeId) {
        return new File(dir, "logo-" + StoreIds.require(storeId) + ".json");
    }

    /**
     * Returns null for a missing or zero-length image, a rejected storeId, or any read error.
     */
    public byte[] load(String storeId) {
        try {
            File f = imageFile(storeId);
            if (!f.exists() || f.length() == 0) return null;
            return readAll(f);
        } catch (Exception e) {
            return null;
        }
    }

    public String urlFor(String storeId) {
        try {
            File m = metaFile(storeId);
            if (!m.exists()) return null;
            // A missing or empty "url" both come back as null, so callers test only for null.
            String url = new JSONObject(new String(readAll(m), "UTF-8")).optString("url", null);
            return (url == null || url.isEmpty()) ? null : url;
        } catch (Exception e) {
            return null;
        }
    }

    public void save(String storeId, String url, byte[] bytes) {
        try {
            // The image is written before the metadata, so if the second write fails the new bytes
            // sit beside the previous .json and its older url.
            writeAll(imageFile(storeId), bytes);
            JSONObject meta = new JSONObject();
            meta.put("url", url);
            writeAll(metaFile(storeId), meta.toString().getBytes("UTF-8"));
        } catch (Exception e) { /* best-effort */ }
    }

    private static byte[] readAll(File f) throws Exception {
        FileInputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1 at end of file.
            int n; while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } finally { in.close(); }
    }

    private static void writeAll(File f, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        try { out.write(data); } finally { out.close(); }
    }
}
