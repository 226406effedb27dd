/*
 * Turns the files that DirectoryWatcher reports into a work set and hands each one to a Handler,
 * either as one path or line by line. findWork polls the watcher once and wraps the returned list
 * in a FileSet. The set's context keeps the list, and its getData yields one FileData per path.
 * process then handles a single FileData according to the configured mode. It moves the file to
 * done on success, or to a timestamped name in error when the handler or the move fails, and then
 * rethrows.
 */
package com.elnovio.integration.inbound.files.impl;

import com.google.common.base.Preconditions;
import com.elnovio.integration.inbound.files.FileIntegrationException;
import com.elnovio.integration.inbound.files.utils.FileOperations;

import gw.api.integration.inbound.work.Handler;
import gw.api.integration.inbound.work.Inbound;
import gw.api.integration.inbound.work.WorkContext;
import gw.api.integration.inbound.work.WorkData;
import gw.api.integration.inbound.work.WorkDataSet;
import gw.api.integration.inbound.work.WorkSetProcessor;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.List;

public class FileProcessor extends FileOperations implements WorkSetProcessor, Inbound {

    private static Charset utf8 = Charset.forName("UTF-8");
    private final Charset _charset;
    private final DirectoryWatcher _watch;
    private final Handler _handler;
    private final FileWorkAgent.FPMode _mode;

    public FileProcessor(DirectoryWatcher watch, FileWorkAgent.FPMode processingmode, Handler handler, String charset) {

        // A null name falls back to UTF-8; an unknown name makes Charset.forName throw here, at
        // construction.
        _charset = charset != null ? Charset.forName(charset) : utf8;
        _watch = watch;
        _handler = handler;
        _mode = processingmode;
        }

    @Override
    public Inbound getInbound() {
        return this;
        }

    class FileSet implements WorkDataSet {

        Iterator<Path> _files;
        FileSetContext _ctx;

        FileSet(List<Path> files) {
            _ctx = new FileSetContext(files);
            _files = _ctx.getFiles().iterator();
            }

        @Override
        public boolean hasNext() {
            return _files.hasNext();
            }

        @Override
        public WorkData getData() {
            // Calls next without checking, so the caller must see hasNext return true first or get
            // NoSuchElementException.
            return new FileData(_files.next());
            }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("FileSet ");
            builder.append(_ctx.getFiles());
            return builder.toString();
            }

        @Override
        public WorkContext getContext() {
            return _ctx;
            }

        @Override
        public void close() {

            }
        }

    class FileSetContext implements WorkContext {
        List<Path> _files;

        FileSetContext(List<Path> files) {
            _files = files;
            }

        List<Path> getFiles() {
            return _files;
            }

        }

    class FileData implements WorkData {
        Path _path;

        FileData(Path path) {
            _path = path;
            }

        public Path getPath() {
            return _path;
            }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("FileData [");
            builder.append(_path);
            builder.append("]");
            return builder.toString();
            }
        }

    @Override
    public WorkDataSet findWork() {
        return new FileSet(getfiles());
        }

    @Override
    public void process(WorkContext context, WorkData data) {
        // Any WorkData other than this class's FileData throws ClassCastException here.
        Path file = FileData.class.cast(data).getPath();

        // A missing file throws IllegalArgumentException before the switch and is not moved to
        // error.
        Preconditions.checkArgument(Files.exists(file), "File not found");

        switch (_mode) {
            case line:
                processfilebyline(file);
                break;

            case file:
                processfilebyfile(file);
                break;

            default:
                break;
            }

        }

    private List<Path> getfiles() {
        return _watch.findFiles();
        }

    private void processfilebyfile(Path file) {
        try {
            // Any exception from the handler or from the move to done sends the file to error and
            // is rethrown wrapped. If moving to error also fails, that exception replaces the
            // original, which has already been logged.
            _handler.process(file);

            processingDone(file);
            } catch (Exception e) {
            log.error(e.getMessage(), e);

            processingError(file);

            throw new FileIntegrationException(e);
            }

        }

    private void processfilebyline(Path file) {
        try (BufferedReader reader = Files.newBufferedReader(file, _charset)) {
            String line;

            // Lines are decoded with the configured charset. Lines already handled stay handled if
            // a later line or a decoding error fails, and the whole file still goes to error.
            while ((line = reader.readLine()) != null) {
                processLine(line);
                }

            processingDone(file);
            } catch (Exception e) {
            log.error(e.getMessage(), e);

            processingError(file);

            throw new FileIntegrationException(e);
            }

        }

    private void processLine(String line) {
        _handler.process(line);
        }

    private void processingDone(Path file) {
        // resolve returns the file unchanged when it is already absolute, as paths from
        // DirectoryWatcher are. A failed move to done reaches the caller's catch, which moves the
        // file to error once.
        move(_watch.get_processing().resolve(file), _watch.get_done());
        }

    private void processingError(Path file) {
        // Uses the same naming as DirectoryWatcher: data.csv failing at 1000 ms becomes
        // 1000.error.data.csv.
        Path target = _watch.get_error()
                .resolve(String.valueOf(System.currentTimeMillis()) + ".error." + file.getFileName().toString());

        Preconditions.checkArgument(!Files.exists(target), "Target file already exists: " + target.toString());
        try {
            Files.move(file, target, StandardCopyOption.ATOMIC_MOVE);

            } catch (IOException e) {
            throw new FileIntegrationException(e);
            }

        }
    }
