/*
 * Supplies the stored SIEM client credentials document.
 */
package com.pg.service;

import com.parablu.pcbd.domain.SIEMCredentials;

public interface SIEMService {

	SIEMCredentials getSIEMCredentials();
}
