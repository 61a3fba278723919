/*
 * Declares an empty model type with no fields or methods.
 */
package com.raldario.bissa.model;

public class stock_tpe {
}
