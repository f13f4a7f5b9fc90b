/*
 * Sweeps the temp chunk folder, walking each device folder whose name does not start with tempLogs
 * and then each entry inside it. A batch directory whose backup batch status is COMPLETED or
 * ABORTED is deleted, along with the collections whose names end with that batch id. Plain files
 * older than one day are deleted. Errors are logged at debug level and caught per entry, so one
 * failure skips only that entry.
 */
package com.pg.service.impl;

import com.parablu.pcbd.domain.Cloud;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.DeleteTempDataTimerService;
import com.pg.service.UtilService;

import java.io.File;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeleteTempDataTimerServiceImpl implements DeleteTempDataTimerService {
	private static Logger logger = LogManager.getLogger(DeleteTempDataTimerServiceImpl.class);

	@Override
	public void deleteTempFilesBasedonBatchstatus(UtilService utilService) {
		try {
			// Fetched once before the sweep and reused for every deleted batch folder.
			Set<String> collectionNames = utilService.getBlukryptCollectionsName();
			// Every status lookup uses the cloud with id 1, whatever device folder is being
			// processed.
			Cloud cloud = utilService.getCloud(1);
			String TmpFolder = PCHelperConstant.getMntTempChunkPath();
			File intermediateUpload = new File(TmpFolder);
			File[] listofDeviceUUID = intermediateUpload.listFiles();
			for (File deviceUUIDFolder : listofDeviceUUID) {
				try {
					logger.debug("device UUID ..." + deviceUUIDFolder.getName());
					if (deviceUUIDFolder.exists() && !deviceUUIDFolder.getName().startsWith("tempLogs")) {

						File[] listofbatchIdFolders = deviceUUIDFolder.listFiles();
						for (File batchIdFolder : listofbatchIdFolders) {
							try {
								logger.debug("batchId Folder ..." + batchIdFolder.getName());
								if (batchIdFolder.exists() && batchIdFolder.isDirectory()) {
									
									String status = utilService.getBackupBatchStatusById(cloud.getCloudId(), batchIdFolder.getName());
									// The status comparison ignores case; a null, empty or any
									// other status keeps the folder in place.
									if (StringUtils.isNotEmpty(status) && (status.equalsIgnoreCase("COMPLETED") || status.equalsIgnoreCase("ABORTED"))) {
										try {
											logger.debug("############ before deleting the folder....");
											FileUtils.deleteDirectory(batchIdFolder);
											// Matching is by suffix, so a folder named abc drops
											// every collection whose name ends in abc. The
											// collections are dropped only if the directory
											// deletion did not throw first.
											for (String collection : collectionNames) {
												if (collection.endsWith(batchIdFolder.getName()))
													utilService.dropBluCollBasedonBatchstatus(collection);
											}	
										}catch(Exception e) {
											logger.error("############ error deleting the folder....",e);
										}
										logger.debug("*********End of deleting backup batch folder *********");
									}
								}
								// Because this runs after the directory branch, it only applies to
								// plain files in the device folder; a deleted directory no longer
								// exists, and one that was kept is not a file.
								if (batchIdFolder.exists() && batchIdFolder.isFile()) {
									logger.debug("*********Inside delete file condition.... *********");
									long currenttime = System.currentTimeMillis();
									long fileModifiedTime = batchIdFolder.lastModified();
									long modifiedTime = currenttime - fileModifiedTime;
									// 86400 seconds times 1000 gives 86,400,000 ms, one day, which
									// fits in an int.
									long dayinMilliSeconds = 86400 * 1000;
									logger.debug(dayinMilliSeconds + "......" + modifiedTime);
									// For example, a file last modified 25 hours ago gives
									// 90,000,000 ms, which is at least 86,400,000, so it is
									// deleted; a file modified 23 hours ago is kept.
									if (modifiedTime >= dayinMilliSeconds) {
										logger.debug("deleting file modified time is greater than 24 hrs ..."
												+ batchIdFolder.getAbsolutePath());
										batchIdFolder.delete();
										logger.debug("*********End of deleting backup batch folfder *********");
									}
								}
							} catch (Exception e) {
								// This catch lets the loop move on to the next entry in the same
								// device folder.
								logger.debug("Error to delete temp files...." + e.getMessage());
							}
						}
					}
				} catch (Exception e) {
					logger.debug("Error to delete temp files...." + e.getMessage());
				}

			}
		} catch (Exception e) {
			logger.debug("Error to delete temp files...." + e.getMessage());
		}

	}

}
