/*
 * Runs a minimal NTP server on a local UDP socket and checks that NTPUnixTimestamp returns the
 * server's time while it answers and falls back to the local clock after the socket is closed. A
 * daemon thread answers every request with the fixed time of 1,000,000,000 Unix seconds; the test
 * also compares open file descriptor counts to check that repeated lookups release their sockets.
 */
package cool.taomu.framework.service.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.management.UnixOperatingSystemMXBean;

import cool.taomu.framework.configure.ConfigureManage;

import java.lang.management.ManagementFactory;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;
import org.junit.Test;

public class NTPUnixTimestampTest {

	/**
	 * The settings name an NTP server on 127.0.0.1:21123; this one answers 2001-09-09T01:46:40Z.
	 */
	@Test
	public void timeComesFromTheNtpServerWhileItAnswersElseFromTheLocalClock() throws Exception {
		// Set first, so the lookups below find the settings that name this local server.
		System.setProperty(ConfigureManage.CONFIG_PROPERTY, getClass().getResource("/ntp.json").getPath());
		final long serverSeconds = 1_000_000_000L;
		// Bound before the first lookup, so no request is sent to a closed port.
		DatagramSocket socket = new DatagramSocket(21123, InetAddress.getByName("127.0.0.1"));
		Thread responder = new Thread(() -> {
			try {
				while (true) {
					NtpV3Impl request = new NtpV3Impl();
					DatagramPacket received = request.getDatagramPacket();
					// The request's own buffer backs the packet, so receive fills the request in
					// place.
					socket.receive(received);
					NtpV3Impl reply = new NtpV3Impl();
					reply.setMode(NtpV3Packet.MODE_SERVER);
					reply.setVersion(NtpV3Packet.VERSION_3);
					reply.setStratum(1);
					// Echoing the client's transmit time lets the client match the reply to its
					// request.
					reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
					// getNtpTime takes Java milliseconds, hence serverSeconds × 1000.
					reply.setReceiveTimeStamp(TimeStamp.getNtpTime(serverSeconds * 1000));
					reply.setTransmitTime(TimeStamp.getNtpTime(serverSeconds * 1000));
					DatagramPacket answer = reply.getDatagramPacket();
					answer.setSocketAddress(received.getSocketAddress());
					socket.send(answer);
				}
			} catch (Exception closed) {
				// the socket was closed: the server stops answering
			}
		});
		// A daemon thread does not keep the JVM alive if the test ends while it is blocked in
		// receive.
		responder.setDaemon(true);
		responder.start();
		UnixOperatingSystemMXBean os = ManagementFactory.getPlatformMXBean(UnixOperatingSystemMXBean.class);
		long openFiles = os.getOpenFileDescriptorCount();
		for (int i = 0; i < 20; i++) {
			assertEquals(serverSeconds, new NTPUnixTimestamp().unixTimestamp());
		}
		// each call closes the socket it opened
		assertTrue(os.getOpenFileDescriptorCount() - openFiles < 10);

		// Closing the socket makes receive throw and ends the responder, so later lookups get no
		// reply.
		socket.close();
		long local = System.currentTimeMillis() / 1000;
		// The fallback result must lie within 2 seconds of the local clock read just before.
		assertTrue(Math.abs(new NTPUnixTimestamp().unixTimestamp() - local) <= 2);
	}
}
