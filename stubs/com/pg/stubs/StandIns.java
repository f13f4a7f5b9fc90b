/*
 * Starts the stand-ins a run of the program needs on this machine, in place of servers that can't
 * be had here: MongoDB (mongo-java-server, in memory), the HTTPS stand-in of Backblaze B2, Google
 * Drive and the Microsoft sign-in token endpoint (HttpsStandIn), and DNS (Debian's dnsmasq, run
 * as a process with the host records of stubs/dns-hosts).
 */
package com.pg.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

public final class StandIns {

	private StandIns() {
	}

	/** MongoDB on localhost at port (0 for any free port); answers its address. */
	public static InetSocketAddress startMongo(int port) {
		MongoServer mongo = new MongoServer(new MemoryBackend());
		mongo.bind("localhost", port);
		return mongo.getLocalAddress();
	}

	/** dnsmasq on 127.0.0.1 port 53 answering the records of hostsFile and nothing else. */
	public static Process startDns(String hostsFile) throws IOException {
		return new ProcessBuilder("dnsmasq", "--keep-in-foreground", "--conf-file=/dev/null", "--no-resolv",
				"--no-hosts", "--pid-file=", "--listen-address=127.0.0.1", "--bind-interfaces", "--port=53",
				"--addn-hosts=" + new File(hostsFile).getAbsolutePath()).inheritIO().start();
	}

	/**
	 * Settings, as system properties: mongoPort (27017), standInProxyPort (3128), b2Accounts as
	 * keyId:key:bucket|bucket, more accounts comma-separated.
	 */
	public static void main(String[] args) throws Exception {
		InetSocketAddress mongo = startMongo(Integer.getInteger("mongoPort", 27017));
		System.out.println("MongoDB stand-in on " + mongo);
		HttpsStandIn https = new HttpsStandIn().start("stubs/standin-keystore.p12",
				Integer.getInteger("standInProxyPort", 3128));
		for (String account : System.getProperty("b2Accounts", "").split(",")) {
			String[] parts = account.split(":");
			if (parts.length == 3)
				System.out.println("B2 account " + parts[0] + " buckets " + parts[2] + " have ids "
						+ https.b2.addAccount(parts[0], parts[1], parts[2].split("\\|")));
		}
		System.out.println("HTTPS stand-in proxy on localhost:" + https.getProxyPort());
		Process dns = startDns("stubs/dns-hosts");
		Runtime.getRuntime().addShutdownHook(new Thread(dns::destroy));
		dns.waitFor();
		Thread.currentThread().join();
	}
}
