/*
 * Spring Boot entry point that scans both package trees, enables caching and scheduling, seeds an
 * empty database from a bundled JSON file and registers helper objects as beans. A scheduled job
 * repeatedly hands the shared UtilService to the temp-data cleanup service, and the retry factory
 * and Graph get their dependencies set by hand before the container hands them out.
 */
package com.pg;

import com.parablu.pcbd.dao.RetryPolicyDao;
import com.pg.controller.Graph;
import com.pg.odb.util.BackBlazeUtil;
import com.pg.odb.util.GoogleDriveUtil;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.DNSResolverService;
import com.pg.service.DeleteTempDataTimerService;
import com.pg.service.SIEMService;
import com.pg.service.UtilService;
import com.pg.service.impl.DNSResolverServiceImpl;
import com.pg.service.impl.DeleteTempDataTimerServiceImpl;

import java.nio.charset.StandardCharsets;

import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@SpringBootApplication(scanBasePackages = { "com.pg", "com.parablu" })
@EnableCaching
@EnableScheduling
public class BluKryptApplication {

	@Autowired
	private UtilService utilService;

	public static void main(String[] args) {
		SpringApplication.run(BluKryptApplication.class, args);
	}

	/**
	 * Loads initial-data.json (collection name to documents) into an empty database.
	 */
	@Bean
	public ApplicationRunner initialDataLoader(MongoTemplate mongoTemplate) {
		// Runs once after startup; any existing collection, even an unrelated one, skips seeding
		// entirely, so data is loaded only into a completely empty database.
		return args -> {
			if (!mongoTemplate.getCollectionNames().isEmpty())
				return;
			// Each top-level key names a collection and its value is a list of documents; e.g.
			// {"cloud":[{...},{...}]} inserts two documents into cloud.
			Document data = Document.parse(
					new ClassPathResource("initial-data.json").getContentAsString(StandardCharsets.UTF_8));
			for (String collection : data.keySet())
				mongoTemplate.insert(data.getList(collection, Document.class), collection);
		};
	}

	@Bean
	public DNSResolverService dnsResolverService() {
		return new DNSResolverServiceImpl();
	}

	@Bean
	public DeleteTempDataTimerService deleteTempDataTimerService() {
		return new DeleteTempDataTimerServiceImpl();
	}

	// Interval and first delay both come from deleteTempDataIntervalInMillis; a fixed delay counts
	// from the end of each run, so runs of this method do not overlap. The tests set it to 500 ms.
	@Scheduled(fixedDelayString = "${deleteTempDataIntervalInMillis}", initialDelayString = "${deleteTempDataIntervalInMillis}")
	public void deleteTempData() {
		// Calling the @Bean method here goes through the configuration proxy, so the container's
		// single instance is used rather than a new one per run.
		deleteTempDataTimerService().deleteTempFilesBasedonBatchstatus(utilService);
	}

	@Bean
	public BackBlazeUtil backBlazeUtil() {
		return new BackBlazeUtil();
	}

	@Bean
	public GoogleDriveUtil googleDriveUtil() {
		// Exposes whatever getInstance returns to the container instead of constructing a new
		// object.
		return GoogleDriveUtil.getInstance();
	}

	@Bean
	public Graph graph(SIEMService siemService) {
		// Graph comes from getInstance and receives the SIEM service before it is returned, so
		// anything injected with it sees it configured.
		Graph graph = Graph.getInstance();
		graph.setSiemService(siemService);
		return graph;
	}

	@Bean
	public RetryPolicyFactory retryPolicyFactory(RetryPolicyDao retryPolicyDao) {
		// The factory is built by hand, so its DAO is set explicitly rather than injected.
		RetryPolicyFactory retryPolicyFactory = new RetryPolicyFactory();
		retryPolicyFactory.setRetryPolicyDao(retryPolicyDao);
		return retryPolicyFactory;
	}
}
