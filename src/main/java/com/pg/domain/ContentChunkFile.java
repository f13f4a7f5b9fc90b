/*
 * Declares no fields or methods; only the type name exists here.
 */
package com.pg.domain;

public class ContentChunkFile {
}
