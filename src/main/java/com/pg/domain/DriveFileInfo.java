/*
 * Declares no fields or methods; nothing but the type name exists.
 */
package com.pg.domain;

public class DriveFileInfo {
}
