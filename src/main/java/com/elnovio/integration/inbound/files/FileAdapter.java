/*
 * Marks the file-polling work agent as its own service type for registration.
 */
package com.elnovio.integration.inbound.files;

import gw.api.integration.inbound.WorkAgent;

public interface FileAdapter extends WorkAgent {

}
