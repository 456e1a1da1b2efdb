/*
 * Tests the network clients against a live stub server that serves the whole class from a
 * temporary stores folder. That folder holds one store, store1, with a one-block template and a
 * three-byte logo. The tests check TemplateClient statuses and ETag round trips, LogoUrls host
 * checks driven by the receipts.baseUrl system property, and LogoClient byte fetching.
 */
package com.dradelor.printer.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dradelor.printer.StubServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class NetTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path stores = Files.createTempDirectory("stores");
        Files.createDirectories(stores.resolve("store1"));
        // The stored template has spaces, but the fetch test expects compact JSON back.
        Files.writeString(stores.resolve("store1/template.json"),
                "{\"templateFormatVersion\": 2, \"blocks\": [{\"type\": \"cut\"}]}");
        Files.write(stores.resolve("store1/logo.png"), new byte[] {1, 2, 3});
        server = StubServer.start(stores);
    }

    @AfterClass
    public static void stopServer() {
        server.close();
        // receipts.baseUrl is a JVM-wide property, so it is cleared here in case a test stopped
        // before clearing it itself.
        System.clearProperty("receipts.baseUrl");
    }

    @Test
    public void fetchSendsTokenAndEtagAndTellsNotFound() {
        // A null ETag asks unconditionally; the result's etag is what the next call sends back.
        TemplateClient.Result ok = TemplateClient.fetch(server.baseUrl, "store1", "token", null);
        assertEquals(TemplateClient.Status.OK, ok.status);
        assertEquals("{\"templateFormatVersion\":2,\"blocks\":[{\"type\":\"cut\"}]}", ok.template);
        assertEquals(server.baseUrl + "/store/store1/logo", ok.logoUrl);

        // Sending back the server's own ETag yields NOT_MODIFIED with the same etag, while a stale
        // ETag gets a fresh OK.
        TemplateClient.Result same = TemplateClient.fetch(server.baseUrl, "store1", "token", ok.etag);
        assertEquals(TemplateClient.Status.NOT_MODIFIED, same.status);
        assertEquals(ok.etag, same.etag);
        assertEquals(TemplateClient.Status.OK,
                TemplateClient.fetch(server.baseUrl, "store1", "token", "\"old\"").status);

        // A store with no folder maps to NOT_FOUND. A blank token, a storeId with path characters
        // and an unreachable port all come back as FAILED, not as exceptions.
        assertEquals(TemplateClient.Status.NOT_FOUND,
                TemplateClient.fetch(server.baseUrl, "ghost", "token", null).status);
        assertEquals(TemplateClient.Status.FAILED,
                TemplateClient.fetch(server.baseUrl, "store1", "", null).status);
        assertEquals(TemplateClient.Status.FAILED,
                TemplateClient.fetch(server.baseUrl, "../store1", "token", null).status);
        assertEquals(TemplateClient.Status.FAILED,
                TemplateClient.fetch("http://127.0.0.1:1/api", "store1", "token", null).status);
    }

    @Test
    public void logoUrlsAllowOnlyTheTemplateServersHost() {
        // With the property set to the stub's base URL, URLs on that scheme and host pass. An
        // https variant, unparseable text and null are all refused.
        System.setProperty("receipts.baseUrl", server.baseUrl);
        assertTrue(LogoUrls.isAllowed(server.baseUrl + "/store/store1/logo"));
        assertFalse(LogoUrls.isAllowed("http://elsewhere.example/logo.png"));
        assertFalse(LogoUrls.isAllowed(server.baseUrl.replace("http:", "https:") + "/logo"));
        assertFalse(LogoUrls.isAllowed("not a url"));
        assertFalse(LogoUrls.isAllowed(null));
        // Once the property is cleared, the stub's host no longer passes, but the https host
        // checked next still does.
        System.clearProperty("receipts.baseUrl");
        assertFalse(LogoUrls.isAllowed(server.baseUrl + "/store/store1/logo"));
        assertTrue(LogoUrls.isAllowed("https://api.receipts.example/logos/1.png"));
    }

    @Test
    public void logoClientFetchesBytesAndFailsSoftly() {
        // The three bytes are those written in startServer; a store without a logo yields null
        // rather than an exception.
        assertEquals(3, LogoClient.fetch(server.baseUrl + "/store/store1/logo").length);
        assertEquals(null, LogoClient.fetch(server.baseUrl + "/store/ghost/logo"));
    }
}
