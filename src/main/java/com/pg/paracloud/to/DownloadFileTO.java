/*
 * Declares no fields or methods; only the type name exists.
 */
package com.pg.paracloud.to;

public class DownloadFileTO {
}
