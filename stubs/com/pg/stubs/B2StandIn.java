/*
 * Stand-in for the Backblaze B2 API, served by HttpsStandIn: accounts (key id, key) with their
 * buckets, upload URLs and uploaded files kept in memory. Every URL it hands out points at
 * api.backblazeb2.com, so every call goes through the stand-in's tunnel.
 */
package com.pg.stubs;

import static com.pg.stubs.HttpsStandIn.JSON;
import static com.pg.stubs.HttpsStandIn.send;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class B2StandIn {

	private static final String API_URL = "https://api.backblazeb2.com";

	private final Map<String, String> keys = new ConcurrentHashMap<>();
	/** bucket id to bucket name, per account key id */
	private final Map<String, Map<String, String>> buckets = new ConcurrentHashMap<>();
	/** account tokens to key id, upload tokens to bucket id */
	private final Map<String, String> accountTokens = new ConcurrentHashMap<>();
	private final Map<String, String> uploadTokens = new ConcurrentHashMap<>();
	/** bucket id to file name to bytes */
	private final Map<String, Map<String, byte[]>> files = new ConcurrentHashMap<>();

	/** Adds an account with its buckets; answers the buckets' ids in order. */
	public List<String> addAccount(String keyId, String key, String... bucketNames) {
		keys.put(keyId, key);
		List<String> ids = new ArrayList<>();
		for (String bucketName : bucketNames) {
			String bucketId = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
			buckets.computeIfAbsent(keyId, k -> new ConcurrentHashMap<>()).put(bucketId, bucketName);
			files.put(bucketId, new ConcurrentHashMap<>());
			ids.add(bucketId);
		}
		return ids;
	}

	/** The stored bytes of a file, or null. */
	public byte[] getFile(String bucketId, String fileName) {
		return files.getOrDefault(bucketId, Map.of()).get(fileName);
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		if (path.equals("/b2api/v2/b2_authorize_account")) {
			String[] credentials = auth.startsWith("Basic ")
					? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2)
					: new String[0];
			if (credentials.length < 2 || !credentials[1].equals(keys.get(credentials[0]))) {
				send(exchange, 401, Map.of("status", 401, "code", "unauthorized", "message", "bad key id or key"));
				return;
			}
			String token = "acct-" + UUID.randomUUID();
			accountTokens.put(token, credentials[0]);
			send(exchange, 200, Map.of("accountId", credentials[0], "apiUrl", API_URL, "downloadUrl", API_URL,
					"authorizationToken", token));
		} else if (path.startsWith("/b2api/v2/b2_upload_file/")) {
			upload(exchange, uploadTokens.get(auth));
		} else if (!accountTokens.containsKey(auth)) {
			send(exchange, 401, Map.of("status", 401, "code", "bad_auth_token", "message", "invalid token"));
		} else {
			Map<String, String> accountBuckets = buckets.getOrDefault(accountTokens.get(auth), Map.of());
			JsonNode body = JSON.readTree(HttpsStandIn.body(exchange));
			if (path.equals("/b2api/v2/b2_list_buckets")) {
				List<Map<String, String>> list = new ArrayList<>();
				accountBuckets.forEach((id, name) -> list.add(Map.of("bucketId", id, "bucketName", name,
						"bucketType", "allPrivate")));
				send(exchange, 200, Map.of("buckets", list));
			} else if (path.equals("/b2api/v2/b2_get_upload_url") && accountBuckets.containsKey(body.path("bucketId").asText())) {
				String bucketId = body.path("bucketId").asText();
				String token = "upload-" + UUID.randomUUID();
				uploadTokens.put(token, bucketId);
				send(exchange, 200, Map.of("bucketId", bucketId, "authorizationToken", token,
						"uploadUrl", API_URL + "/b2api/v2/b2_upload_file/" + bucketId + "/" + UUID.randomUUID()));
			} else {
				send(exchange, 400, Map.of("status", 400, "code", "bad_request", "message", "unknown call or bucket"));
			}
		}
	}

	/** Stores the body as X-Bz-File-Name when the upload token is valid and X-Bz-Content-Sha1 matches. */
	private void upload(HttpExchange exchange, String bucketId) throws IOException {
		if (bucketId == null) {
			send(exchange, 401, Map.of("status", 401, "code", "bad_auth_token", "message", "invalid upload token"));
			return;
		}
		byte[] content = HttpsStandIn.body(exchange);
		String sha1;
		try {
			sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(content));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		String fileName = exchange.getRequestHeaders().getFirst("X-Bz-File-Name");
		if (fileName == null || !sha1.equalsIgnoreCase(exchange.getRequestHeaders().getFirst("X-Bz-Content-Sha1"))) {
			send(exchange, 400, Map.of("status", 400, "code", "bad_request", "message", "checksum did not match data received"));
			return;
		}
		files.get(bucketId).put(fileName, content);
		send(exchange, 200, Map.of("fileId", UUID.randomUUID().toString(), "fileName", fileName, "bucketId", bucketId,
				"contentSha1", sha1, "contentLength", content.length));
	}
}
