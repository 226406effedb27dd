/*
 * Names the string settings the agent reads from its configuration map, one accessor per key.
 */
package com.elnovio.integration.inbound.files.impl;

public interface Config {

    public String incoming();

    public String processing();

    public String error();

    public String done();

    public String charset();

    public String processingmode();

    public String createdirectories();
    }
