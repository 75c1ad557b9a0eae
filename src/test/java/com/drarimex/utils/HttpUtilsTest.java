package com.drarimex.utils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HttpUtilsTest {

    @Test
    void writeToFileCreatesAFileAndReplacesItsContent(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("out.json");
        HttpUtils.writeToFile(file.toString(), "{\"first\":\"longer content\"}");
        assertEquals("{\"first\":\"longer content\"}", new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        HttpUtils.writeToFile(file.toString(), "{}");
        assertEquals("{}", new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }
}
