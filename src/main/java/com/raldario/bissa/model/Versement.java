/*
 * Mutable payment record whose transaction identifier, amount, date and status are all held as
 * text and can each be replaced through a setter. Nothing checks or parses the values, so callers
 * must turn the amount into a number or the date into a date themselves.
 */
package com.raldario.bissa.model;

public class Versement {
    private String id_trans_versement;
    private String amount;
    private String date;
    private String status;

    public Versement(int id, String id_trans_versement, String amount, String date, String status) {
        this.id_trans_versement = id_trans_versement;
        this.amount = amount;
        this.date = date;
        this.status = status;
    }

    public String getId_trans_versement() {
        return id_trans_versement;
    }

    public void setId_trans_versement(String id_trans_versement) {
        this.id_trans_versement = id_trans_versement;
    }

    /**
     * Returns the stored text exactly as given; no numeric check is made when it is set or read.
     */
    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
