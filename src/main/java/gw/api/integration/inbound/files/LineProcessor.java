/*
 * Callback contract that receives input one line at a time as a String.
 */
package gw.api.integration.inbound.files;

public interface LineProcessor {
    void processLine(String line);
}
