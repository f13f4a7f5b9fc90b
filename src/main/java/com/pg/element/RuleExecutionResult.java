/*
 * Declares no fields or methods; nothing but the type name exists.
 */
package com.pg.element;

public class RuleExecutionResult {
}
