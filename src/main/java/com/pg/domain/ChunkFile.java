/*
 * Declares no fields or methods; only the type name is defined.
 */
package com.pg.domain;

public class ChunkFile {
}
