/*
 * Stand-in for the rendering engine's adapter package: the code text the app hands the engine in
 * place of loading the file itself.
 */
package com.apicloud.deepengine.apiadapt;

public class CodeRespon {

    private final String code;

    public CodeRespon(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
