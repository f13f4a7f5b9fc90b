/*
 * Declares the service layer behind backup uploads: saving and reading FileInfo records per tenant
 * and batch, and sending files to a Cloud. It also covers moving failed files back for retry and
 * managing content-chunk tables. Further lookups read policies, event hubs, versions and Microsoft
 * storage restore state for a device. Most methods key their data by a tenant id string plus a
 * batch, user or device value. Several methods are overloads or near copies that differ only in a
 * flag or a parameter, so the exact signature matters when choosing one.
 */
package com.pg.service;

import com.google.common.util.concurrent.RateLimiter;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.BackupPolicy;
import com.parablu.pcbd.domain.CMBackUpImage;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.MSStoargeInfo;
import com.parablu.pcbd.domain.MiniCloud;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.ContentChunkFile;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.element.RestorePoint;
import com.pg.element.RuleExecutionResult;

import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

public interface UploadService {

	/**
	 * Two savers for the same FileInfo: this one returns a boolean result, the next one returns
	 * nothing.
	 */
	boolean saveFileInfo(String tenantId, String batchId, FileInfo fileInfo);
	void saveFileInfoBusy(String tenantId, String batchId, FileInfo fileInfo);

	BackupFile getBackupFile(String tenantUuid, String batchId, String d2dBatchId, String userName);

	void deleteBackupFile(String tenantUuid, String d2dBatchId, String userId, String containerName);
	
	String getOneDriveAccessToken(PciAuthorizationTokenElement pciAuthorizationTokenElement);

	FileInfo getFileInfo(String tenantId, String batchId, String userName, String basePath);
	
	FileInfo getBackupFileInfo(String tenantId, String batchId, String userName, String basePath);
	
	public boolean saveFileInfoForSync(String tenantId, String batchId, FileInfo fileInfo);

	void deleteUploadedFiles(FileInfo fileInfo, String tenantId);

	/**
	 * The RateLimiter is passed in by the caller, so uploads from separate calls can share one
	 * rate.
	 */
	FileStatusElement uploadAllFilesToCloud(String tenantId, FileInfo fileInfo, Cloud cloud,
			RateLimiter rateLimiter);

	/**
	 * Overloaded by the two-argument getFileFromPG further down, which omits fileName and
	 * isClosedEndpoint.
	 */
	FileInfo getFileFromPG(String tenantId, String upn, String fileName, boolean isClosedEndpoint);
	
	void updateFileInfo(String tenantId, String userId, FileInfo fileInfo);

	/**
	 * Shares its argument list with moveFailedFilesToBkpQueueAndDeleteInLocal and
	 * moveFailedFilesToDiffQueueAndDeleteInLocal, so calls to these three are easy to swap by
	 * mistake.
	 */
	void moveFailedFilesToBkpQueue(String tenantId, FileInfo filesToRetry, boolean temporaryBackupFlag);

	boolean restoreQueue(FileInfo fileInfo, Cloud cloud);
	
	public boolean deleteFileInfoFromReBackup(String tenantId, ObjectId id);

	List<FileInfo> getFilesForUpload(String tenantId, boolean exceptQuarantined);
	
	void restoreFailedFiles(FileInfo fileInfo, Cloud cloud);
	
	public void removeSyncFile(int deviceId, String userId, String schemaName);
	
	void removeSyncBackUpImage(int deviceId, String schemaName);

	public void removeBackupFile(int deviceId, String schemaName, String devicePath);
	
	/**
	 * Takes the uploaded chunks as a Map from String to ChunkFile, together with the FileInfo they
	 * belong to.
	 */
	public void updateUploadedChunks(String tenantId, Map<String, ChunkFile> uploadedChunks, FileInfo fileInfo);
	
	public boolean saveFileInfoForODB(String tenantId, String upn, FileInfo fileInfo, String siteUrl, boolean isFolder);
	
	public void removeFileInfoForAlreadyExists(String schemaName, boolean isDatabaseBasedEndpoint, String devicePath);
	
	void removeBackupFromTempDb(Cloud cloud, ObjectId objectId);

void restoreSyncFailedFiles(FileInfo fileInfo, Cloud cloud);

	BackUpImage getBkpFileByIdAndDevice(int deviceId, ObjectId id, Device device);
	
	public void saveImageToBackUp(int pcdId, BackUpImage backupFile, Device device);
	
