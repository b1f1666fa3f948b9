package cool.taomu.framework.service;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The broker listens with the test-only self-signed pair in src/test/resources/tls.
 */
public class TlsTest extends BrokerTestSupport {

	@BeforeClass
	public static void start() throws Exception {
		startBroker("/tls.json", 21883);
	}

	@Test
	public void clientsExchangeMessagesOverTls() throws Exception {
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null creates an empty store; without it setCertificateEntry throws
		// KeyStoreException.
		trusted.load(null, null);
		try (InputStream cert = new FileInputStream("src/test/resources/tls/server.crt")) {
			trusted.setCertificateEntry("broker", CertificateFactory.getInstance("X.509").generateCertificate(cert));
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext tls = SSLContext.getInstance("TLS");
		// Null key managers mean the client presents no certificate; a null random source takes
		// the default.
		tls.init(null, trust.getTrustManagers(), null);
		MqttConnectOptions options = options("secret", 60);
		options.setSocketFactory(tls.getSocketFactory());

		// Both clients share the same options object and therefore the same socket factory.
		BlockingQueue<String> received = subscribe(connect("ssl://127.0.0.1:21883", "tls-sub", options), "secure/topic", 1);
		connect("ssl://127.0.0.1:21883", "tls-pub", options).publish("secure/topic", "sealed".getBytes(), 1, false);
		assertEquals("secure/topic sealed", received.poll(5, TimeUnit.SECONDS));
	}
}
