/*
 * Resolves a hostname to an IPv4 address with dnsjava, querying a DNS server chosen for the given
 * cloud. The server address comes from the first DNSProxyServer record that the DAO returns for
 * the cloud id, with a fixed default used otherwise. On lookup failure, on no A record, or on any
 * exception, the hostname itself is returned.
 */
package com.pg.service.impl;

import com.parablu.pcbd.dao.CloudDao;
import com.parablu.pcbd.dao.DNSResolverDao;
import com.parablu.pcbd.domain.DNSProxyServer;
import com.pg.service.DNSResolverService;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

public class DNSResolverServiceImpl implements DNSResolverService {
	private static Logger logger = LogManager.getLogger(DNSResolverServiceImpl.class);
	@Autowired
	private CloudDao cloudDao;
	@Autowired
	private DNSResolverDao dnsResolverDao;

	@Override
	public String getPublicIp(String hostname,int cloudId) {
		// Starts as the hostname, so every failure path returns the input unchanged.
		String publicIp = hostname;
		try {
			List<DNSProxyServer> dnsProxyServer = dnsResolverDao.getPublicIp(cloudId);
			String dnsServer = null;
			if(!CollectionUtils.isEmpty(dnsProxyServer)) {
				// Only the first configured proxy entry is consulted; a null first entry or an
				// empty public IP falls through to the default server.
				if(dnsProxyServer.get(0)!=null) {
					dnsServer = dnsProxyServer.get(0).getPublicIp();
				}
	
			}
			// fall back to a default DNS server when none is configured for the cloud
			if(StringUtils.isEmpty(dnsServer)) {
				dnsServer = "203.0.113.10";
			}
            SimpleResolver resolver = new SimpleResolver(dnsServer);
            Lookup lookup = new Lookup(hostname, Type.A);
            lookup.setResolver(resolver);
            Record[] records = lookup.run();

            if (lookup.getResult() == Lookup.SUCCESSFUL) {
                // When several A records come back, each one overwrites publicIp, so the last A
                // record in the array is returned.
                for (Record record : records) {
                    if (record instanceof ARecord) {
                        ARecord aRecord = (ARecord) record;
                        publicIp = aRecord.getAddress().getHostAddress();
                        logger.debug("IP Address: " + publicIp);
                    }
                }
            } else {
            	logger.error("Lookup failed: " + lookup.getErrorString());
            }
		}catch(Exception e) {
			// Exceptions, such as an unresolvable server name passed to SimpleResolver, are logged
			// and swallowed so the caller still gets the hostname.
			logger.error("Exception in getting the public ip",e);
			e.printStackTrace();
		}
		return publicIp;
		
	}


	public void setDnsResolverDao(DNSResolverDao dnsResolverDao) {
		this.dnsResolverDao = dnsResolverDao;
	}


	
}
