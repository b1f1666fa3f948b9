/*
 * Gives each accepted socket channel its own TLS handler while building the server SslContext only
 * once. build asks context for the context: the first call loads the certificate and key, and
 * later calls return the cached context.
 */
package cool.taomu.framework.service.mqtt.broker;

import cool.taomu.framework.configure.entity.ConfigureEntity;

import io.netty.channel.ChannelHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.File;

import org.eclipse.xtext.xbase.lib.Exceptions;

/**
 * 服务端 TLS：证书文件与私钥文件（PKCS#8 PEM）取自配置中的 certFile 与 keyFile。
 */
public class MQTTSslHandler {

	/**
	 * Built from the files on the first connection and shared by every later one.
	 */
	private static SslContext context;

	public static ChannelHandler build(SocketChannel ch, ConfigureEntity config) {
		return context(config).newHandler(ch.alloc());
	}

	/**
	 * This is synchronized so that channels connecting at the same moment build only one context.
	 * If building throws, the field stays null and the next connection tries again.
	 */
	private static synchronized SslContext context(ConfigureEntity config) {
		if (context == null) {
			try {
				// The settings are read only on the first successful call; a different
				// ConfigureEntity passed later is ignored.
				File certFile = new File(config.getMqtt().getCertFile());
				File keyFile = new File(config.getMqtt().getKeyFile());
				context = SslContextBuilder.forServer(certFile, keyFile).build();
			} catch (Throwable e) {
				throw Exceptions.sneakyThrow(e);
			}
		}
		return context;
	}
}
