/*
 * Gives the current Unix time in whole seconds. It asks the configured NTP server and falls back
 * to the local clock when no host is set, its ip is "None", or the query throws an IOException.
 * The host is cached in a static field by the first constructor call.
 */
package cool.taomu.framework.service.utils;

import cool.taomu.framework.configure.ConfigureManage;
import cool.taomu.framework.configure.entity.HostEntity;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NTPUnixTimestamp {
	
	private static final Logger LOG = LoggerFactory.getLogger(NTPUnixTimestamp.class);
	
	private static HostEntity HOST = null;
	
	public NTPUnixTimestamp() {
		// Loaded only while HOST is still null, so later instances reuse the first configuration.
		if(HOST == null) HOST = ConfigureManage.loadConfig().getNtp();
	}
	public long unixTimestamp() {
		try {
			if(HOST != null && !HOST.getIp().equals("None")) {
				LOG.info("get ntp current time millis");
				NTPUDPClient ntpUdpClient = new NTPUDPClient();
				InetAddress inetAddress = InetAddress.getByName(HOST.getIp());
				// Waits at most 500 ms for a reply. After that getTime throws, and the catch falls
				// through to the local clock.
				ntpUdpClient.setDefaultTimeout(500);
				TimeInfo timeInfo;
				try {
					timeInfo = ntpUdpClient.getTime(inetAddress, HOST.getPort());
				} finally {
					ntpUdpClient.close();
				}
				// the server's transmit time; the originate field only echoes this client's own clock
				long time = timeInfo.getMessage().getTransmitTimeStamp().getTime();
				// Milliseconds become seconds by truncation, so 1500 ms gives 1.
				return (time / 1000L);
			}
			
		} catch (IOException e) {
			LOG.error("NTP Error:{}",e.getMessage());
		}
		LOG.info("get local current time millis");
		long currentTimeMillis = System.currentTimeMillis();
		return (currentTimeMillis / 1000L);
	}

	/**
	 * Prints one timestamp for a manual check.
	 */
	public static void main(final String[] args) {
		System.out.println(new NTPUnixTimestamp().unixTimestamp());
	}
}
