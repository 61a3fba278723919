/*
 * Read-only print record holding an initial voucher count, a current voucher count and a print
 * date as text, all set by the constructor.
 */
package com.raldario.bissa.model;

public class impression {
    private int NB_VOUCHER_INIT;
    private int NB_VOUCHER;
    private String DATE_IMP;

    public impression(int NB_VOUCHER_INIT, int NB_VOUCHER, String DATE_IMP) {
        this.NB_VOUCHER_INIT = NB_VOUCHER_INIT;
        this.NB_VOUCHER = NB_VOUCHER;
        this.DATE_IMP = DATE_IMP;
    }

    public int getNB_VOUCHER_INIT() {
        return NB_VOUCHER_INIT;
    }

    public int getNB_VOUCHER() {
        return NB_VOUCHER;
    }

    public String getDATE_IMP() {
        return DATE_IMP;
    }
}
