/*
 * These tests drive FileWorkAgent in a JUnit temp folder the way a host would: they build
 * settings, then call setup, setHandler and start. They then write files into the incoming folder
 * and poll the processor from the agent's factory. They check what the handler received and which
 * of the processing, done and error folders each file ends up in. The started flag and
 * agent._watch choose the cleanup that runs after each test.
 */
package com.elnovio.integration.inbound.files.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.elnovio.integration.inbound.files.FileIntegrationException;

import gw.api.integration.inbound.work.Handler;
import gw.api.integration.inbound.work.WorkDataSet;
import gw.api.integration.inbound.work.WorkSetProcessor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileWorkAgentTest {

    @TempDir
    Path root;

    final FileWorkAgent agent = new FileWorkAgent();
    final List<Object> received = new ArrayList<>();
    boolean started;

    /**
     * stop runs only after start has returned, and teardown runs whenever _watch is set, so a test
     * that only called setup is still torn down.
     */
    @AfterEach
    void stopAgent() {
        if (started)
            agent.stop();
        if (agent._watch != null)
            agent.teardown();
        }

    /**
     * Each folder key maps to a subfolder of the temp root with the same name, and
     * createdirectories is "true" so setup makes them; the mode is passed unchanged so tests can
     * vary its case.
     */
    private Map<String, Object> settings(String mode) {
        Map<String, Object> settings = new HashMap<>();
        for (String folder : Arrays.asList("incoming", "processing", "done", "error"))
            settings.put(folder, root.resolve(folder).toString());
        settings.put("processingmode", mode);
        settings.put("createdirectories", "true");
        return settings;
        }

    /**
     * The order is setup, then handler, then start, because start without a handler throws;
     * started is set only once start returns.
     */
    private void start(Map<String, Object> settings, Handler handler) {
        agent.setup(settings);
        agent.setHandler(handler);
        agent.start();
        started = true;
        }

    /**
     * Drops a file into incoming, polls as the host does until the file is found in processing,
     * and processes it.
     */
    private void dropAndProcess(String name, byte[] content) throws Exception {
        Files.write(root.resolve("incoming").resolve(name), content);
        WorkSetProcessor processor = agent.factory().createWorkProcessor();
        // Polls every 20 ms for up to 5000 ms and processes only the first item of the first
        // non-empty set; exceptions from process reach the caller, which the failure tests rely
        // on.
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            WorkDataSet set = processor.findWork();
            if (set.hasNext()) {
                processor.process(set.getContext(), set.getData());
                return;
                }
            Thread.sleep(20);
            }
        fail("No work found for " + name);
        }

    /**
     * Sorted by name, so assertions can compare whole lists and index into the error folder.
     */
    private List<String> names(String folder) throws Exception {
        try (Stream<Path> files = Files.list(root.resolve(folder))) {
            return files.map(file -> file.getFileName().toString()).sorted().collect(Collectors.toList());
            }
        }

    @Test
    void lineModeHandsEachLineDecodedWithTheCharsetThenMovesTheFileToDone() throws Exception {
        Map<String, Object> settings = settings("line");
        // In ISO-8859-1, é is the single byte 0xE9, so "café" comes back only if the agent decodes
        // with this setting and not as UTF-8.
        settings.put("charset", "ISO-8859-1");
        start(settings, received::add);

        dropAndProcess("a.txt", "caf\u00e9\nzwei\n".getBytes(StandardCharsets.ISO_8859_1));

        // The file ends in a newline, yet exactly two items arrive, so the trailing newline adds
        // no empty line.
        assertEquals(Arrays.asList("caf\u00e9", "zwei"), received);
        assertEquals(Collections.singletonList("a.txt"), names("done"));
        }

    @Test
    void fileModeInAnyCaseHandsThePathOnceThenMovesTheFileToDone() throws Exception {
        // "FILE" in upper case still selects file mode.
        start(settings("FILE"), received::add);

        dropAndProcess("b.txt", "x\ny\n".getBytes(StandardCharsets.UTF_8));

        // In file mode the handler gets one Path in the processing folder, not the two lines.
        assertEquals(Collections.singletonList(root.resolve("processing").resolve("b.txt")), received);
        assertEquals(Collections.singletonList("b.txt"), names("done"));
        }

    @Test
    void aFailingHandlerOrANameTakenInDoneSendsTheFileToErrorAndThrows() throws Exception {
        start(settings("line"), data -> {
            if ("boom".equals(data))
                throw new IllegalStateException("boom");
            });

        // A handler exception surfaces from process as FileIntegrationException.
        assertThrows(FileIntegrationException.class, () -> dropAndProcess("c.txt", "boom\n".getBytes()));

        // A file already named d.txt in done makes the final move fail even though the handler
        // succeeds; the cause is IllegalArgumentException.
        Files.write(root.resolve("done").resolve("d.txt"), "older\n".getBytes());
        FileIntegrationException e = assertThrows(FileIntegrationException.class,
                () -> dropAndProcess("d.txt", "fine\n".getBytes()));
        assertInstanceOf(IllegalArgumentException.class, e.getCause());

        List<String> errors = names("error");
        assertEquals(2, errors.size());
        // Error names are digits, then ".error.", then the original name.
        assertTrue(errors.get(0).matches("\\d+\\.error\\.c\\.txt"), errors.get(0));
        assertTrue(errors.get(1).matches("\\d+\\.error\\.d\\.txt"), errors.get(1));
        // Neither failure leaves anything behind in processing.
        assertEquals(Collections.emptyList(), names("processing"));
        }

    @Test
    void aNameDroppedAgainBeforeTheNextPollGoesToErrorWhileTheFirstAndTheNextAreStillHandled() throws Exception {
        start(settings("line"), received::add);
        WorkSetProcessor processor = agent.factory().createWorkProcessor();
        Path incoming = root.resolve("incoming").resolve("e.txt");
        Files.write(incoming, "first\n".getBytes());
        // Waits up to 250 × 20 ms for the first e.txt to reach processing; the sets found
        // meanwhile are left unprocessed.
        for (int i = 0; i < 250 && !Files.exists(root.resolve("processing").resolve("e.txt")); i++) {
            processor.findWork();
            Thread.sleep(20);
            }
        // The same name is written to incoming while the first e.txt is still in processing.
        Files.write(incoming, "second\n".getBytes());
        Files.write(root.resolve("incoming").resolve("f.txt"), "third\n".getBytes());
        // Gives both new files time to be picked up before the single poll below.
        Thread.sleep(500);

        WorkDataSet set = processor.findWork();
        processor.process(set.getContext(), set.getData());

        // One process call handled only the first e.txt; f.txt was found but waits in processing,
        // and the second e.txt went to error.
        assertEquals(Collections.singletonList("first"), received);
        assertEquals(Collections.singletonList("e.txt"), names("done"));
        assertEquals(Collections.singletonList("f.txt"), names("processing"));
        assertTrue(names("error").get(0).matches("\\d+\\.error\\.e\\.txt"), names("error").toString());
        }

    @Test
    void setupCreatesTheFoldersAndRefusesTheSameFolderTwiceOrAMissingOne() {
        agent.setup(settings("line"));
        for (String folder : Arrays.asList("incoming", "processing", "done", "error"))
            assertTrue(Files.isDirectory(root.resolve(folder)), folder);

        Map<String, Object> same = settings("line");
        same.put("processing", same.get("incoming"));
        // Each refused setup uses a fresh agent, so the shared one, cleaned up after the test,
        // stays as it was.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new FileWorkAgent().setup(same));
        assertEquals("Incoming and Processing directories are the same", e.getMessage());

        Map<String, Object> missing = settings("line");
        missing.put("createdirectories", "false");
        missing.put("done", root.resolve("missing").toString());
        // With createdirectories "false", a missing done folder is refused instead of created.
        e = assertThrows(IllegalArgumentException.class, () -> new FileWorkAgent().setup(missing));
        assertTrue(e.getMessage().startsWith("Path does not exist"), e.getMessage());
        }

    @Test
    void startIsRefusedWithoutAHandler() {
        agent.setup(settings("line"));

        assertThrows(NullPointerException.class, agent::start);
        }
    }
