/*
 * Builds Microsoft Graph and OkHttp clients that sign in with a client secret against
 * login.microsoftonline.com, and keeps them in static fields behind a lazily created singleton.
 * getInstance creates the instance once and fills both static clients from the two static
 * factories. resetInstance clears all three, so the next getInstance rebuilds them from the
 * current PCHelperConstant settings. Each factory returns null when the client id is empty or the
 * tenant id fails the 36-character check. When a proxy host and port are set, it builds a proxied
 * client with Basic proxy auth; otherwise it builds a direct client with timeouts. The SIEM
 * methods take credentials from siemService, which must be set with setSiemService first.
 * getAccessToken fetches a raw client-credentials token through the shared OkHttp client.
 */
package com.pg.controller;

import com.azure.core.http.ProxyOptions;
import com.azure.core.util.HttpClientOptions;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.httpcore.HttpClients;
import com.microsoft.graph.requests.GraphServiceClient;
import com.parablu.pcbd.domain.SIEMCredentials;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.SIEMService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Graph {

	private static Logger logger = LogManager.getLogger(Graph.class);

	/**
	 * Written only inside the synchronized getInstance and resetInstance methods.
	 */
	private static volatile Graph singleInst; // note volatile here

	/**
	 * The ".default" scope asks for the application permissions already granted to the app
	 * registration, not for named delegated scopes.
	 */
	private static final String SCOPE = "https://graph.microsoft.com/.default";

	/**
	 * Not set by the private constructor; it stays null until setSiemService is called, and both
	 * SIEM methods dereference it.
	 */
	private SIEMService siemService;

	/**
	 * These static, package-visible fields are shared by every caller and instance; the setters,
	 * getInstance, resetInstance and getOkHttpClientFromGraph all write them.
	 */
	static GraphServiceClient<Request> graphClient;
	static OkHttpClient okHttpClient;

	private Graph() {
	}

	public static synchronized Graph getInstance() {

		if (singleInst == null) {
			singleInst = new Graph();
			// If the configuration is incomplete these store null, yet the singleton still exists,
			// so later getInstance calls do not retry until resetInstance is called. In the direct
			// case getOkHttpClientFromGraph also replaces graphClient, so the value set here is
			// overwritten by the next call.
			setGraphClient(getGraphClientFromGraph());
			setOkHttpClient(getOkHttpClientFromGraph());

		}

		return singleInst;
	}
	
	
	/**
	 * Clears the instance and both clients so that changed credentials or proxy settings take
	 * effect on the next getInstance.
	 */
	public static synchronized void resetInstance() {
	    singleInst = null;
	    graphClient = null;
	    okHttpClient = null;
	}

	public static GraphServiceClient<Request> getGraphClientFromGraph() {
		ProxyOptions proxyOptions;
		String authorityHost = "https://login.microsoftonline.com";

		logger.debug("...helper constant ...." + PCHelperConstant.getMSClientId());

		if (StringUtils.isEmpty(PCHelperConstant.getMSClientId())) {
			return null;
		}
		// The pattern accepts exactly 36 hex digits or hyphens, the length of a GUID; for example
		// "contoso.onmicrosoft.com" fails, so the method returns null.
		if (StringUtils.isEmpty(PCHelperConstant.getMSTenantId()) || !PCHelperConstant.getMSTenantId()
				.matches("^[0-9a-fA-F-]{36}$")) {
			return null;
		}

		GraphServiceClient<Request> graphClient = null;

		// A proxy is used only when the host is non-empty and the port is non-zero; a host with
		// port 0 falls through to the direct client.
		if (!org.springframework.util.StringUtils.isEmpty(PCHelperConstant.getProxyHost())
				&& PCHelperConstant.getProxyPort() != 0) {
			logger.debug("....using proxy latest......");
			final InetSocketAddress proxyInetAddress = new InetSocketAddress(PCHelperConstant.getProxyHost(),
					PCHelperConstant.getProxyPort());
			ClientSecretCredential clientSecretCredential;

			/* With Proxy */
			logger.debug("....using proxy latest before createDefault 1bb......" + PCHelperConstant.getProxyHost()
					+ "..pwd..." + PCHelperConstant.getProxyPort());
			// These ProxyOptions route the token requests made by the Azure identity credential,
			// while the OkHttp Proxy below routes the Graph calls themselves, so both go through
			// the proxy.
			proxyOptions = new ProxyOptions(ProxyOptions.Type.HTTP,
					new InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort()));
			HttpClientOptions clientOptions = new HttpClientOptions();
			clientOptions.setProxyOptions(proxyOptions);
			logger.debug("....using proxy latest before createDefault 2a with host latest");
			clientSecretCredential = new ClientSecretCredentialBuilder().clientId(PCHelperConstant.getMSClientId())
					.clientSecret(PCHelperConstant.getMSClientSecret()).tenantId(PCHelperConstant.getMSTenantId())
					.proxyOptions(proxyOptions).authorityHost(authorityHost).build();

			final List<String> scopes = new ArrayList<>();
			scopes.add(SCOPE);
			final TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,clientSecretCredential);

			Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyInetAddress);
			logger.debug("....using proxy latest before createDefault 3a");

			// When the proxy answers with an authentication challenge, the lambda repeats the
			// request with a Basic Proxy-Authorization header built from the configured user name
			// and password, read fresh at each challenge. No timeouts are set on this branch,
			// unlike the direct one.
			OkHttpClient httpClient = HttpClients.createDefault(tokenCredAuthProvider).newBuilder()
					.proxy(proxy).proxyAuthenticator((route, response) -> response.request().newBuilder()
							.header("Proxy-Authorization", Credentials.basic(PCHelperConstant.getProxyUserName(),
									PCHelperConstant.getProxyPassword())).build()).build();

			logger.debug("....using proxy latest before createDefault 4");

			graphClient = GraphServiceClient.builder().authenticationProvider(tokenCredAuthProvider)
					.httpClient(httpClient).buildClient();

			logger.debug("....using proxy latest before createDefault 5");
		} else {
			ClientSecretCredential clientSecretCredential;
			TokenCredentialAuthProvider tokenCredAuthProvider;

			/* Without proxy */
			clientSecretCredential = new ClientSecretCredentialBuilder().clientId(PCHelperConstant.getMSClientId())
					.clientSecret(PCHelperConstant.getMSClientSecret()).tenantId(PCHelperConstant.getMSTenantId())
					.authorityHost(authorityHost).build();
			final List<String> scopes = new ArrayList<>();
			scopes.add(SCOPE);
			tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes, clientSecretCredential);

			// Each of the four timeouts is getGraphTimeoutInMins minutes; with 5, connecting, each
			// read, each write and the whole call are each capped at 5 minutes. Failed connections
			// are retried.
			OkHttpClient okhttpClient = HttpClients.createDefault(tokenCredAuthProvider).newBuilder()
					.connectTimeout(Duration.ofMinutes(PCHelperConstant.getGraphTimeoutInMins()))
					.readTimeout(Duration.ofMinutes(PCHelperConstant.getGraphTimeoutInMins()))
					.callTimeout(Duration.ofMinutes(PCHelperConstant.getGraphTimeoutInMins()))
					.writeTimeout(Duration.ofMinutes(PCHelperConstant.getGraphTimeoutInMins()))
					.retryOnConnectionFailure(true).build();

			graphClient = GraphServiceClient.builder().authenticationProvider(tokenCredAuthProvider)
					.httpClient(okhttpClient).buildClient();

		}

		return graphClient;
	}

	/**
	 * Repeats the client-id, tenant-id and proxy checks of getGraphClientFromGraph but returns the
	 * bare OkHttp client, which carries the token provider from HttpClients.createDefault.
	 */
	public static OkHttpClient getOkHttpClientFromGraph() {
		ProxyOptions proxyOptions;

		String authorityHost = "https://login.microsoftonline.com";

		if (StringUtils.isEmpty(PCHelperConstant.getMSClientId())) {
			return null;
		}

		if (StringUtils.isEmpty(PCHelperConstant.getMSTenantId()) || !PCHelperConstant.getMSTenantId()
				.matches("^[0-9a-fA-F-]{36}$")) {
			return null;
		}

		OkHttpClient httpClient = null;

		if (!org.springframework.util.StringUtils.isEmpty(PCHelperConstant.getProxyHost())
				&& PCHelperConstant.getProxyPort() != 0) {

			// Answers a proxy authentication challenge by repeating the request with Basic proxy
			// credentials from PCHelperConstant.
			final Authenticator proxyAuthenticator = new Authenticator() {
				@Override
				public Request authenticate(Route route, Response response) throws IOException {
					final String credential = Credentials.basic(PCHelperConstant.getProxyUserName(),
							PCHelperConstant.getProxyPassword());
					return response.request().newBuilder().header("Proxy-Authorization", credential).build();
				}
			};
			/* With Proxy */
			proxyOptions = new ProxyOptions(ProxyOptions.Type.HTTP,
					new InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort()));
			final List<String> scopes = new ArrayList<>();
			scopes.add(SCOPE);

			ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
					.clientId(PCHelperConstant.getMSClientId()).clientSecret(PCHelperConstant.getMSClientSecret())
					.tenantId(PCHelperConstant.getMSTenantId()).proxyOptions(proxyOptions)
					.authorityHost(authorityHost).build();

			TokenCredentialAuthProvider authenticationProvider = new TokenCredentialAuthProvider(scopes,
					clientSecretCredential);

			httpClient = HttpClients.createDefault(authenticationProvider).newBuilder()
					.proxy(new Proxy(Proxy.Type.HTTP,
							new InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort())))
					.proxyAuthenticator(proxyAuthenticator).build();
		} else {

			ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
					.clientId(PCHelperConstant.getMSClientId()).clientSecret(PCHelperConstant.getMSClientSecret())
					.tenantId(PCHelperConstant.getMSTenantId()).authorityHost(authorityHost).build();

			final List<String> scopes = new ArrayList<>();
			scopes.add(SCOPE);

			TokenCredentialAuthProvider authenticationProvider = new TokenCredentialAuthProvider(scopes,
					clientSecretCredential);

			/* Without proxy */
			httpClient = HttpClients.createDefault(authenticationProvider).newBuilder()
					.connectTimeout(Duration.ofMinutes(PCHelperConstant.getGraphTimeoutInMins()))
					.readTimeout(Duration.ofMinutes(PCHelperConstant.getGraphTimeoutInMins()))
					.callTimeout(Duration.ofMinutes(PCHelperConstant.getGraphTimeoutInMins()))
					.writeTimeout(Duration.ofMinutes(PCHelperConstant.getGraphTimeoutInMins()))
					.retryOnConnectionFailure(true).build();

			// A side effect in the direct case only: it overwrites the static graphClient with a
			// client built on this same OkHttp client, which the proxy branch does not do.
			graphClient = GraphServiceClient.builder().authenticationProvider(authenticationProvider)
					.httpClient(httpClient).buildClient();

		}

		return httpClient;
	}

	/**
	 * Checks the main Microsoft client id but signs in with the SIEM client id, secret and tenant
	 * from siemService. It sets no proxy and no custom HTTP client, and a new client is built on
	 * every call.
	 */
	public GraphServiceClient<Request> getSIEMGraphClient() {

		ClientSecretCredential clientSecretCredential;

		if (StringUtils.isEmpty(PCHelperConstant.getMSClientId())) {
			return null;
		}
		String authorityHost = "https://login.microsoftonline.com";

		// SIEM
		SIEMCredentials siemCredentials = siemService.getSIEMCredentials();
		clientSecretCredential = new ClientSecretCredentialBuilder().clientId(siemCredentials.getMsClientId())
				.clientSecret(siemCredentials.getMsClientSecretKey()).tenantId(siemCredentials.getMsTenantId())
				.authorityHost(authorityHost).build();

		final List<String> scopes = new ArrayList<>();
		scopes.add(SCOPE);

		final TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,
				clientSecretCredential);

		return GraphServiceClient.builder()
				.authenticationProvider(tokenCredAuthProvider).buildClient();

	}

	/**
	 * Unlike getSIEMGraphClient this does not check the main client id. Its proxy branch matches
	 * the other factories, while the direct branch keeps the builder defaults with no timeouts
	 * added.
	 */
	public OkHttpClient getSIEMOkHttpClient() {
		String authorityHost = "https://login.microsoftonline.com";

		ClientSecretCredential clientSecretCredential;

		// SIEM
		SIEMCredentials siemCredentials = siemService.getSIEMCredentials();
		clientSecretCredential = new ClientSecretCredentialBuilder().clientId(siemCredentials.getMsClientId())
				.clientSecret(siemCredentials.getMsClientSecretKey()).tenantId(siemCredentials.getMsTenantId())

				.authorityHost(authorityHost).build();
		final List<String> scopes = new ArrayList<>();
		scopes.add(SCOPE);

		final TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,
				clientSecretCredential);

		OkHttpClient httpClient = null;
		if (!org.springframework.util.StringUtils.isEmpty(PCHelperConstant.getProxyHost())
				&& PCHelperConstant.getProxyPort() != 0) {

			final Authenticator proxyAuthenticator = new Authenticator() {

				@Override

				public Request authenticate(final Route route, final Response response) throws IOException {

					final String credential = Credentials.basic(PCHelperConstant.getProxyUserName(),
							PCHelperConstant.getProxyPassword());

					return response.request().newBuilder().header("Proxy-Authorization", credential).build();

				}
			};

			httpClient = HttpClients.createDefault(tokenCredAuthProvider).newBuilder()
					.proxy(new Proxy(Proxy.Type.HTTP,
							new InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort())))
					.proxyAuthenticator(proxyAuthenticator).build();

		} else {

			httpClient = HttpClients.createDefault(tokenCredAuthProvider).newBuilder().build();

		}

		return httpClient;

	}

	public void setSiemService(SIEMService siemService) {
		this.siemService = siemService;
	}

	/**
	 * Static, so it changes the client seen by every caller, whichever instance they hold.
	 */
	public static void setGraphClient(GraphServiceClient<Request> graphClient) {
		Graph.graphClient = graphClient;
	}

	/**
	 * An instance getter that returns the shared static field; it may be null if configuration was
	 * incomplete at getInstance time.
	 */
	public GraphServiceClient<Request> getGraphClient() {
		return graphClient;
	}

	public OkHttpClient getOkHttpClient() {
		return okHttpClient;
	}

	public static void setOkHttpClient(OkHttpClient okHttpClient) {
		Graph.okHttpClient = okHttpClient;
	}

	/**
	 * Posts a client-credentials form with the main Microsoft id, secret and ".default" scope,
	 * then returns the access_token field of the JSON reply. If no shared client has been built, a
	 * plain OkHttpClient with no proxy is used. A non-2xx reply throws a RuntimeException with the
	 * status and body. An IOException, including a JSON parse failure from readTree, is printed to
	 * stderr and yields null.
	 */
	public String getAccessToken() {
		// The shared client carries the configured proxy and its credentials.
		OkHttpClient client = okHttpClient != null ? okHttpClient : new OkHttpClient();

	    RequestBody body = new FormBody.Builder()
	        .add("client_id", PCHelperConstant.getMSClientId())
	        .add("client_secret", PCHelperConstant.getMSClientSecret())
	        .add("scope", SCOPE)
	        .add("grant_type", "client_credentials")
	        .build();

	    // Uses the tenant's v2.0 token endpoint; the tenant id is not checked here as it is in the
	    // factories.
	    String url = "https://login.microsoftonline.com/" + PCHelperConstant.getMSTenantId() + "/oauth2/v2.0/token";

	    Request request = new Request.Builder()
	        .url(url)
	        .post(body)
	        .build();

	    // try-with-resources closes the response on every path, including when the
	    // RuntimeException is thrown.
	    try (Response response = client.newCall(request).execute()) {
	        if (!response.isSuccessful()) {
	            String errorBody = response.body() != null ? response.body().string() : "No response body";
	            throw new RuntimeException("Failed to get access token: HTTP " + response.code() + " - " + errorBody);
	        }

	        String responseBody = response.body().string();
	        ObjectMapper objectMapper = new ObjectMapper();
	        JsonNode jsonNode = objectMapper.readTree(responseBody);
	        return jsonNode.get("access_token").asText();
	    }catch (IOException e) {
	        System.err.println("IOException while getting access token: " + e.getMessage());
	        e.printStackTrace();
	        return null;
	    }
	}

}
