/*
 * Declares the storage operations that backup code calls on a destination: uploading a file or
 * object, downloading one as a buffered stream, deleting objects and files, counting folder
 * contents, and checking or preparing containers and connections. Nearly every method takes a
 * Cloud together with container, key or path strings. Provider clients are built by the caller and
 * passed in, such as a Microsoft Graph client, an OkHttp client or a jclouds BlobStore. Results
 * come back as a FileStatusElement, a boolean, a count or a stream, depending on the method.
 */
package com.pg.service;

import com.google.common.util.concurrent.RateLimiter;
import com.microsoft.graph.requests.GraphServiceClient;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.User;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.element.FileStatusElement;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.jclouds.blobstore.BlobStore;
import org.jclouds.domain.Location;

public interface CloudSupportService {

    /**
     * The caller receives the content as a BufferedInputStream and is left to read and close it.
     */
    BufferedInputStream downloadFile(Cloud cloud, String objectKey, String containerName, String accessKey,
            String tenantId, String basePath, ChunkFile fileChunk, boolean fetchFirst, BackupFile backupFileInfo,
            FileStatusElement fileStatusElement, String folderPath, ChunkDetail chunkDetail, String blobName,
            GraphServiceClient<okhttp3.Request> odGraphClient);

    public FileStatusElement deleteFromCloud(Cloud cloud, String containerName, String objectKey, String accessKey,
            boolean fetchFirst, ChunkDetail chunkDetail);

    public void deleteFile(Cloud cloud, BackupFile file);

    int getCountOfFilesInFolder(Cloud cloud, String containerName, String batchId, String accessKey,
            boolean isParent);

    /**
     * The Guava RateLimiter is supplied by the caller, so one limiter can pace uploads across many
     * calls; this overload reports through a FileStatusElement, while the uploadToCloud overload
     * below returns a boolean.
     */
    FileStatusElement uploadToCloud(Cloud cloud, String container, File objectKey, User user, boolean encrypted,
            String tenantId, RateLimiter rateLimiter, BackupFile file, String accessKey, boolean isParent,
            GraphServiceClient<Request> odGraphClient, OkHttpClient odGraphClientNew);

    /**
     * Besides returning a String, it receives a caller-owned StringBuilder that the implementation
     * can add report text to.
     */
    String checkOdbFolders(Cloud cloud, String container, String accessKey, Map<String, Long> blockedUserFolder,
            StringBuilder report);

    boolean uploadToOneDrive(int uid, String accessKey, File origFile, BackupFile file, String odGraphClient,
            boolean storeInFolder, String basePath, boolean recentlyUpdated);

    boolean uploadToCloud(String container, String path, String containerString, String userName, String password,
            File file, String objectKey, boolean safeFlag, Cloud cloud,boolean isChunkIteration,String tenantId,String userId);

    void uploadToSP(int deviceId, String tenantId, File uploadFile, BackupFile file, String container,
            boolean recentlyUpdated, String userName, String basePath, boolean storeInFolder, boolean safeFlag,
            String accessKey);
    
    void checkAzureBlobConnection(Cloud cloud);

    boolean deleteUserFolderInsidePB(ChunkDetail chunkDetail);

    /**
     * Shorter overload of the OneDrive upload above: it lacks basePath and recentlyUpdated, and
     * its fifth argument is named clientAuthToken where the longer one names it odGraphClient.
     */
    boolean uploadToOneDrive(int uid, String accessKey, File origFile, BackupFile file, String clientAuthToken,
            boolean storeInFolder);

	boolean createContainerIfNotExists(String containerName, BlobStore blobstore, Location master);

	String getServerVersion();

	/**
	 * Takes bucketId, bucketName and accountId in that order, unlike the UploadService method of
	 * the same name, which puts the account id before the bucket name.
	 */
	void saveBackBlazeBucketId(Cloud cloud, String bucketId,String bucketName,String accountId);
 }
