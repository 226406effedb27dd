/*
 * Binds the file integration into a declarative-services component. The configuration map is read
 * in setup, the Handler is injected by setHandler, and start, stop and teardown are forwarded to a
 * single DirectoryWatcher. setup must run before start, stop or teardown, and setHandler must run
 * before start. factory hands out FileProcessors that all share that watcher, mode, handler and
 * charset.
 */
package com.elnovio.integration.inbound.files.impl;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;

import com.google.common.base.Preconditions;
import com.elnovio.integration.inbound.files.FileAdapter;

import gw.api.integration.inbound.Factory;
import gw.api.integration.inbound.work.Handler;
import gw.api.integration.inbound.work.WorkSetProcessor;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declared through bnd annotations as a component that provides FileAdapter and activates only
 * with configuration, with Config designated as its factory configuration type.
 */
@Component(name = "com.elnovio.integration.inbound.files.FileAdapter", provide = FileAdapter.class, configurationPolicy = ConfigurationPolicy.require, designateFactory = Config.class)
public class FileWorkAgent implements FileAdapter {

    private static final Logger log = LoggerFactory.getLogger("Integration.File");

    String _incoming;
    String _processing;
    String _error;
    String _done;
    String _charset;
    FPMode _mode;
    boolean _createdirectories;

    Handler _handler;

    DirectoryWatcher _watch;

    public enum FPMode {
        file, line
        }

    private FPMode getMode(String mode) {
        // Null, empty or unrecognized values default to line, and matching ignores case, so "FILE"
        // gives file and "batch" gives line.
        if ( (mode == null) || mode.isEmpty())
            return FPMode.line;
        else {
            if ("line".equalsIgnoreCase(mode))
                return FPMode.line;
            else if ("file".equalsIgnoreCase(mode))
                return FPMode.file;
            else return  FPMode.line;
            }
        }

    @Override
    public void setHandler(Handler handler) {
        _handler = handler;
        }

    @Override
    public void setup(final Map<String, Object> props) {
        Config config = new Config() {
            @Override
            public String incoming() {
                // Each value is cast to String, so a non-string property throws ClassCastException
                // when it is read below.
                return (String) props.get("incoming");
                }

            @Override
            public String processing() {
                return (String) props.get("processing");
                }

            @Override
            public String error() {
                return (String) props.get("error");
                }

            @Override
            public String done() {
                return (String) props.get("done");
                }

            @Override
            public String charset() {
                return (String) props.get("charset");
                }

            @Override
            public String processingmode() {
                return (String) props.get("processingmode");
                }
                
            @Override
            public String createdirectories() {
                return (String) props.get("createdirectories");
                }
            };

        _incoming = config.incoming();
        _processing = config.processing();
        _error = config.error();
        _done = config.done();
        _charset = config.charset();

        // Only "true" in any case parses as true; a missing value gives false, so directories are
        // not created.
        _createdirectories = Boolean.parseBoolean(config.createdirectories());

        _mode = getMode(config.processingmode());

        log.info("Using processing mode: {}", _mode);

        // Directory validation and creation happen here, so a bad configuration fails in setup and
        // leaves any earlier watcher in place.
        _watch = new DirectoryWatcher(_incoming, _processing, _done, _error, _createdirectories);
        }

    @Override
    public void start() {
        Preconditions.checkNotNull(_handler, "Plugin handler processor not set");

        log.info("Starting File Integration {}", _incoming);

        if (_watch != null)
            _watch.start();
        else throw new IllegalStateException("DirectoryWatcher not initialized");

        }

    @Override
    public void stop() {
        if (_watch != null)
            _watch.stop();
        else
            throw new IllegalStateException();
        }

    @Override
    public void teardown() {
        // Throws NullPointerException if setup never ran.
        _watch.teardown();
        }

    @Override
    public boolean transactional() {
        return false;
        }

    @Override
    public Factory factory() {
        return new Factory() {
            @Override
            public WorkSetProcessor createWorkProcessor() {
                // The fields are read when each processor is created, so a processor made before
                // setup gets a null watcher.
                return new FileProcessor(_watch, _mode, _handler, _charset);
                }

            };
        }
    }
