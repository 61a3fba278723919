/*
 * Declares an empty model type with no fields or methods.
 */
package com.raldario.bissa.model;

public class command_tpe {
}
