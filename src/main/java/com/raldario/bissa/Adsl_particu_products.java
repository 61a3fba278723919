package com.raldario.bissa;

/**
 * Only its name is used, as TopUp's log tag.
 */
public class Adsl_particu_products {
}
