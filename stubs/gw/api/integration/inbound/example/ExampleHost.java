// Example host: does the part of the program that loads this plug-in, and no more. It sets up one
// agent from a settings file, hands every item to LoggingLineProcessor and polls every second. It is
// compiled beside the adapter and left out of the bundle.
package gw.api.integration.inbound.example;

import com.elnovio.integration.inbound.files.impl.FileWorkAgent;

import examples.pl.plugins.integration.inbound.fileadapter.LoggingLineProcessor;

import gw.api.integration.inbound.work.WorkData;
import gw.api.integration.inbound.work.WorkDataSet;
import gw.api.integration.inbound.work.WorkSetProcessor;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExampleHost {

    private static final Logger log = LoggerFactory.getLogger(ExampleHost.class);

    public static void main(String[] args) throws IOException, InterruptedException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
            properties.load(reader);
            }
        Map<String, Object> settings = new HashMap<>();
        for (String key : properties.stringPropertyNames())
            settings.put(key, properties.getProperty(key));

        LoggingLineProcessor lines = new LoggingLineProcessor();
        lines.init();

        FileWorkAgent agent = new FileWorkAgent();
        agent.setup(settings);
        agent.setHandler(data -> lines.processLine(data.toString()));
        agent.start();

        Thread poller = Thread.currentThread();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            poller.interrupt();
            try {
                poller.join();
                } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                }
            agent.stop();
            agent.teardown();
            }));

        while (!Thread.currentThread().isInterrupted()) {
            WorkSetProcessor processor = agent.factory().createWorkProcessor();
            try {
                WorkDataSet set = processor.findWork();
                while (set.hasNext()) {
                    WorkData data = set.getData();
                    try {
                        processor.process(set.getContext(), data);
                        } catch (RuntimeException e) {
                        log.error("Failed: {}: {}", data, e.getMessage());
                        }
                    }
                set.close();
                } catch (RuntimeException e) {
                log.error("Poll failed: {}", e.getMessage());
                }
            try {
                Thread.sleep(1000);
                } catch (InterruptedException e) {
                return;
                }
            }
        }
    }
