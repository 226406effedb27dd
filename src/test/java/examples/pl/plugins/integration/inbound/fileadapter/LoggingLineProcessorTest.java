/*
 * Captures System.err to check that LoggingLineProcessor logs from both init and processLine.
 */
package examples.pl.plugins.integration.inbound.fileadapter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class LoggingLineProcessorTest {

    @Test
    void initAndProcessLineLog() {
        PrintStream err = System.err;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        // Autoflush sends each write straight into the buffer.
        System.setErr(new PrintStream(logged, true));
        try {
            LoggingLineProcessor processor = new LoggingLineProcessor();
            processor.init();
            processor.processLine("hello");
            } finally {
            // Restored in a finally block so that a throwing call cannot leave System.err
            // redirected for later tests.
            System.setErr(err);
            }

        assertTrue(logged.toString().contains("LoggingLineProcessor init()"), logged.toString());
        // Each line is logged as the fully qualified class name, ".processLine: " and the line
        // itself.
        assertTrue(logged.toString().contains(LoggingLineProcessor.class.getName() + ".processLine: hello"),
                logged.toString());
        }
    }
