package com.dradelor.printer.template;

import com.dradelor.printer.security.StoreIds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * Per-storeId on-disk cache of the downloaded receipt template JSON + its ETag, plus a negative
 * cache for stores without a template. The file name is derived from the storeId; StoreIds makes
 * that traversal-safe.
 */
public class TemplateCache {

    /** A cached template + the ETag it came with (null ETag = none yet). */
    public static class Entry {
        public final String template;
        public final String etag;

        Entry(String template, String etag) {
            this.template = template;
            this.etag = etag;
        }
    }

    private final File dir;
    private static final long NEGATIVE_TTL_MS = 86400000L;

    public TemplateCache(File dir) {
        this.dir = dir;
    }

    private File fileFor(String storeId) {
        return new File(dir, "template-" + StoreIds.require(storeId) + ".json");
    }

    /** Load the cached template + etag for a storeId, or null if none / unreadable / invalid storeId. */
    public Entry load(String storeId) {
        try {
            File f = fileFor(storeId);
            if (!f.exists()) return null;
            String raw = readAll(f);
            JSONObject j = new JSONObject(raw);
            if (!j.has("template")) return null;
            String t = j.getString("template");
            if (t.isEmpty()) return null;
            return new Entry(t, j.optString("etag", null));
        } catch (Exception e) {
            return null;
        }
    }

    /** Persist a template for a storeId (+ optional etag). Overwrites ONLY this store's file. */
    public void save(String storeId, String template, String etag) {
        try {
            JSONObject out = new JSONObject();
            out.put("template", template);
            if (etag != null) out.put("etag", etag);
            writeAll(fileFor(storeId), out.toString());
        } catch (Exception e) { /* non-fatal */ }
    }

    /** Record that the store has no template, until NEGATIVE_TTL_MS elapses. */
    public void markNotFound(String storeId) {
        try {
            JSONObject out = new JSONObject();
            out.put("template", "");
            out.put("notFoundAt", System.currentTimeMillis());
            writeAll(fileFor(storeId), out.toString());
        } catch (Exception e) { }
    }

    /** True if a recorded not-found for this storeId is still within NEGATIVE_TTL_MS. */
    public boolean isNegativeCacheFresh(String storeId) {
        try {
            File f = fileFor(storeId);
            if (!f.exists()) return false;
            JSONObject j = new JSONObject(readAll(f));
            long at = j.optLong("notFoundAt", 0);
            return at > 0 && (System.currentTimeMillis() - at) < NEGATIVE_TTL_MS;
        } catch (Exception e) { return false; }
    }

    private static String readAll(File f) throws Exception {
        FileInputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static void writeAll(File f, String s) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(s.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
