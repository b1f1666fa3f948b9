/**
 * RPC gateway that lets brokers of one cluster forward published messages to each other.
 */
namespace java cool.taomu.framework.service.rpc

struct Response {
  1: i32 code,
  2: string message
}

service Gateway {
  /** hostname: the sending node; message: the MessageEntity as JSON */
  Response publish(1: string hostname, 2: string message),
  /** asks the node to send its retained messages to its subscribers again */
  Response refresh(1: string hostname)
}
