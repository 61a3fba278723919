/*
 * Read-only pair of a code string and its state, both set by the constructor and exposed through
 * getters.
 */
package com.raldario.bissa.model;

public class ValidationCode {
    private String code;
    private String state;

    public ValidationCode(int id, String code, String state) {
        this.code = code;
        this.state = state;
    }

    public String getCode() {
        return code;
    }

    public String getState() {
        return state;
    }
}
