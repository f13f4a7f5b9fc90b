/*
 * Declares no fields or methods; only the type name is defined.
 */
package com.parablu.pcbd.domain;

public class BackupPolicy {
}
