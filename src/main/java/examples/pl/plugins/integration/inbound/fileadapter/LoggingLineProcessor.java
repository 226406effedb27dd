/*
 * Line handler registered as an OSGi declarative-services component that only writes each received
 * line to the log at info level.
 */
package examples.pl.plugins.integration.inbound.fileadapter;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;

import gw.api.integration.inbound.files.LineProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service is published under this concrete class name, not under the LineProcessor interface.
 */
@Component(provide = LoggingLineProcessor.class)
public class LoggingLineProcessor implements LineProcessor {
    private static final Logger log = LoggerFactory.getLogger(LoggingLineProcessor.class);

    @Activate
    public void init()
    {
        log.info("LoggingLineProcessor init()");
    }

    @Override
    public void processLine(String line) {
        log.info("{}.processLine: {}", LoggingLineProcessor.class.getName(), line);
    }
}
