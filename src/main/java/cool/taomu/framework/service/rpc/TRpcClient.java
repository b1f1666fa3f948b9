/*
 * Runs one Thrift exchange per call. client opens a framed socket, hands a binary protocol over it
 * to the subclass's call, and then closes the socket whatever call does.
 */
package cool.taomu.framework.service.rpc;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.eclipse.xtext.xbase.lib.Exceptions;

/**
 * Thrift 客户端：连接 TRpcServer，把协议交给 call，调用结束后关闭连接。
 */
public abstract class TRpcClient {

	public abstract <T> void call(TProtocol protocol);

	/**
	 * timeout is the socket timeout in milliseconds.
	 */
	public static void client(String host, int port, int timeout, TRpcClient client) {
		try {
			// The transport is framed, as the non-blocking TRpcServer requires.
			TTransport transport = new TFramedTransport(new TSocket(host, port, timeout));
			try {
				transport.open();
				client.call(new TBinaryProtocol(transport));
			} finally {
				// finally closes the transport even when open or call throws.
				transport.close();
			}
		} catch (Throwable e) {
			throw Exceptions.sneakyThrow(e);
		}
	}
}
