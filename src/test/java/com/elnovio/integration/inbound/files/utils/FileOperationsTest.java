/*
 * Checks that FileOperations.move puts a file into a target folder under its own name, and that it
 * refuses a folder as source or a target where that name is already taken.
 */
package com.elnovio.integration.inbound.files.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileOperationsTest {

    @Test
    void moveRefusesATakenTargetAndAFolderSource(@TempDir Path root) throws Exception {
        Path dir = Files.createDirectory(root.resolve("dir"));
        Path source = Files.write(root.resolve("a.txt"), "new\n".getBytes());
        Path taken = Files.write(dir.resolve("a.txt"), "old\n".getBytes());

        // The refusals come as IllegalArgumentException, first for the taken name in dir, then for
        // a folder as source.
        assertThrows(IllegalArgumentException.class, () -> FileOperations.move(source, dir));
        assertThrows(IllegalArgumentException.class, () -> FileOperations.move(dir, root));

        Files.delete(taken);
        // Once the name is free, the same move succeeds and the source is gone.
        FileOperations.move(source, dir);
        assertTrue(Files.exists(taken));
        assertFalse(Files.exists(source));
        }
    }
