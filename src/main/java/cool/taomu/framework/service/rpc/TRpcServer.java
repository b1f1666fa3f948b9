/*
 * Starts a Thrift server on the given address. It uses a non-blocking socket, selector threads
 * that read frames, worker threads that run the processor, and the binary protocol.
 */
package cool.taomu.framework.service.rpc;

import java.net.InetSocketAddress;

import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TThreadedSelectorServer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thrift 服务端：非阻塞、分帧传输、二进制协议；server 一直服务直到进程退出。
 */
public class TRpcServer {

	private static final Logger LOG = LoggerFactory.getLogger(TRpcServer.class);

	public static void server(String host, int port, int selectorThreads, int workerThreads, TProcessor processor) {
		try {
			TNonblockingServerSocket socket = new TNonblockingServerSocket(new InetSocketAddress(host, port));
			TThreadedSelectorServer.Args args = new TThreadedSelectorServer.Args(socket);
			// selectorThreads handle socket I/O, while workerThreads run the processor's calls.
			args.selectorThreads(selectorThreads).workerThreads(workerThreads);
			args.protocolFactory(new TBinaryProtocol.Factory()).processor(processor);
			LOG.info("启动RPC服务 ip: {} port: {}", host, port);
			// serve blocks the calling thread, so callers start this on a thread of its own. A
			// failure to bind is thrown when the socket is created, before serve is reached.
			new TThreadedSelectorServer(args).serve();
		} catch (Throwable e) {
			throw Exceptions.sneakyThrow(e);
		}
	}
}
