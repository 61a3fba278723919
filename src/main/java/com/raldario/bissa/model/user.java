/*
 * Read-only user entry exposing only the name given at construction.
 */
package com.raldario.bissa.model;

public class user {
    private String name;

    public user(int id, String name, String password, String role) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
