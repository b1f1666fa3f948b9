/*
 * Starts a Netty server that speaks MQTT and then an RPC gateway beside it. The constructor sizes
 * two NIO event-loop groups from the processor count. startTcpServer sets up the pipeline each
 * accepted socket gets: optional TLS, a read-idle timeout, the MQTT codec, then one shared
 * MQTTHandler. It registers a shutdown hook for both groups, hands the bind to CommonUtils.exec
 * and finally starts TRpcServer on the MQTT port plus one.
 */
package cool.taomu.framework.service.mqtt.broker;

import cool.taomu.framework.configure.ConfigureManage;
import cool.taomu.framework.configure.entity.ConfigureEntity;
import cool.taomu.framework.service.rpc.Gateway;
import cool.taomu.framework.service.rpc.TRpcServer;
import cool.taomu.framework.service.utils.CommonUtils;
import cool.taomu.framework.utils.spi.ServiceLoader;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.timeout.IdleStateHandler;

import org.eclipse.xtext.xbase.lib.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQTTBroker {
	private static final Logger LOG = LoggerFactory.getLogger(MQTTBroker.class);

	private NioEventLoopGroup selectGroup;

	private NioEventLoopGroup ioGroup;

	/**
	 * One instance serves every connection's pipeline, which works because MQTTHandler is marked
	 * sharable.
	 */
	private ChannelInboundHandlerAdapter handler = new MQTTHandler();

	private final ConfigureEntity config = ConfigureManage.loadConfig();

	private final int coreNumber = Runtime.getRuntime().availableProcessors();

	/**
	 * With 4 processors the accept group gets 4 threads and the I/O group 8; the RPC server below
	 * is given the same two counts.
	 */
	public MQTTBroker() {
		selectGroup = new NioEventLoopGroup(coreNumber);
		ioGroup = new NioEventLoopGroup(coreNumber * 2);
	}

	public void startTcpServer() {
		ServerBootstrap bootstrap = new ServerBootstrap();
		//配置 reactor线程组
		bootstrap.group(selectGroup, ioGroup).channel(NioServerSocketChannel.class).option(ChannelOption.SO_BACKLOG, 1024).childOption(ChannelOption.TCP_NODELAY, false)
				.option(ChannelOption.SO_REUSEADDR, true).childOption(ChannelOption.SO_KEEPALIVE, false);//配置读写通道
		// Runs for each accepted connection, and the addLast order sets the flow: inbound bytes
		// pass TLS, the idle check and the decoder before the handler, while replies the handler
		// writes go back out through the encoder.
		bootstrap.childHandler(new ChannelInitializer<SocketChannel>() {
			//一旦有链接进来，立即触发执行
			@Override
			protected void initChannel(SocketChannel ch) throws Exception {
				ChannelPipeline pipeline = ch.pipeline();
				//如果启用服务端ssl
				final boolean useSsl = config.getMqtt().isUseSsl();
				if (useSsl) {
					pipeline.addLast("ssl", MQTTSslHandler.build(ch, config));
				}
				//心跳处理器
				IdleStateHandler idleStateHandler = new IdleStateHandler(60, 0, 0);
				pipeline.addLast("idleStateHandler", idleStateHandler);
				//编码器
				pipeline.addLast("mqttEncoder", MqttEncoder.INSTANCE);
				//解码器
				MqttDecoder mqttDecoder = new MqttDecoder();
				pipeline.addLast("mqttDecoder", mqttDecoder);
				//负责MQTT消息类型广播
				pipeline.addLast("nettyMqttHandler", handler);
			}
		});
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				selectGroup.shutdownGracefully();
				ioGroup.shutdownGracefully();
			}
		});
		Runnable task = () -> {
			try {
				LOG.info("启动MQTT代理服务 ip: {} port: {}", config.getMqtt().getHostname(), config.getMqtt().getPort());
				// sync blocks until the bind finishes; a failure is rethrown unchecked by
				// sneakyThrow because a Runnable cannot throw checked exceptions.
				bootstrap.bind(config.getMqtt().getHostname(), config.getMqtt().getPort()).sync();
			} catch (Throwable t) {
				throw Exceptions.sneakyThrow(t);
			}
		};
		CommonUtils.exec(task);
		final ServiceLoader<Gateway.Iface> loader = ServiceLoader.load(Gateway.Iface.class);
		final Gateway.Iface first = loader.first();
		final Gateway.Processor<Gateway.Iface> processor = new Gateway.Processor<>(first);
		final Integer port = config.getMqtt().getPort();
		// The port must be set, since adding one unboxes it; MQTT on 1883 puts the RPC gateway on
		// 1884.
		int plusPort = port + 1;
		TRpcServer.server(config.getMqtt().getHostname(), plusPort, coreNumber, coreNumber * 2, processor);
	}
}
