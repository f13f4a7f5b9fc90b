/*
 * Uploads a local file to Backblaze B2 over plain HttpURLConnection calls. It authorizes with the
 * key id and key, resolves the bucket id (cached in a static map per key id and bucket name),
 * requests an upload URL, then POSTs the file bytes with their SHA-1 under a Failsafe retry policy
 * that retries empty responses. Each HTTP helper opens its connection through an optional proxy
 * and turns any failure into an empty string, which callers treat as failure. retryService must be
 * set before the first upload, because the retry policy is built from it lazily and then reused by
 * this instance.
 */
package com.pg.odb.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.parablu.model.BackBlazeAuthorizeElement;
import com.parablu.model.BackBlazeBucket;
import com.parablu.model.BackBlazeBuckets;
import com.parablu.model.BackBlazeUploadInfo;
import com.parablu.pcbd.domain.RetryPolicyTable;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.RetryService;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;
import net.jodah.failsafe.function.CheckedSupplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public class BackBlazeUtil {

    /**
     * Used only to authorize the account; every later call goes to the apiUrl returned in the
     * authorize response instead.
     */
    final String AUTHORIZEACCOUNT = "https://api.backblazeb2.com/b2api/v2/b2_authorize_account";

    // Cache for bucketId: key = applicationKeyId:bucketName, value = bucketId
    private static final Map<String, String> bucketIdCache = new ConcurrentHashMap<>();

    private static Logger logger = LogManager.getLogger(BackBlazeUtil.class);

    // Reuse a single configured ObjectMapper
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /**
     * Filled by Spring when this class is a managed bean, otherwise through the setter;
     * initRetryPolicy dereferences it on the first upload that reaches a bucket id.
     */
    @Autowired
    private RetryService retryService;

    /**
     * Built once per instance on first use and then shared by every later upload on the same
     * instance.
     */
    private RetryPolicy<String> retryPolicy = null;

    public RetryService getRetryService() {
        return retryService;
    }

    public void setRetryService(RetryService retryService) {
        this.retryService = retryService;
    }

    // Resolves the bucketId for a bucket name, caching it per key id and bucket name
    public String getCachedBucketId(String applicationKeyId, String bucketName, String apiUrl, String authToken) throws IOException {
        // Example: key id "k1" and bucket "photos" give key "k1:photos"; names match
        // case-insensitively below but the key is exact, so "Photos" gets its own entry resolving
        // to the same bucket.
        String cacheKey = applicationKeyId + ":" + bucketName;
        if (bucketIdCache.containsKey(cacheKey)) return bucketIdCache.get(cacheKey);

        // On a cache miss, all buckets of the account are listed; a failed listing returns "",
        // which makes readValue throw instead of yielding an empty list.
        String bucketList = getBucketList(apiUrl, applicationKeyId, authToken);
        ObjectMapper mapper = new ObjectMapper();
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        BackBlazeBuckets buckets = mapper.readValue(bucketList, BackBlazeBuckets.class);
        // The first name match wins; no match throws, nothing is cached, and the next call lists
        // the buckets again.
        BackBlazeBucket bucket = buckets.getBuckets().stream()
                .filter(b -> b.getBucketName().equalsIgnoreCase(bucketName))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("Bucket not found"));

        // Only successful lookups are stored, and nothing in this class removes an entry, so a
        // stored id stays until the process restarts.
        bucketIdCache.put(cacheKey, bucket.getBucketId());
        return bucket.getBucketId();
    }

    // bucketId is optional; when empty it is resolved from the bucket name
    public boolean uploadToBlackBlaze(String applicationKeyId, String applicationKey, String bucketName, File file, String folderName, String bucketId) throws Exception {
        // Authorization runs on every upload, so the token is never reused across calls; a failed
        // authorization returns "" and the readValue below throws out of this method rather than
        // returning false.
        String authorizeAcc = AuthorizeAcc(applicationKeyId, applicationKey);
        ObjectMapper mapper = new ObjectMapper();
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        BackBlazeAuthorizeElement authorize = mapper.readValue(authorizeAcc, BackBlazeAuthorizeElement.class);

        // A caller-supplied id skips bucket listing entirely; an unknown id surfaces only as an
        // empty upload-URL response.
        if (StringUtils.isEmpty(bucketId)) {
            // Use cached/resolved bucketId if not supplied
            bucketId = getCachedBucketId(applicationKeyId, bucketName, authorize.getApiUrl(), authorize.getAuthorizationToken());
        }

        String uploadResult = "";
        if (!StringUtils.isEmpty(bucketId)) {
            String uploadURL = getUploadURL(authorize.getApiUrl(), authorize.getAuthorizationToken(), bucketId);
            BackBlazeUploadInfo backBlazeUploadInfo = mapper.readValue(uploadURL, BackBlazeUploadInfo.class);
            // The retry policy is created the first time an upload gets this far.
            if (null == retryPolicy) {
                initRetryPolicy();
            }
            // One upload URL and token are fetched per call and reused by every retry attempt
            // inside Failsafe.
            uploadResult = executeUploadWithFailSafe(backBlazeUploadInfo, file, folderName, retryPolicy);
        }
        boolean result = false;
        // Success means a non-empty response body from the upload; an HTTP error or exhausted
        // retries leave it empty, giving false.
        if (!StringUtils.isEmpty(uploadResult)) {
            result = true;
        }
        logger.debug("result ......" + result);
        return result;
    }

    // Resolves bucketId, returning an empty string on any failure
    public String getBucketId(String applicationKeyId, String applicationKey, String bucketName) {
        // Declared outside the try so the parse-failure handler can log the raw body.
        String authorizeJson = null;
        try {
            authorizeJson = AuthorizeAcc(applicationKeyId, applicationKey);
            // AuthorizeAcc returns "" on any connection, I/O or HTTP error status, so an empty
            // body means the call failed.
            if (StringUtils.isEmpty(authorizeJson)) {
                logger.warn("B2 authorize returned empty body");
                return "";
            }

            // Uses the shared MAPPER, while the upload path builds its own mapper per call; both
            // ignore unknown JSON properties.
            BackBlazeAuthorizeElement authorize = MAPPER.readValue(authorizeJson, BackBlazeAuthorizeElement.class);
            if (authorize == null || StringUtils.isEmpty(authorize.getApiUrl()) || StringUtils.isEmpty(authorize.getAuthorizationToken())) {
                logger.warn("B2 authorize missing apiUrl/authorizationToken");
                return "";
            }

            // A "Bucket not found" RuntimeException from here falls into the generic handler and
            // also becomes "".
            return getCachedBucketId(applicationKeyId, bucketName, authorize.getApiUrl(), authorize.getAuthorizationToken());

        } catch (JsonProcessingException jpe) {
            logger.error("Failed to parse B2 authorize response: {}", jpe.getMessage(), jpe);
            logger.debug("Authorize body was: {}", authorizeJson);
            return "";
        } catch (IOException ioe) {
            logger.error("I/O while resolving bucketId: {}", ioe.getMessage(), ioe);
            return "";
        } catch (Exception ex) {
            logger.error("Unexpected error resolving bucketId: {}", ex.getMessage(), ex);
            return "";
        }
    }

    private String AuthorizeAcc(String applicationKeyId, String applicationKey) {
        HttpURLConnection connection = null;
        String jsonResponse = "";
        logger.debug("..applicationKeyId.." + applicationKeyId);
        // Basic credentials are the key id and key joined by a colon, e.g. "id:key",
        // Base64-encoded; getBytes uses the platform default charset.
        String headerForAuthorizeAccount = "Basic " + Base64.getEncoder().encodeToString((applicationKeyId + ":" + applicationKey).getBytes());
        try {
            URL url = new URL(AUTHORIZEACCOUNT);
            Proxy proxy = getProxy();
            if (proxy == null)
                connection = (HttpURLConnection) url.openConnection();
            else
                connection = (HttpURLConnection) url.openConnection(proxy);
            logger.debug("URL :" + url);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", headerForAuthorizeAccount);
            // For a 4xx or 5xx status getInputStream throws, so error bodies are never read and
            // the method returns "".
            InputStream in = new BufferedInputStream(connection.getInputStream());
            jsonResponse = myInputStreamReader(in);
            logger.debug(jsonResponse);
        } catch (Exception e) {
            logger.debug("Exception :", e);
            return jsonResponse;
        } finally {
            connection.disconnect();
        }
        return jsonResponse;
    }

    /**
     * Returns the server's JSON body, or "" on any failure after the hash is computed; an empty
     * result is what the retry policy retries.
     */
    private String upload(String uploadUrl, String uploadAuthorizationToken, String fileName, File file, String folderName) throws Exception {
        String jsonResponse = "";
        // The file is read twice, once here for the hash and once as the body; a read error here
        // is outside the try and propagates to the caller.
        String sha1 = createSha1(file);
        HttpURLConnection connection = null;
        try {
            URL url = new URL(uploadUrl);
            Proxy proxy = getProxy();
            if (proxy == null)
                connection = (HttpURLConnection) url.openConnection();
            else
                connection = (HttpURLConnection) url.openConnection(proxy);
            logger.debug("URL :" + url);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", uploadAuthorizationToken);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // The stored name is folderName plus "/" plus the file name, e.g. "backups" and
            // "a.txt" give "backups/a.txt"; an empty folderName gives "/a.txt".
            connection.setRequestProperty("X-Bz-File-Name", folderName + "/" + fileName);
            connection.setRequestProperty("X-Bz-Content-Sha1", sha1);
            // Required before getOutputStream, which otherwise throws a ProtocolException.
            connection.setDoOutput(true);
            // Copies the file in 8 KB chunks; with no Content-Length or streaming mode set,
            // HttpURLConnection buffers the whole body before sending it.
            try (FileInputStream fis = new FileInputStream(file); InputStream fif = new BufferedInputStream(fis)) {
                byte[] b = new byte[8192];
                int buff;
                while ((buff = fif.read(b)) != -1) {
                    connection.getOutputStream().write(b, 0, buff);
                    connection.getOutputStream().flush();
                }
            }
            // Reading the response is what completes the request; an error status throws here and
            // the attempt yields "".
            jsonResponse = myInputStreamReader(connection.getInputStream());
            logger.debug(jsonResponse);
        } catch (Exception e) {
            logger.debug("Exception :", e);
            return jsonResponse;
        } finally {
            connection.disconnect();
        }
        return jsonResponse;
    }

    /**
     * Streams the file through an 8 KB buffer into SHA-1 and returns 40 uppercase hex characters
     * for the 20-byte digest; the stream is closed even if a read fails.
     */
    public String createSha1(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        InputStream fis = new FileInputStream(file);
        try {
            int n = 0;
            byte[] buffer = new byte[8192];
            while (n != -1) {
                n = fis.read(buffer);
                // read may return 0 without reaching the end, so only positive counts are fed to
                // the digest; -1 ends the loop.
                if (n > 0) {
                    digest.update(buffer, 0, n);
                }
            }
        } finally {
            fis.close();
        }
        return new HexBinaryAdapter().marshal(digest.digest());
    }

    private String getBucketList(String apiUrl, String accountId, String accountAuthorizationToken) throws IOException {
        HttpURLConnection connection = null;
        String result = "";
        try {
            URL url = new URL(apiUrl + "/b2api/v2/b2_list_buckets");
            Proxy proxy = getProxy();
            if (proxy == null)
                connection = (HttpURLConnection) url.openConnection();
            else
                connection = (HttpURLConnection) url.openConnection(proxy);
            logger.debug("URL :" + url);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", accountAuthorizationToken);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            // Asks for both private and public buckets; accountId here is the applicationKeyId
            // that getCachedBucketId passes in.
            String json = "{\"accountId\":\"" + accountId + "\", \"bucketTypes\": [\"allPrivate\",\"allPublic\"]}";
            byte[] postData = json.getBytes(StandardCharsets.UTF_8);
            logger.debug(json);
            // Length is the UTF-8 byte count of the body, which equals its character count while
            // the id is ASCII.
            connection.setRequestProperty("Content-Length", Integer.toString(postData.length));
            connection.setDoOutput(true);
            DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
            writer.write(postData);
            result = myInputStreamReader(connection.getInputStream());
            connection.getResponseMessage();
        } catch (Exception e) {
            // On failure the server's status message is logged and "" is returned, which makes the
            // caller's JSON parse throw.
            logger.error(connection.getResponseMessage() + "...Exception :" + e.getMessage());
            return result;
        } finally {
            connection.disconnect();
        }
        return result;
    }

    /**
     * Reads the stream one character at a time with the platform default charset and returns the
     * whole body; an empty stream gives "", and closing the reader also closes the stream.
     */
    public String myInputStreamReader(InputStream in) throws IOException {
        InputStreamReader reader = new InputStreamReader(in);
        StringBuilder sb = new StringBuilder();
        for (int c = reader.read(); c != -1; c = reader.read()) {
            sb.append((char) c);
        }
        reader.close();
        return sb.toString();
    }

    private String getUploadURL(String apiUrl, String accountAuthorizationToken, String bucketId) {
        HttpURLConnection connection = null;
        String result = "";
        // The request body carries only the bucket id; the response holds a per-bucket upload URL
        // and its own authorization token.
        String postParams = "{\"bucketId\":\"" + bucketId + "\"}";
        byte[] postData = postParams.getBytes(StandardCharsets.UTF_8);
        try {
            URL url = new URL(apiUrl + "/b2api/v2/b2_get_upload_url");
            Proxy proxy = getProxy();
            if (proxy == null)
                connection = (HttpURLConnection) url.openConnection();
            else
                connection = (HttpURLConnection) url.openConnection(proxy);
            logger.debug("URL :" + url);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", accountAuthorizationToken);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("Content-Length", Integer.toString(postData.length));
            connection.setDoOutput(true);
            DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
            writer.write(postData);
            result = myInputStreamReader(connection.getInputStream());
            logger.debug(result);
        } catch (Exception e) {
            // Returns "" here, so uploadToBlackBlaze fails when it parses the result into
            // BackBlazeUploadInfo.
            logger.error("...Exception :" + e.getMessage());
            return result;
        } finally {
            connection.disconnect();
        }
        return result;
    }

    /**
     * Proxy settings are re-read on every request; a proxy is used only when the host is non-empty
     * and the port is positive, otherwise null means a direct connection.
     */
    private Proxy getProxy() {
        Proxy proxy = null;
        String proxyUserName = PCHelperConstant.getProxyUserName();
        String password = PCHelperConstant.getProxyPassword();
        String host = PCHelperConstant.getProxyHost();
        int port = PCHelperConstant.getProxyPort();
        if (!StringUtils.isEmpty(host) && port > 0) {
            if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password)) {
                Authenticator authenticator = new Authenticator() {
                    @Override
                    public PasswordAuthentication getPasswordAuthentication() {
                        return (new PasswordAuthentication(proxyUserName, password.toCharArray()));
                    }
                };
                // setDefault is JVM-wide, so these credentials answer authentication prompts for
                // every connection in the process and are replaced on each call.
                Authenticator.setDefault(authenticator);
            }
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
        }
        return proxy;
    }

    private void initRetryPolicy() {
        // Loads the UPLOAD row through retryService and converts it into a Failsafe policy, which
        // this method then extends with a listener and a result rule.
        RetryPolicyTable policyTable = retryService.getRetryPolicyTable(1, PCHelperConstant.RETRY_POLICY_OPERATION.UPLOAD.toString());
        retryPolicy = retryService.valueOf(policyTable);

        // Only logs; it fires before each retry, showing the last exception or, when there was
        // none, the last result.
        retryPolicy.onRetry((e) -> {
            Throwable failure = e.getLastFailure();
            logger.debug("process=retry upload to BackBlaze, Connection error encountered message={}, failure={}", failure != null ? failure.getMessage() : e.getLastResult(), failure);
            logger.debug("Retrying Count: {}", e.getAttemptCount());
        });

        // An empty upload response is treated as a failure and retried
        retryPolicy.handleResultIf((response) -> {
            logger.debug("process=retry upload to BackBlaze, inside retry handleResultIf");
            // Returning true marks the attempt as failed, so an empty body from upload triggers
            // another attempt within the policy's limits.
            if (StringUtils.isEmpty(response)) {
                logger.debug("process=retry upload to BackBlaze, Result is empty so retry, response={}", response);
                return true;
            }
            logger.debug("process=retry upload to BackBlaze, Result is not empty, exit retry");
            return false;
        });
    }

    /**
     * Failsafe invokes the supplier once per attempt, synchronously on the calling thread, with
     * the same upload URL, token, file and folder each time.
     */
    private String executeUploadWithFailSafe(BackBlazeUploadInfo backBlazeUploadInfo, File file, String folderName, RetryPolicy<String> policy) {
        CheckedSupplier<String> checkedSupplier = new CheckedSupplier<String>() {
            @Override
            public String get() throws Throwable {
                return upload(backBlazeUploadInfo.getUploadUrl(), backBlazeUploadInfo.getAuthorizationToken(), file.getName(), file, folderName);
            }
        };
        return Failsafe.with(policy).get(checkedSupplier);
    }
}
