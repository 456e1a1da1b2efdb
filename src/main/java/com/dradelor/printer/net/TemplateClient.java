package com.dradelor.printer.net;

import com.dradelor.printer.security.StoreIds;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches a store's receipt template.
 *
 * <p>It sends the last known ETag, so an unchanged template comes back as
 * NOT_MODIFIED without a body.
 *
 * <p>Blocks, so call it off the main thread. Failures come back in the Result
 * rather than as exceptions, so the caller can keep printing with whatever
 * template it already holds.
 */
public class TemplateClient {

    private static final String BASE_URL = "https://api.receipts.example/api/v3";

    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int READ_TIMEOUT_MS = 3000;

    public enum Status { OK, NOT_MODIFIED, NOT_FOUND, FAILED }

    /**
     * @param template  the raw JSON document the engine consumes, or null
     * @param etag      the version to send back next time, or null
     * @param logoUrl   the store logo, or null
     */
    public static class Result {
        public final Status status;
        public final String template;
        public final String etag;
        public final String logoUrl;

        public Result(Status status, String template, String etag, String logoUrl) {
            this.status = status;
            this.template = template;
            this.etag = etag;
            this.logoUrl = logoUrl;
        }
    }

    public static Result fetch(String storeId, String token, String etag) {
        return fetch(baseUrl(), storeId, token, etag);
    }

    /** The template server: the system property receipts.baseUrl when set, else BASE_URL. */
    static String baseUrl() {
        return System.getProperty("receipts.baseUrl", BASE_URL);
    }

    static Result fetch(String baseUrl, String storeId, String token, String etag) {
        if (!StoreIds.isSafe(storeId)) {
            return new Result(Status.FAILED, null, null, null);
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(baseUrl + "/store/" + storeId + "/receipt-template").openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("Authorization", "Bearer " + token);
            if (etag != null && !etag.isEmpty()) {
                conn.setRequestProperty("If-None-Match", etag);
            }

            int httpStatus = conn.getResponseCode();

            if (httpStatus == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return new Result(Status.NOT_MODIFIED, null, etag, null);
            }
            if (httpStatus == HttpURLConnection.HTTP_NOT_FOUND) {
                return new Result(Status.NOT_FOUND, null, null, null);
            }
            if (httpStatus != HttpURLConnection.HTTP_OK) {
                return new Result(Status.FAILED, null, null, null);
            }

            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            try {
                String ln;
                while ((ln = reader.readLine()) != null) {
                    body.append(ln);
                }
            } finally {
                reader.close();
            }

            // The API wraps everything in {"data": {...}}. The engine's parser
            // expects the bare document, so strip the envelope and re-serialise.
            JSONObject root = new JSONObject(body.toString());
            JSONObject data = root.getJSONObject("data");

            JSONObject template = new JSONObject();
            template.put("templateFormatVersion", data.optInt("templateFormatVersion", 1));
            template.put("blocks", data.getJSONArray("blocks"));

            String logo = data.optString("storeLogo", null);
            if (logo != null && logo.isEmpty()) logo = null;

            return new Result(Status.OK, template.toString(), conn.getHeaderField("ETag"), logo);
        } catch (Exception ex) {
            return new Result(Status.FAILED, null, null, null);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
