/*
 * Declares the restore and download operations: sending backed-up files, folders and mail to an
 * HttpServletResponse for the portal or external storage, building or filling PST files, and
 * looking up the backup image records for a device. Several restore methods return a long and take
 * running totals (file count, downloaded size, total size) along with a Map<String, Long> of
 * blocked user folders, so the caller carries progress from call to call. Folder listings come in
 * two families, one on BackUpImage and a Latest family on RestoreBackUpImage.
 */
package com.pg.service;

import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.RestoreBackUpImage;
import com.parablu.pcbd.domain.RestoreEvents;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.element.RestoreElement;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public interface DownloadService {

        public DownloadTO restoreFileForExternalStorage(PciAuthorizationTokenElement pciAuthorizationToken,
                        String upn, String userUuid, String fileUuid, String bucketName, String directoryName,
                        String tenantId, boolean password);

        /**
         * Returns a long, while the restore methods take noOfFilesToDownload as an int, so a count
         * above 2,147,483,647 cannot be passed on unchanged.
         */
        long countOfFilesToDownload(int deviceId, RestoreElement restoreElement, String tenantId);

        long restoreFilesFromCloud(Cloud cloud, List<RestoreElement> restoreElements, String tenantUuid,
                        HttpServletResponse response,
                        int noOfFilesToDownload, long downloadSize, long totalSize, Map<String, Long> blockedUserFolders,
                        boolean safeDownload, String batchId);

        /**
         * Compared with restoreFilesFromCloud, this variant drops safeDownload and batchId and
         * adds objectKey, encrypted, containerName, fetchFirst and singleChunkedFile.
         */
        long restoreFilesFromCloudNew(Cloud cloud, List<RestoreElement> restoreElements, String tenantId,
                        HttpServletResponse response,
                        int noOfFilesToDownload, long downloadSize, long totalSize, Map<String, Long> blockedUserFolders,
                        String objectKey, boolean encrypted, String containerName, boolean fetchFirst,
                        boolean singleChunkedFile);
        
        /**
         * Same parameters as restoreFilesFromCloudNew with a trailing forE5 flag.
         */
        long restoreFilesFromCloudNew1(Cloud cloud, List<RestoreElement> restoreElements, String tenantId,
                        HttpServletResponse response, int noOfFilesToDownload, long downloadSize, long totalSize,
                        Map<String, Long> blockedUserFolders, String objectKey, boolean encrypted,
                        String containerName, boolean fetchFirst, boolean singleChunkedFile, boolean forE5);

        DownloadTO downloadBackupFileForPortal(DownloadFileTO fileElement, Cloud cloud, String userName,
                        HttpServletResponse response, String tenantId, boolean isFolder);

        /**
         * Returns the whole photo as a byte array, so its full size is held in memory at once.
         */
        byte[] downloadContactsPhotoForPortal(DownloadFileTO fileElement, Cloud cloud, String containerName,
                        String userName);

        /**
         * The caller supplies an already opened BufferedInputStream and gets back a File rather
         * than a stream.
         */
        public File getDecryptedFileForPortal(String tenantId, String userId, String deviceUuid, String filePath,
                        BufferedInputStream inputStream, String fileName, String containerName, ChunkFile chunkFile,
                        int deviceId, ChunkDetail chunkDetail);

        /**
         * Unlike most methods here, deviceId is a String, not an int.
         */
        DownloadTO restoreFolderForPortal(Cloud cloud, String tenantUuid, String upn,
                        String userUuid, String bucketName, String directoryName, String devicePath, String batchId,
                        String deviceId, boolean password, HttpServletResponse response, String clientAuthToken);

        DownloadTO downloadBackupFolderForPortal(DownloadFileTO fileElement, Cloud cloud,
                        HttpServletResponse response, String tenantId, boolean isExternal, boolean isSecurityEnabled);

        BackupFile getBackupFileForId(int deviceId, String fileId, String tenantId);

        /**
         * Returns nothing, so results reach the caller only through the supplied userFolders list
         * or other side effects.
         */
        void getAllFolderChildrenByDevicePath(String tenantId, String userId, String folderPath, Device device,
                        int cuid, List<BackUpImage> userFolders, boolean recursive);

        BackUpImage getBackupImageForId(int deviceId, Device device, String fileId);

        List<BackUpImage> getBackupFilesForBasePath(int deviceId, String tenantId, String filePath, Device device,
                        String basePath);

        List<BackUpImage> getBaseFoldersForDevice(int deviceId, Device device);
        
        FileInfo getFileFromPG(int deviceId, String tenantId, String platform);

        /**
         * Latest counterpart of getAllFolderChildrenByDevicePath: it works on RestoreBackUpImage
         * and takes isFolder where the other takes recursive.
         */
        public void getAllFolderChildrenByDevicePathLatest(String tenantId, String userId, String folderPath,
                        Device device, int deviceId, List<RestoreBackUpImage> userFoldersLatest, boolean isFolder);

        public List<RestoreBackUpImage> getBaseFoldersForDeviceLatest(int deviceId, Device device);

        public List<RestoreBackUpImage> getBackupFilesForBasePathLatest(int deviceId, String tenantId, String filePath,
                        Device device, String basePath);
        
        DownloadTO downloadPstBackupFolderForPortal(DownloadFileTO downloadFileTO, Cloud cloud,
						HttpServletResponse response, String userId, String tenantId, boolean isSecurityEnabled);
        
        public void getLatestFolderListRecursive(int deviceId, String tenantId, Device device, String userId, long rparollbackDate, List<BackUpImage> backUpImages);
             
        public void updateModifiedTimeForFileAndParentFolder(DownloadFileTO downloadFileTO, Cloud cloud, long rparollbackDate, String tenantId, boolean isParallelBackup);
        
        public String createPstLatest(String userId, String email, String bucketName, String folderName);

		/**
		 * count and failedCount are AtomicIntegers owned by the caller, which lets several calls
		 * or threads add to the same totals.
		 */
		void restoreMailsForPst(Cloud cloud, HttpServletResponse response, DownloadFileTO downloadFileTO,
				String tenantId, String userId, File pstFile, String folderPath, String folderName, BackupBatch batch, AtomicInteger count, AtomicInteger failedCount, String accessToken, RestoreEvents events);
		
		public BackUpImage getPresentBackupImageForFilePathNameMd5(int deviceId, Device device, BackUpImage backUpImage);
		
		void deleteRestoredFiles(int deviceId, String tenantId,String userId,String endOfTime);

        public long restoreMailForBackupFolder(Cloud cloud, DownloadFileTO downloadFileTO,
				String tenantId, String userId, File pstFile, List<BackUpImage> backupImages, long robotSyncTime, String folderPath, String folderType, boolean isLast, Device device, BackupBatch batch);
        
}
