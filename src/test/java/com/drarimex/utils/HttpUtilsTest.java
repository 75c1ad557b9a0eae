/*
 * Checks that HttpUtils.writeToFile replaces a file's content, and that write and HTTP failures
 * surface as UncheckedIOException.
 */
package com.drarimex.utils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class HttpUtilsTest {

    @Test
    void writeToFileCreatesAFileAndReplacesItsContent(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("out.json");
        HttpUtils.writeToFile(file.toString(), "{\"first\":\"longer content\"}");
        assertEquals("{\"first\":\"longer content\"}", new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        // The second content is shorter than the first, so matching it exactly proves the file is
        // truncated rather than overwritten in place.
        HttpUtils.writeToFile(file.toString(), "{}");
        assertEquals("{}", new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        // The parent folder "missing" does not exist and is not created, so the write fails.
        assertThrows(UncheckedIOException.class, () -> HttpUtils.writeToFile(dir.resolve("missing/out.json").toString(), "{}"));
    }

    @Test
    void requestsThatCannotReachTheServerThrow() throws Exception {
        String url;
        // Binds a free port and closes it at once, so the URL targets a port with no listener and
        // connecting fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            url = "http://127.0.0.1:" + closed.getLocalPort() + "/api/invoices/42";
        }
        assertThrows(UncheckedIOException.class, () -> HttpUtils.doGet(url));
        assertThrows(UncheckedIOException.class, () -> HttpUtils.doPut(url, "{}"));
        assertThrows(UncheckedIOException.class, () -> HttpUtils.doPost(url, "{}"));
    }
}
