/*
 * Declares no fields or methods; only the type name exists.
 */
package com.pg.domain;

public class FileInfo {
}
