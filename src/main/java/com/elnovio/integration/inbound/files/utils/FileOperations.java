/*
 * Moves one existing non-directory file into an existing directory under the same file name. It
 * checks the arguments first and wraps any I/O failure in a FileIntegrationException.
 */
package com.elnovio.integration.inbound.files.utils;

import com.google.common.base.Preconditions;
import com.elnovio.integration.inbound.files.FileIntegrationException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FileOperations {
    public static Logger log = LoggerFactory.getLogger(FileOperations.class);

    /**
     * @param source Path to the file
     * @param dir Path to the destination folder
     */
    public static void move(Path source, Path dir) {
        // Failed checks throw IllegalArgumentException before anything is logged or moved.
        Preconditions.checkArgument(!Files.isDirectory(source)&&Files.exists(source),
                source.toString() + " is not a regular file");
        Preconditions.checkArgument(Files.isDirectory(dir),dir.toAbsolutePath()+" is not a directory");
        // For example, source /in/a.csv and dir /done give the target /done/a.csv.
        Path target = dir.resolve(source.getFileName());
        log.info("mv: {} => {}",source,target);
        Preconditions.checkArgument(!Files.exists(target),"Target file already exists: "+target.toString());
        try {
            // ATOMIC_MOVE makes the move all-or-nothing; where the file system cannot do that,
            // Files.move throws an IOException, which is wrapped below.
            Files.move(source,target, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new FileIntegrationException(e);
        }
    }
}
