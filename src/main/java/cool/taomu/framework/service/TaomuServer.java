/*
 * Entry point that creates an MQTTBroker and starts its servers.
 */
package cool.taomu.framework.service;

import cool.taomu.framework.service.mqtt.broker.MQTTBroker;

public class TaomuServer
{
	public static void main(String[] args)
	{
		MQTTBroker mqtt = new MQTTBroker();
		mqtt.startTcpServer();
	}
}
