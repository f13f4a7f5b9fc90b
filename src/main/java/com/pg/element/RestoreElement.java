/*
 * Declares no fields or methods; only the type name is defined.
 */
package com.pg.element;

public class RestoreElement {
}
