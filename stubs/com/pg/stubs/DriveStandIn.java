/*
 * Stand-in for the Google Drive v3 API, served by HttpsStandIn: folders and files kept in memory,
 * answering the list queries, folder creation, multipart upload, alt=media download and delete
 * that the program sends. A request without a bearer token is refused.
 */
package com.pg.stubs;

import static com.pg.stubs.HttpsStandIn.JSON;
import static com.pg.stubs.HttpsStandIn.send;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class DriveStandIn {

	static final String FOLDER_TYPE = "application/vnd.google-apps.folder";

	private static final Pattern NAME = Pattern.compile("name = '([^']*)'");
	private static final Pattern PARENT = Pattern.compile("'([^']*)' in parents");
	private static final Pattern MIME = Pattern.compile("mimeType (!?=) '([^']*)'");

	record Entry(String id, String name, String mimeType, String parent, byte[] content) {
	}

	private final Map<String, Entry> entries = new LinkedHashMap<>();

	/** The id of the folder chain under the root, made where missing. */
	public synchronized String folder(String... names) {
		String parent = "root";
		for (String name : names) {
			String current = parent;
			parent = entries.values().stream()
					.filter(e -> e.parent().equals(current) && e.name().equals(name) && FOLDER_TYPE.equals(e.mimeType()))
					.map(Entry::id).findFirst().orElseGet(() -> add(name, FOLDER_TYPE, current, null).id());
		}
		return parent;
	}

	/** Puts count small files into a folder. */
	public synchronized void addFiles(String folderId, int count) {
		for (int i = 0; i < count; i++)
			add("filler-" + i, "application/octet-stream", folderId, new byte[] { 1 });
	}

	/** The names of the files and folders in a folder. */
	public synchronized List<String> list(String folderId) {
		return entries.values().stream().filter(e -> e.parent().equals(folderId)).map(Entry::name)
				.collect(Collectors.toList());
	}

	private Entry add(String name, String mimeType, String parent, byte[] content) {
		Entry entry = new Entry(UUID.randomUUID().toString(), name, mimeType, parent, content);
		entries.put(entry.id(), entry);
		return entry;
	}

	synchronized void handle(HttpExchange exchange) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		// This stub lets any non-blank bearer token through, whereas Google Drive also checks that
		// the token is valid and refuses one that is not.
		if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
			send(exchange, 401, Map.of("error", Map.of("code", 401, "message", "Login Required.")));
			return;
		}
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = HttpsStandIn.form(exchange.getRequestURI().getRawQuery());
		Entry entry = entries.get(path.substring(path.lastIndexOf('/') + 1));
		if (path.equals("/drive/v3/files") && method.equals("GET")) {
			list(exchange, query);
		} else if (path.equals("/drive/v3/files") && method.equals("POST")) {
			created(exchange, JSON.readTree(HttpsStandIn.body(exchange)), null);
		} else if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
			upload(exchange);
		} else if (entry == null) {
			send(exchange, 404, Map.of("error", Map.of("code", 404, "message", "File not found.")));
		} else if (method.equals("DELETE")) {
			entries.remove(entry.id());
			send(exchange, 204, "application/json", new byte[0]);
		} else if (method.equals("GET") && "media".equals(query.get("alt"))) {
			send(exchange, 200, "application/octet-stream", entry.content());
		} else {
			// Any other method on a known id, such as PATCH, just gets the file's metadata back
			// here, whereas Drive would apply the change.
			send(exchange, 200, Map.of("id", entry.id(), "name", entry.name(), "mimeType", entry.mimeType()));
		}
	}

	/** Answers a q of name, parent and mimeType terms, a page at a time. */
	private void list(HttpExchange exchange, Map<String, String> query) throws IOException {
		String q = query.getOrDefault("q", "");
		Matcher name = NAME.matcher(q);
		Matcher parent = PARENT.matcher(q);
		Matcher mime = MIME.matcher(q);
		String wantedName = name.find() ? name.group(1) : null;
		String wantedParent = parent.find() ? parent.group(1) : null;
		boolean mimeTerm = mime.find();
		// Only the first name, parent and mimeType terms of q are applied and any others, such as
		// trashed = false, are ignored, unlike Drive, which evaluates the whole query.
		List<Entry> found = entries.values().stream()
				.filter(e -> wantedName == null || e.name().equals(wantedName))
				.filter(e -> wantedParent == null || e.parent().equals(wantedParent))
				.filter(e -> !mimeTerm || mime.group(2).equals(e.mimeType()) == mime.group(1).equals("="))
				.collect(Collectors.toList());
		// The fields parameter is ignored and each file carries only id and name, whereas Drive
		// returns the fields requested.
		int from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
		int size = Integer.parseInt(query.getOrDefault("pageSize", "100"));
		Map<String, Object> page = new LinkedHashMap<>();
		page.put("files", found.subList(Math.min(from, found.size()), Math.min(from + size, found.size())).stream()
				.map(e -> Map.of("id", e.id(), "name", e.name())).collect(Collectors.toList()));
		if (from + size < found.size())
			page.put("nextPageToken", String.valueOf(from + size));
		send(exchange, 200, page);
	}

	private void created(HttpExchange exchange, JsonNode metadata, byte[] content) throws IOException {
		String parent = metadata.path("parents").path(0).asText("root");
		if (!parent.equals("root") && !entries.containsKey(parent)) {
			send(exchange, 404, Map.of("error", Map.of("code", 404, "message", "File not found: " + parent)));
			return;
		}
		Entry entry = add(metadata.path("name").asText(), metadata.path("mimeType").asText("application/octet-stream"),
				parent, content);
		send(exchange, 200, Map.of("id", entry.id(), "name", entry.name()));
	}

	/** uploadType=multipart: a JSON metadata part, then the content part. */
	private void upload(HttpExchange exchange) throws IOException {
		// Every upload POST is parsed as multipart whatever uploadType says, whereas Drive also
		// accepts media and resumable uploads.
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = HttpsStandIn.body(exchange);
		byte[] delimiter = ("--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
		int first = indexOf(body, delimiter, 0);
		int second = indexOf(body, delimiter, first + delimiter.length);
		int end = indexOf(body, delimiter, second + delimiter.length);
		if (first < 0 || second < 0 || end < 0) {
			send(exchange, 400, Map.of("error", Map.of("code", 400, "message", "Malformed multipart body")));
			return;
		}
		byte[] metadata = part(body, first + delimiter.length, second);
		created(exchange, JSON.readTree(metadata), part(body, second + delimiter.length, end));
	}

	/** The bytes of a part after its headers, less the line break before the next delimiter. */
	private static byte[] part(byte[] body, int from, int to) {
		int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from) + 4;
		return Arrays.copyOfRange(body, start, to - 2);
	}

	private static int indexOf(byte[] data, byte[] wanted, int from) {
		for (int i = Math.max(from, 0); i <= data.length - wanted.length; i++) {
			if (Arrays.equals(data, i, i + wanted.length, wanted, 0, wanted.length))
				return i;
		}
		return -1;
	}
}