	boolean restoreOneFileForBlackListUser(String deviceUuid, Cloud cloud);


List<FileInfo> getFaileFilesForReUpload(String tenantId);

/**
 * Unlike the CloudSupportService method of the same name, this one takes and returns a
 * StringBuilder and has no container, access key or blocked-folder map.
 */
StringBuilder checkOdbFolders(Cloud cloud, StringBuilder report);

BackupPolicy getBackupPolicyForUser(int device,String schemaName);
OfficeBackupPolicy getOfficeBackupPolicyForUser(int device, String schemaName);

public List<EventHub> getEventHubForDeviceUUID(int deviceId, String accessKey);

List<BackUpImage> getVersions(int deviceId, String tenantId, String userId, String devicePath, Device device);


boolean saveContentChunkFileInfo(String tenantId, String userId, ContentChunkFile contentFileInfo, boolean rePrBkp);

List<ContentChunkFile> getFilesForContentChnkStatus(String tenantId, String accessKey,int count);

/**
 * Takes both a single ContentChunkFile and a list of them, plus status and message strings.
 */
void updateStatusOfContentChnkFile(String tenantId,ContentChunkFile contentFileinfo,String statusString,List<ContentChunkFile> chunkFiles,String message);

void removeContentChunkTableFromMongo(String tenantId, String userName);

ContentChunkFile getContentChunkFileInfo(String tenantId, String userName, String tableSchemaName);

boolean removeContentChunkFileByName(String tenantId, String userName, String contentChunkTableName);

boolean removeContentChunkFileInfoInMongo(ContentChunkFile contentChunkFile, String tenantId, String userName);

void deleteTablenChunkEntriesIfExistsWithSameHash(String hashCodeOfString);

boolean isCollExists(String string);

boolean moveChunkDetailFromTempColl(String tenantId);

void moveFailedFilesToBkpQueueAndDeleteInLocal(String tenantId, FileInfo filesToRetry, boolean temporaryChunkedBackupFlag);

void moveFailedFilesToDiffQueueAndDeleteInLocal(String tenantId, FileInfo filesToRetry, boolean temporaryChunkedBackupFlag);

void addFailedFiles(DriveFileInfo driveFileInfo, String tenantId);

List<DriveFileInfo> getFailedFiles(String tenantId);

FileInfo getFileFromPG(String tenantId, String upn);

/**
 * Same signature as in CloudSupportService, as is deleteUserFolderInsidePB below.
 */
public void checkAzureBlobConnection(Cloud cloud);

public boolean deleteUserFolderInsidePB(ChunkDetail chunkDetail);

public MiniCloud getMiniCloudById(int device, String minicloud);

public OfficeBackupPolicy getOfficeBackupPolicyForUserSite(int device, String backupPolicyId);

public OfficeBackupPolicy getOfficeBackupPolicyForUserDeviceProduct(int device, String userPrincipalName,
		String productId);

FileInfo getFileInfoForBatch(String tenantId, String batchId);

public CMBackUpImage getCMBackupImage(String tenantId, String fileId, String tempDocumentStore);

public void deleteCPMgtImage(int deviceId, ObjectId id, String tenantId);

/**
 * Overload of saveFileInfoBusy that takes a device uuid and a CMBackUpImage in place of a batch id
 * and FileInfo.
 */
public void saveFileInfoBusy(String tenantId, String deviceUuid, CMBackUpImage cmBackUpImage);

public FileStatusElement createLinks(Cloud cloud, CMBackUpImage image, String tenantId);

public List<CMBackUpImage> getFilesForArchiving(String tenantId, boolean exceptQuarantined, String archiveFolderPath);

public void moveCPMgtImage(int deviceId, CMBackUpImage file, String tenantId);

public boolean isStopBackupBasedOnBlobFuse(int deviceId,Cloud cloud);

public boolean isDestinationEnabledForBackup(Cloud cloud);

public String fetchExchangePolicyId();

public String restoretMailboxProtectionUnitsByDirectoryObjectId(Device device, boolean active, String userId);

/**
 * Returns a String and takes the BackupBatch and tenant id along with an int timeout.
 */
public String waitForRestoreCompletion(String restoreSessionId,BackupBatch batch, int timeoutSeconds, String tenantId);

public List<RestorePoint> getRestorePoints(Device device, String tpnName, String upName);

public RuleExecutionResult createAndGetMailBoxInclusionRuleId(int deviceId, User userInfo, String backupId);

public void createMSStroageBatch(Cloud cloud, OfficeBackupPolicy office, Device device, String tenantId,
		String userId, String deviceId);

/**
 * Takes the tenant id as an int, while most methods here take it as a String.
 */
public MSStoargeInfo getMSStorageInfo(int tenantId);

public boolean triggerBackupSafely(int deviceId, User userInfo);

public String restoreOdbProtectionUnitsByDirectoryObjectId(Device device, boolean active, String userId);

public RestorePoint getLatestRestorePoint(Device device);

public void addMSBillingTenant(String deviceUuid);

public String restoreSPProtectionUnitsByDirectoryObjectId(Device device, boolean active, String userId);

public String getRestoredSiteId(String deviceId,String driveId);

public boolean uploadServerLogsToCloud(Cloud cloud, String onedriveToken);

/**
 * Parameter order is bucketId, userAccountId, bucketName, which differs from the
 * CloudSupportService method of the same name.
 */
public void saveBackBlazeBucketId(Cloud cloud, String bucketId,String userAccountId,String bucketName);

}
