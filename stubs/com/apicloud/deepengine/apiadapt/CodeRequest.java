/*
 * Stand-in for the rendering engine's adapter package: a code file (page or script) the engine
 * is about to load.
 */
package com.apicloud.deepengine.apiadapt;

public class CodeRequest {

    private final String url;

    public CodeRequest(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return url;
    }
}
