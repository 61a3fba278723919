/*
 * Records one top-up: its local id, product, amount, date, status, phone number, response text and
 * the command id on the server. Id, product, amount and phone number are fixed at construction.
 * Date, status, response text and server id have setters, so a stored row can be updated after the
 * server answers.
 */
package com.raldario.bissa.model;

public class topUp {
    private Integer idTopup;
    private Integer idProduct;
    private Integer amount;
    private String dateTopup;
    /**
     * Status text that is matched exactly elsewhere, e.g. SUCCES, ECHEC, SANS REPONSE or NON
     * VALIDE in the history tests.
     */
    private String statuTopup;
    private String phoneNumber;
    private String REPONSE;
    /**
     * Held as a long; the history tests pass small numbers here as well as seconds counted from
     * the epoch.
     */
    private long ID_CMD_IN_SERVER;

    public topUp(int idTopup, int idProduct, int amount, String dateTopup, String statuTopup,
                 String phoneNumber, String REPONSE, long ID_CMD_IN_SERVER) {
        this.idTopup = idTopup;
        this.idProduct = idProduct;
        this.amount = amount;
        this.dateTopup = dateTopup;
        this.statuTopup = statuTopup;
        this.phoneNumber = phoneNumber;
        this.REPONSE = REPONSE;
        this.ID_CMD_IN_SERVER = ID_CMD_IN_SERVER;
    }

    public Integer getIdTopup() {
        return idTopup;
    }

    public Integer getIdProduct() {
        return idProduct;
    }

    public Integer getAmount() {
        return amount;
    }

    public String getDateTopup() {
        return dateTopup;
    }

    public void setDateTopup(String dateTopup) {
        this.dateTopup = dateTopup;
    }

    public String getStatuTopup() {
        return statuTopup;
    }

    public void setStatuTopup(String statuTopup) {
        this.statuTopup = statuTopup;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getREPONSE() {
        return REPONSE;
    }

    public void setREPONSE(String REPONSE) {
        this.REPONSE = REPONSE;
    }

    public long getID_CMD_IN_SERVER() {
        return ID_CMD_IN_SERVER;
    }

    public void setID_CMD_IN_SERVER(long ID_CMD_IN_SERVER) {
        this.ID_CMD_IN_SERVER = ID_CMD_IN_SERVER;
    }
}
