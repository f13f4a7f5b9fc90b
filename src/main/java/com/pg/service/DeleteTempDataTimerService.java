/*
 * Cleanup entry point; the scheduler in BluKryptApplication calls it with the UtilService bean.
 */
package com.pg.service;

public interface DeleteTempDataTimerService {

	void deleteTempFilesBasedonBatchstatus(UtilService utilService);
}
