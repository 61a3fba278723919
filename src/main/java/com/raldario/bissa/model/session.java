/*
 * Read-only session handle exposing the token and the server-side session identifier passed at
 * construction.
 */
package com.raldario.bissa.model;

public class session {
    private String TOKEN;
    private int idSessionInServer;

    public session(int id, int idUser, String start, String end, String TOKEN, int idSessionInServer) {
        this.TOKEN = TOKEN;
        this.idSessionInServer = idSessionInServer;
    }

    public String getTOKEN() {
        return TOKEN;
    }

    public int getIdSessionInServer() {
        return idSessionInServer;
    }
}
