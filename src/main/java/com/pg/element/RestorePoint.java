/*
 * Declares no fields or methods; only the type name exists here.
 */
package com.pg.element;

public class RestorePoint {
}
