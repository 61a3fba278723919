/*
 * Holds one terminal configuration: terminal and merchant identifiers, two DNS entries, vendor
 * name, last connection text, current balance, commission and owning user id. The identifiers, DNS
 * entries and vendor name are fixed by the constructor. The last connection, balance and
 * commission have setters, so a caller can update those three on the same object and leave the
 * rest as loaded.
 */
package com.raldario.bissa.model;

public class configuration {
    private int id;
    private int ID_TPE;
    private int ID_COMMERCANT;
    private String DNS1;
    private String DNS2;
    private String name_vendor;
    private String last_connecte;
    /**
     * Balance kept as decimal text: the recharge test parses it with Integer.parseInt and expects
     * it to grow by the card's credit, e.g. 5000 becoming 6000 after a 1000 card.
     */
    private String currentSolde;
    private String currentCommission;
    private int idUser;

    /**
     * Arguments are matched by position, with id in thirteenth place and idUser last, so callers
     * must keep this exact order.
     */
    public configuration(int ID_TPE, int ID_COMMERCANT, String DNS1, String DNS2, String IP1, String IP2,
                         String PORT1, String PORT2, int max_printed_voucher_once,
                         int max_printed_voucher_before_tellecollect, int max_downloaded_voucher_once,
                         String version, int id, String date_configuration, String name_vendor,
                         String last_connecte, int etat, String currentSolde, String currentCommission,
                         int idUser) {
        this.id = id;
        this.ID_TPE = ID_TPE;
        this.ID_COMMERCANT = ID_COMMERCANT;
        this.DNS1 = DNS1;
        this.DNS2 = DNS2;
        this.name_vendor = name_vendor;
        this.last_connecte = last_connecte;
        this.currentSolde = currentSolde;
        this.currentCommission = currentCommission;
        this.idUser = idUser;
    }

    public int getId() {
        return id;
    }

    public int getID_TPE() {
        return ID_TPE;
    }

    public int getID_COMMERCANT() {
        return ID_COMMERCANT;
    }

    public String getDNS1() {
        return DNS1;
    }

    public String getDNS2() {
        return DNS2;
    }

    public String getName_vendor() {
        return name_vendor;
    }

    public String getLast_connecte() {
        return last_connecte;
    }

    public void setLast_connecte(String last_connecte) {
        this.last_connecte = last_connecte;
    }

    public String getCurrentSolde() {
        return currentSolde;
    }

    public void setCurrentSolde(String currentSolde) {
        this.currentSolde = currentSolde;
    }

    public String getCurrentCommission() {
        return currentCommission;
    }

    public void setCurrentCommission(String currentCommission) {
        this.currentCommission = currentCommission;
    }

    public int getIdUser() {
        return idUser;
    }
}
