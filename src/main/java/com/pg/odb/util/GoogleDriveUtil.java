/*
 * Picks the Google Drive folder each upload goes into, and passes uploads, downloads and deletes
 * on to GoogleDriveService. uploadToGD takes a lock object for each email id from userObjectMap.
 * Under it, it either builds the user's cached UserOdbElement (file count and folder path) through
 * setUserElement, or advances that element through setCountForUser and updateGDCount. When a count
 * reaches MAX_FILE_COUNT, splitPathAndGetFolderDepth turns a path such as "3/17" into numbers and
 * checkGoogleDriveStoragePathAndCount yields the next folder. GoogleDriveService reports that
 * folder's live file count, and the new path is stored through UtilService. The shared instance
 * comes from getInstance, and both services must be set on it before any upload.
 */
package com.pg.odb.util;

import com.parablu.pcbd.domain.User;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.GoogleDriveService;
import com.pg.service.UtilService;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public class GoogleDriveUtil {

	@Autowired
	private UtilService utilService;

	@Autowired
	private GoogleDriveService googleDriveService;

	/**
	 * Eager single instance returned by getInstance; the constructor fills no fields, so its
	 * services come only from the setters or injection.
	 */
	private static GoogleDriveUtil singleton = new GoogleDriveUtil();

	private static Logger logger = LogManager.getLogger(GoogleDriveUtil.class);

	/**
	 * File limit for each folder; a count at or above it moves uploads on to the next folder.
	 */
	private static final int MAX_FILE_COUNT = 5000;

	private GoogleDriveUtil() {

	}

	/**
	 * Keyed by user name, since uploadToGD passes user.getUserName(), and holds each user's
	 * running count and current folder path; nothing in this class removes entries.
	 */
	Map<String, UserOdbElement> userCountMap = new ConcurrentHashMap<String, UserOdbElement>();

	/**
	 * Keyed by email id, with one lock object per user; computeIfAbsent in uploadToGD gives
	 * concurrent first uploads the same object.
	 */
	Map<String, Object> userObjectMap = new ConcurrentHashMap<String, Object>();

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	public void setGoogleDriveService(GoogleDriveService googleDriveService) {
		this.googleDriveService = googleDriveService;
	}

	/*
	 * Static getInstance method
	 */
	public static GoogleDriveUtil getInstance() {
		return singleton;
	}

	/**
	 * Returns false, which skips a live count, only while a cached count is below MAX_FILE_COUNT
	 * and not a multiple of the ODB call frequency. With a frequency of 10, counts 20 and 5000
	 * return true and 13 returns false. A name with no entry returns true.
	 */
	public boolean isGDCountApiCallReq(String userName) {
		boolean isODBCountApiCallReq = true;
		if(userCountMap.get(userName)!=null) {
		logger.debug("...isGDCountApiCallReq.." + userCountMap.get(userName) + "....."
				+ userCountMap.get(userName).getCount() + "...mod .... "
				+ userCountMap.get(userName).getCount() % PCHelperConstant.getODBCallFrequency());
		}
		if (userCountMap.get(userName) != null 
				&& (userCountMap.get(userName).getCount() < MAX_FILE_COUNT) && (userCountMap.get(userName).getCount() % PCHelperConstant
						.getODBCallFrequency() != 0)) {
			isODBCountApiCallReq = false;
		}
		return isODBCountApiCallReq;
	}

	/**
	 * Runs only for a user with no cached entry. It starts from the stored sync or backup path
	 * ("1" when empty) and advances through folders until one holds fewer than MAX_FILE_COUNT
	 * files, saving the path it moves to.
	 */
	private synchronized void setUserElement(PciAuthorizationTokenElement pciTokenElement, boolean isSync, String emailId, User user, String deviceUUID, String actualUserName, String gdParentFolderId ) {
		logger.error("MAP-VAL................"+userCountMap+"...." + emailId);
		if (userCountMap.get(actualUserName) == null) {
			logger.debug("inside getUserElement nulll " + actualUserName);
			String lastCloudStoragePath = checkGoogleDriveStoragePath(pciTokenElement.getCloudName(), user, isSync);
			// The first count passes the user's parent folder id; counts for later folders in the
			// loop pass an empty id.
			int count = getCountOFFilesInFolder(pciTokenElement, lastCloudStoragePath, deviceUUID, user.getUserName(), gdParentFolderId, isSync);
			logger.debug(".......folder count before assigning setuserElement..... " + count);
			// Example: path "4" holding 5000 files becomes "5". The loop stops at the first folder
			// below the limit, and it saves a path only when it moved, because the starting path
			// was read from the stored one.
			while (count >= MAX_FILE_COUNT) {
				ArrayList<Integer> folderNameList = splitPathAndGetFolderDepth(lastCloudStoragePath);
				lastCloudStoragePath = checkGoogleDriveStoragePathAndCount(folderNameList, count);
				logger.debug("......count >= MAX_FILE_COUNT.....");
				count = getCountOFFilesInFolder(pciTokenElement, lastCloudStoragePath, deviceUUID, user.getUserName(), "", isSync);
				if (count < MAX_FILE_COUNT) {
					utilService.updateUserStoragePath(1, user.getUserName(), lastCloudStoragePath, isSync);
					break;
				}
			}
			logger.debug(".......folder count after assigning setuserElement..... " + count + "......." + lastCloudStoragePath);
			// The count includes the file this upload adds, as updateGDCount's counts do.
			UserOdbElement userOdbElement = new UserOdbElement(count + 1, System.currentTimeMillis(), lastCloudStoragePath);
			userCountMap.put(actualUserName, userOdbElement );
		}
	}

	/**
	 * Needs an existing entry for actualUserName, which uploadToGD guarantees. A live count is
	 * fetched only when isOdbApiCallRequired and isGDCountApiCallReq both hold, and a result of
	 * zero or less falls back to the cached count. Every branch ends in updateGDCount.
	 */
	private void setCountForUser(PciAuthorizationTokenElement pciTokenElement, boolean isSync, String userName, boolean isOdbApiCallRequired, String emailId, String deviceUUID, String actualUserName, String gdParentFolderId) {
		// uploadToGD has already put the lock object for the email id and holds it here.
		Object obj = userObjectMap.get(emailId);
		logger.debug(obj + "..... obj synchronized ....." + emailId + "......" + userCountMap.get(actualUserName).getCount());
		if (isOdbApiCallRequired) {
			// This is the same monitor uploadToGD already holds, and Java monitors are reentrant,
			// so this nests without blocking.
			synchronized (obj) {
				if (isGDCountApiCallReq(actualUserName)) {
					int count = getCountOFFilesInFolder(pciTokenElement, userCountMap.get(actualUserName).getPath(), deviceUUID, actualUserName, gdParentFolderId, isSync);
					if (count <= 0) {
						count = userCountMap.get(actualUserName).getCount();
					}
					updateGDCount(isSync, userName, count, emailId, pciTokenElement, deviceUUID, actualUserName, gdParentFolderId);
				} else {
					updateGDCount(isSync, userName, userCountMap.get(actualUserName).getCount(), emailId, pciTokenElement, deviceUUID, actualUserName, gdParentFolderId);
				}
			}
			logger.debug("INSID isOdbApiCallRequired.....");
		} else {
			updateGDCount(isSync, userName, userCountMap.get(actualUserName).getCount(), emailId, pciTokenElement, deviceUUID, actualUserName, gdParentFolderId);
		}
	}

	/**
	 * Below MAX_FILE_COUNT the cached count becomes the passed count plus one. At or above it, the
	 * next folder is derived from the cached path, and that folder's live count sets the new
	 * count. Example: cached "2/900" at 5000 moves to "3/1", and if Drive reports 120 files there
	 * the count becomes 121.
	 */
	private void updateGDCount(boolean isSync, String userName, int count, String emailId, PciAuthorizationTokenElement pciTokenElement, String deviceUUID, String actualUserName, String gdParentFolderId) {
		if (userCountMap.get(actualUserName).getCount() >= MAX_FILE_COUNT) {
			ArrayList<Integer> folderNameList = splitPathAndGetFolderDepth(userCountMap.get(actualUserName).getPath());
			String cloudStoragePath = checkGoogleDriveStoragePathAndCount(folderNameList, userCountMap.get(actualUserName).getCount());
			int filesInFoldercount = getCountOFFilesInFolder(pciTokenElement, cloudStoragePath, deviceUUID, actualUserName, "", isSync);
			logger.debug(".......folder count before assigning..... " + cloudStoragePath + ".....filescount...." + filesInFoldercount);
			// A non-empty folder below the limit keeps its count plus one. An empty or full folder
			// resets the count to 1. Either way the new path is saved through utilService.
			if (filesInFoldercount == 0 || (filesInFoldercount >= MAX_FILE_COUNT)) {
				// The user's lock object, which uploadToGD already holds.
				synchronized (userObjectMap.get(emailId)) {
					// Keeps advancing while Drive reports a full folder; a count of zero skips the
					// loop and the empty folder is used.
					while (filesInFoldercount >= MAX_FILE_COUNT) {
						logger.error("...greater than 4000.....check here... " + emailId);
						folderNameList = splitPathAndGetFolderDepth(cloudStoragePath);
						cloudStoragePath = checkGoogleDriveStoragePathAndCount(folderNameList, filesInFoldercount);
						filesInFoldercount = getCountOFFilesInFolder(pciTokenElement, cloudStoragePath, deviceUUID, actualUserName, "", isSync);
						if (filesInFoldercount < MAX_FILE_COUNT) {
							break;
						}
					}
					logger.debug(".......folder count after finding correct path..... " + cloudStoragePath + ".....filescount...." + filesInFoldercount);
					userCountMap.get(actualUserName).setCount(1);
					userCountMap.get(actualUserName).setPath(cloudStoragePath);
					utilService.updateUserStoragePath(1, userName, userCountMap.get(actualUserName).getPath(), isSync);
				}
			} else {
				userCountMap.get(actualUserName).setCount(filesInFoldercount + 1);
				userCountMap.get(actualUserName).setPath(cloudStoragePath);
				utilService.updateUserStoragePath(1, userName, cloudStoragePath, isSync);
			}
		} else {
			userCountMap.get(actualUserName).setCount(count + 1);
		}
	}

	/**
	 * Resolves the lock key from the ODB login id, falling back to the email id, and updates the
	 * cached count under that lock. The folder sent to Drive is the freshly read sync or backup
	 * path, or "1" when it is empty. The path and file id are recorded either way, but upload
	 * status stays true only when uploadFileToGD returns a non-empty id.
	 */
	public FileStatusElement uploadToGD(PciAuthorizationTokenElement pciTokenElement, boolean isSync, FileStatusElement fileStatusElement, File encryptedFile, String lastStoragePathForSameFile, String cloudChunkName, String deviceUUID, User user) {
		String emailId = user.getOdbLoginId();
		if (StringUtils.isEmpty(emailId)) {
			emailId = user.getEmailId();
		}
		logger.debug("Email Id>>>>>" + emailId+"....user name:"+user.getUserName());
		
		boolean isOdbApiCallRequired = isGDCountApiCallReq(emailId);
		isOdbApiCallRequired = false;
		// The first upload for a user only sets up the entry. Later uploads increment or roll over
		// the count. The user's lock object keeps concurrent uploads from losing a count.
		synchronized (userObjectMap.computeIfAbsent(emailId, key -> new Object())) {
			if(userCountMap.get(user.getUserName())==null) {
				setUserElement(pciTokenElement, isSync, emailId, user, deviceUUID, user.getUserName(), user.getGdParentFolderId());
			}else {
				setCountForUser(pciTokenElement, isSync, pciTokenElement.getUserName(), isOdbApiCallRequired, emailId, deviceUUID, user.getUserName(), user.getGdParentFolderId());
			}
		}
		
		
		logger.debug(emailId + " before  setCountForUser.......... " + isOdbApiCallRequired);
		// Re-reads the user after the lock is released, so a path just saved by setUserElement or
		// updateGDCount is picked up.
		user =utilService.getUserInfoByName(1, user.getUserName());
		String gdParentFolderId =user.getGdParentFolderId();
		
		logger.debug("....gd parentFolder id ....." + gdParentFolderId);
		
		String userStoragepath = userCountMap.get(user.getUserName()).getPath();
		if(isSync) {
			userStoragepath =user.getCloudSyncStoragePath();
		}else {
			userStoragepath =user.getCloudBkpStoragePath();
		}
		
		if(StringUtils.isEmpty(userStoragepath)) {
			userStoragepath ="1";
		}
		logger.debug("....user storagepath for user ..."+user.getUserName() +"....path...."+userStoragepath);
		
		logger.error(userStoragepath + " latest COUNT>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> " + userCountMap.get(user.getUserName()).getCount()); 
		
		String encodedFileName = googleDriveService.uploadFileToGD(pciTokenElement.getAccessToken(), pciTokenElement, encryptedFile, userStoragepath, cloudChunkName, deviceUUID,gdParentFolderId,isSync);

		logger.debug(" END OF next file ..... " + userStoragepath);

		fileStatusElement.setCloudStoragePath(userStoragepath);
		fileStatusElement.setUploadStatus(true);
		fileStatusElement.setFileId(encodedFileName);
		if (StringUtils.isEmpty(encodedFileName)) {
			fileStatusElement.setUploadStatus(false);
		}

		return fileStatusElement;
	}

	private int getCountOFFilesInFolder(PciAuthorizationTokenElement pciTokenElement, String lastCloudStoragePath, String deviceUUID, String userName, String gdParentFolderId, boolean isSync) {
		return googleDriveService.getCountOfFilesInFolder(pciTokenElement, lastCloudStoragePath, deviceUUID, userName, gdParentFolderId, isSync);
	}

	/**
	 * Returns the stored sync path when isSync and the stored backup path otherwise, falling back
	 * to "1" when the chosen path is empty.
	 */
	private synchronized String checkGoogleDriveStoragePath(String cloudName, User user, boolean isSync) {
		String cloudStoragePath = "1";
		if(isSync) {
		if (!(StringUtils.isEmpty(user.getCloudSyncStoragePath()))) {
			cloudStoragePath = user.getCloudSyncStoragePath();
		}
		}else if (!(StringUtils.isEmpty(user.getCloudBkpStoragePath()))) {
			cloudStoragePath = user.getCloudBkpStoragePath();
		}
		if (StringUtils.isEmpty(cloudStoragePath)) {
			cloudStoragePath = "1";
		}
		logger.debug(user.getUserName()+"Inside check google drive path>>>>>>>>>>>>" + cloudStoragePath);
		return cloudStoragePath;
	}

	/*
	 * Moves to the next folder once the current one is full; folder numbers roll
	 * over after 900, either into "1/1" or into the next parent folder.
	 */
	private synchronized String checkGoogleDriveStoragePathAndCount(ArrayList<Integer> folderNameList, int count) {
		int countTemp = count;
		String cloudStoragePath = "";
		int folderDepthSize = folderNameList.size();
		int folderValue;
		Integer lastFolder;
		Integer previousFolder;
		// A one-level path such as "7" keeps its number while the count is below the limit and
		// goes to "8" when full; a full "900" starts the two-level scheme at "1/1".
		if (folderDepthSize == 1) {
			folderValue = folderNameList.get(0);
			logger.debug("Folder DEpth Size 1 folder value>>>>>>" + folderValue);
			if (folderValue <= 900) {
				if ((countTemp < MAX_FILE_COUNT)) {
					cloudStoragePath = String.valueOf(folderValue);
					logger.debug("Folder DEpth Size 1 folder value count less than 500>>>>>>." + countTemp);
				} else if (folderValue < 900) {
					countTemp = 0;
					folderNameList.set(0, (folderValue + 1));
					cloudStoragePath = String.valueOf((folderValue + 1));
					logger.debug("count >= MAX_FILE_COUNT ........... " + cloudStoragePath);
				} else if (folderValue >= 900) {
					folderNameList.clear();
					countTemp = 0;
					folderNameList.add(0, 1);
					folderNameList.add(1, 1);
					cloudStoragePath = "1/1";
					logger.debug("folderValue >= 900 ........... " + cloudStoragePath);
				}
			}
			countTemp = countTemp + 1;
		} else {
			// Only the last two numbers are used: a full "3/17" gives "3/18" and a full "3/900"
			// gives "4/1". A deeper path such as "1/3/17" collapses to "3/18".
			lastFolder = folderNameList.get(folderDepthSize - 1);
			previousFolder = folderNameList.get((folderDepthSize - 2));
			if (lastFolder <= 900) {
				if ((countTemp < MAX_FILE_COUNT)) {
					cloudStoragePath = previousFolder + "/" + lastFolder;
					logger.debug("else count < MAX_FILE_COUNT ........... " + cloudStoragePath);
				} else if (lastFolder < 900) {
					countTemp = 0;
					folderNameList.set(folderDepthSize - 1, (lastFolder + 1));
					lastFolder++;
					cloudStoragePath = previousFolder + "/" + lastFolder;
					logger.debug("else count >= MAX_FILE_COUNT ........... " + cloudStoragePath);
				} else if (lastFolder >= 900) {
					countTemp = 0;
					folderNameList.set(folderDepthSize - 1, 1);
					folderNameList.set(folderDepthSize - 2, (previousFolder + 1));
					previousFolder++;
					cloudStoragePath = previousFolder + "/" + 1;
					logger.debug("else lastFolder >= 900 ........... " + cloudStoragePath);
				}
			}
			countTemp = countTemp + 1;
		}
		logger.debug("5000 max size " + cloudStoragePath + " endo of method ........" + countTemp);
		return cloudStoragePath;
	}

	/**
	 * Turns "3/17" into [3, 17]. An empty path gives an empty list, and a non-numeric part makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	private ArrayList<Integer> splitPathAndGetFolderDepth(String cloudStoragePath) {
		String[] pathList;
		ArrayList<Integer> pathListNumbers = new ArrayList<>();
		if (!(StringUtils.isEmpty(cloudStoragePath))) {
			pathList = cloudStoragePath.split("/");
			for (String path : pathList) {
				pathListNumbers.add(Integer.parseInt(path));
			}
		}
		return pathListNumbers;
	}

	public BufferedInputStream downloadFileFromGD(PciAuthorizationTokenElement pciTokenElement, String fileNameToDownload, boolean isGDServiceAcctEnabled) {
		return googleDriveService.downloadFileFromGD(pciTokenElement, fileNameToDownload, isGDServiceAcctEnabled);
	}

	public boolean deleteFromGD(PciAuthorizationTokenElement pciTokenElement, String fileNameToDownload, boolean isGDServiceAcctEnabled) {
		return googleDriveService.deleteFromGD(pciTokenElement, fileNameToDownload, isGDServiceAcctEnabled);
	}

	/**
	 * Mutable per-user state, changed while uploadToGD holds the user's lock object.
	 */
	public class UserOdbElement {
		/**
		 * Files counted in path, including the upload being counted; reset to 1 when the folder
		 * rolls over.
		 */
		Integer count;
		Long timeMillis;
		/**
		 * Slash-separated folder numbers such as "1" or "3/17".
		 */
		String path;

		public UserOdbElement(Integer count, Long timeMillis, String path) {
			this.count = count;
			this.timeMillis = timeMillis;
			this.path = path;
		}

		public Integer getCount() {
			return count;
		}

		public void setCount(Integer count) {
			this.count = count;
		}

		public Long getTimeMillis() {
			return timeMillis;
		}

		public void setTimeMillis(Long timeMillis) {
			this.timeMillis = timeMillis;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

	}
}
