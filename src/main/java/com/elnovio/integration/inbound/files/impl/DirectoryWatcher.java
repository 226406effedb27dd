/*
 * Moves newly created files from an incoming directory into a processing directory and reports
 * files that appear in processing, using one java.nio WatchService for both. The constructor
 * resolves and validates the four directories and then opens the service. start registers both
 * directories for creation events, findFiles is called repeatedly to drain them, stop cancels the
 * registrations and teardown closes the service. A file therefore takes two polls to be reported:
 * the first moves it out of incoming, which raises a creation event in processing that a later
 * call returns. Files that fail the move to processing are renamed into the error directory, while
 * done is only validated and exposed here.
 */
package com.elnovio.integration.inbound.files.impl;

import com.google.common.base.Preconditions;
import com.elnovio.integration.inbound.files.FileIntegrationException;
import com.elnovio.integration.inbound.files.utils.FileOperations;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryWatcher {

    public static Logger log = LoggerFactory.getLogger("Integration.File");

    private final WatchService watcher;

    private final Path _done;
    private final Path _error;
    private final Path _incoming;
    private final Path _processing;

    /**
     * Both keys stay null until start runs, so calling findFiles or stop before start throws
     * NullPointerException.
     */
    private WatchKey incomingkey;
    private WatchKey processingkey;

    public DirectoryWatcher(String incoming, String processing, String done, String error, boolean createdirectories) {
        try {
            // Normalizing before making the path absolute means "in/../out" and "out" compare
            // equal in the checks below; the paths are not resolved through symbolic links.
            _incoming = Paths.get(incoming).normalize().toAbsolutePath();
            _processing = Paths.get(processing).normalize().toAbsolutePath();
            _error = Paths.get(error).normalize().toAbsolutePath();
            _done = Paths.get(done).normalize().toAbsolutePath();

            // Each directory is first created when that is allowed, then must exist and be an
            // executable (searchable), readable and writable directory. A failure throws
            // IllegalArgumentException, which the IOException catch below does not intercept.
            checkDirectory(_incoming, createdirectories);
            checkDirectory(_processing, createdirectories);
            checkDirectory(_error, createdirectories);
            checkDirectory(_done, createdirectories);

            // These six checks cover every pair of the four directories, so all four must be
            // distinct.
            Preconditions.checkArgument(!_incoming.equals(_processing),
                    "Incoming and Processing directories are the same");

            Preconditions.checkArgument(!_incoming.equals(_done), "Incoming and Done directories are the same");

            Preconditions.checkArgument(!_processing.equals(_done), "Processing and Done directories are the same");

            Preconditions.checkArgument(!_error.equals(_incoming), "Error and Incoming directories are the same");

            Preconditions.checkArgument(!_error.equals(_processing), "Error and Processing directories are the same");

            Preconditions.checkArgument(!_error.equals(_done), "Error and Done directories are the same");

            // Opened only once the directories pass, so a refused setup leaves no watch service open.
            watcher = FileSystems.getDefault().newWatchService();

            } catch (IOException e) {
            throw new FileIntegrationException(e);
            }

        }

    public Path get_done() {
        return _done;
        }

    public Path get_error() {
        return _error;
        }

    public Path get_incoming() {
        return _incoming;
        }

    public Path get_processing() {
        return _processing;
        }

    /**
     * With create false, a missing directory is not created and fails the existence check.
     */
    private void checkDirectory(Path dir, boolean create) {
        if (create && Files.notExists(dir)) {
            try {
                Files.createDirectories(dir);
                } catch (IOException e) {
                throw new FileIntegrationException(e);
                }
            }

        Preconditions.checkArgument(Files.exists(dir), "Path does not exist: " + dir.toString());

        Preconditions.checkArgument(Files.isDirectory(dir), "Path is not a directory: " + dir.toString());

        Preconditions.checkArgument(Files.isExecutable(dir), "Directory is not executable: " + dir.toString());

        Preconditions.checkArgument(Files.isReadable(dir), "Directory is not readable: " + dir.toString());

        Preconditions.checkArgument(Files.isWritable(dir), "Directory is not writeable: " + dir.toString());

        }

    /**
     * Return a List of Paths of files to process.
     */
    public List<Path> findFiles() {
        List<Path> files;
        log.debug("processing");
        // Processing is drained before incoming, so files that this call moves into processing are
        // not returned until a later call sees their creation events.
        files = processProcessingEvents(processingkey.pollEvents());
        log.debug("incoming");
        try {
            processIncomingEvents(incomingkey.pollEvents());
            } catch (RuntimeException e) {
            // The processing files drained above get no second event, so they are still returned.
            log.error(e.getMessage(), e);
            }

        log.debug("files: {}", files);
        return files;
        }

    /**
     * Renames the file into error with a millisecond prefix: data.csv at 1000 ms becomes
     * 1000.error.data.csv. Two failures of the same name within one millisecond hit the exists
     * check and throw.
     */
    private void processingError(Path file) {
        Path target = _error.resolve(String.valueOf(System.currentTimeMillis()) + ".error." +
                file.getFileName().toString());

        log.info("mv: {} => {}", file, target);

        Preconditions.checkArgument(!Files.exists(target), "Target file already exists: " + target.toString());
        try {
            // ATOMIC_MOVE needs the source and target on the same file store; otherwise the move
            // throws an IOException, which is wrapped here.
            Files.move(file, target, StandardCopyOption.ATOMIC_MOVE);

            } catch (IOException e) {
            throw new FileIntegrationException(e);
            }
        }

    /**
     * The keys are polled directly and never reset; a signalled key still queues new events, which
     * the next poll drains.
     */
    private void processIncomingEvents(List<WatchEvent<?>> events) {
        for (WatchEvent<?> we : events) {
            log.info("event: {} => {}", we.kind(), we.context());

            // An OVERFLOW event has no file name to resolve, and only creation events are
            // registered, so just ENTRY_CREATE reaches the move.
            if (we.kind() == StandardWatchEventKinds.OVERFLOW)
                continue;

            if (we.kind() != StandardWatchEventKinds.ENTRY_CREATE)
                continue;
                
            try {
                // On IllegalArgumentException from the move, the file goes to the error directory
                // and the remaining events are still handled.
                FileOperations.move(_incoming.resolve(Path.class.cast(we.context())), _processing);
                } catch (IllegalArgumentException iae) {
                // If moving to error also fails, that exception leaves the loop, skips the
                // remaining events and is logged by findFiles.
                log.error(iae.getMessage(), iae);
                processingError(_incoming.resolve(Path.class.cast(we.context())));
                }
            }
        }

    private List<Path> processProcessingEvents(List<WatchEvent<?>> events) {
        // Paths are resolved against the absolute processing directory, so the returned entries
        // are absolute.
        List<Path> files = Collections.synchronizedList(new LinkedList<Path>());

        for (WatchEvent<?> we : events) {
            log.info("event: {} => {}", we.kind(), we.context());

            if (we.kind() == StandardWatchEventKinds.OVERFLOW)
                continue;

            if (we.kind() != StandardWatchEventKinds.ENTRY_CREATE)
                continue;

            files.add(_processing.resolve(Path.class.cast(we.context())));
            }
        return files;
        }

    public void start() {
        log.info(
                "File monitor starting: \n\tincoming [" + _incoming.toString() + "] \n\tprocessing [" +
                        _processing.toString() + "] \n\tdone [" + _done.toString() + "]");

        try {
            // Registering again after stop creates fresh keys; after teardown the closed service
            // rejects registration.
            incomingkey = _incoming.register(watcher, StandardWatchEventKinds.ENTRY_CREATE);
            processingkey = _processing.register(watcher, StandardWatchEventKinds.ENTRY_CREATE);

            } catch (IOException e) {
            throw new FileIntegrationException(e);
            }

        }

    public void stop() {
        log.info(
                "File monitor stopping: \n\tincoming [" + _incoming.toString() + "] \n\tprocessing [" +
                        _processing.toString() + "] \n\tdone [" + _done.toString() + "]");

        // Cancelled keys deliver no further events; the service itself stays open until teardown.
        incomingkey.cancel();
        processingkey.cancel();
        }

    public void teardown() {
        try {
            watcher.close();

            } catch (IOException e) {
            throw new FileIntegrationException(e);
            }
        }
    }
