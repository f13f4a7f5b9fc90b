/*
 * Spring MVC controller with two POST endpoints that take their input from request headers and
 * write through UtilService, always with the literal id 1. The storage-mapping endpoint builds a
 * BluKryptStorageMapping from the component name, the GD/ODB header flags and, only for a "local"
 * cloud type, a "localStorage" credential found on cloud 1, then saves it. The capacity-savings
 * endpoint checks a per-product job flag, decodes the Base64 user name header, creates a backup
 * batch and records an audit entry. Both set status 200 on success; a disabled job returns without
 * setting any status.
 */
package com.pg.controller;

import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.BluKryptStorageMapping;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCredentials;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class BluKryptController {
	private static Logger logger = LogManager.getLogger(BluKryptController.class);
	/**
	 * Used both to match a credential's cloud name, ignoring case, and as the value stored on the
	 * mapping.
	 */
	public static final String LOCAL_STORAGE = "localStorage";

	@Autowired
	private UtilService utilService;

	@RequestMapping(value = "/save/bluKryptStorageMapping/", method = RequestMethod.POST)
	public void saveBluKryptStorageMapping(HttpServletRequest request, HttpServletResponse httpResponse) {
		String blukryptName = PCHelperConstant.getComponentName();
		// Boolean.valueOf is true only for "true" in any case, so a missing or other header value
		// gives false.
		boolean isGDEnabled = Boolean.valueOf(request.getHeader("isGDEnabled"));
		boolean isODBEnabled = Boolean.valueOf(request.getHeader("isODBEnabled"));
		String cloudType = request.getHeader("cloudType");

		logger.debug(blukryptName + "..comp and productype..." + cloudType);

		BluKryptStorageMapping bluKryptStorageMapping = new BluKryptStorageMapping();
		Cloud cloud = utilService.getCloud(1);
		List<CloudCredentials> cloudCredentialsList = cloud.getCloudCredentials();
		CloudCredentials cloudCredentials = null;

		// Credentials are attached only when the cloudType header is "local" in any case; the
		// first non-null credential named "localStorage" wins, and any others after it are
		// ignored.
		if (!StringUtils.isEmpty(cloudType) && "local".equalsIgnoreCase(cloudType)
				&& !CollectionUtils.isEmpty(cloudCredentialsList)) {
			for (CloudCredentials cc : cloudCredentialsList) {
				if (cc != null && LOCAL_STORAGE.equalsIgnoreCase(cc.getCloudName())) {
					logger.debug(" local storage flag ..... ");
					cloudCredentials = cc;
					break;
				}
			}
		}

		bluKryptStorageMapping.setBlukrytName(blukryptName);
		bluKryptStorageMapping.setGDEnabled(isGDEnabled);
		bluKryptStorageMapping.setODBEnabled(isODBEnabled);
		// With no matching credential the mapping's credential list is left unset rather than set
		// to an empty list; with one, it holds the single entry "localStorage".
		if (cloudCredentials != null) {
			List<String> ccList = new ArrayList<String>();
			if (LOCAL_STORAGE.equalsIgnoreCase(cloudCredentials.getCloudName())) {
				ccList.add(LOCAL_STORAGE);
			}
			bluKryptStorageMapping.setCloudCredentials(ccList);
		}

		logger.debug(" Before updating blukrypt storage...........");

		utilService.saveBlukryptStorage(1, bluKryptStorageMapping);

		logger.debug(" After updating blukrypt storage...........");

		httpResponse.setStatus(HttpServletResponse.SC_OK);

	}

	@RequestMapping(value = "/start/cp/", method = RequestMethod.POST)
	public void startCapacitySavings(HttpServletRequest request, HttpServletResponse httpResponse) {

		String productType = request.getHeader("productType");
		String userName = request.getHeader("userName");
		// Always logs the SharePoint job flag, whatever productType was sent.
		logger.debug(PCHelperConstant.isJobEnabled("spCapacityManualMgmtJobTrigger") + "...." + userName
				+ ".....start /start/cp/...." + productType);

		// Gating applies only to ODB, SHAREPOINT and OUTLOOK, matched ignoring case; an empty,
		// missing or other productType skips every check and goes on to create the batch.
		if (!StringUtils.isEmpty(productType)) {
			if ("ODB".equalsIgnoreCase(productType)) {
				if (!PCHelperConstant.isJobEnabled("odbCapacityManualMgmtJobTrigger")) {
					logger.debug("ODBCapacityManualMgmtJob ............. disabled");
					return;
				}
			} else if ("SHAREPOINT".equalsIgnoreCase(productType)) {
				if (!PCHelperConstant.isJobEnabled("spCapacityManualMgmtJobTrigger")) {
					logger.debug("SPCapacityManualMgmtJob ............. disabled");
					return;
				}
			} else if ("OUTLOOK".equalsIgnoreCase(productType)) {
				if (!PCHelperConstant.isJobEnabled("outlookCapacityManualMgmtJobTrigger")) {
					logger.debug("OutlookCapacityMgmtJob ............. disabled");
					return;
				}
			}

		}
		String loggedInUserName = request.getHeader("loggedInUserName");
		if (StringUtils.isNotEmpty(loggedInUserName)) {
			// The header is expected in Base64; an empty or missing header is kept as is, so the
			// audit may get null or "".
			loggedInUserName = decodeBase64UTFString(loggedInUserName);
		}
		logger.debug("...before creating batch...." + loggedInUserName);
		// productType is passed through unchecked, so it may be null here.
		utilService.createCPBackupBatch(1, productType, true);
		AuditHistory audit = new AuditHistory();
		audit.setAction("started capacity savings job");
		audit.setActionByUserName(loggedInUserName);
		audit.setActionOnObject("");
		audit.setTimestamp(System.currentTimeMillis());
		audit.setActionUsingObject("");
		// Action type 210 is a fixed code for this audit event.
		audit.setActionType(210);
		utilService.saveAudit(1, audit);

		httpResponse.setStatus(HttpServletResponse.SC_OK);
		logger.debug(".....end /start/cp/....");

	}

	/**
	 * Decodes Base64 and reads the bytes as UTF-8, e.g. "YWRtaW4=" becomes "admin". If the charset
	 * lookup fails, it logs and returns the input unchanged; Java always supports UTF-8, so this
	 * normally does not happen.
	 */
	protected String decodeBase64UTFString(String encodedString) {
		String decodedString = encodedString;
		try {
			decodedString = new String(Base64.decodeBase64(encodedString), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.debug("UnsupportedEncodingException", e);
		}
		return decodedString;
	}

}
