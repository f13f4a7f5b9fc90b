/*
 * Declares no fields or methods; only the type name exists.
 */
package com.parablu.pcbd.domain;

public class BackUpImage {
}
