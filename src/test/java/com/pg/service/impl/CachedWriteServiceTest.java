/*
 * Checks that CachedWriteService allows writes for a key it has never been given, and that each
 * setWriteAllowed, including turning a flag back on, shows in the next isWriteAllowed.
 */
package com.pg.service.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pg.StandInTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CachedWriteServiceTest extends StandInTestBase {

	@Autowired
	private CachedWriteService cachedWriteService;

	@Test
	void flagsReadBackThroughTheCache() {
		assertTrue(cachedWriteService.isWriteAllowed("never-set"));
		cachedWriteService.setWriteAllowed("key1", false);
		assertFalse(cachedWriteService.isWriteAllowed("key1"));
		cachedWriteService.setWriteAllowed("key1", true);
		assertTrue(cachedWriteService.isWriteAllowed("key1"));
	}
}
