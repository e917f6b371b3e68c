/*
 * Wraps the streaming broker in an init, start, stop and destroy lifecycle. init loads a Spring
 * XML application context and takes the StreamingBroker bean from it; start and stop pass through
 * to that broker, and destroy closes the context. init must run first, because every other method
 * uses the broker or context it sets and throws NullPointerException while they are still null.
 */
package eu.pelvavo.twitterstream.daemonize;

import eu.pelvavo.twitterstream.StreamingBroker;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * Daemonizable tweet harvester/broker
 * 
 */
public class TwitterDaemon {

	private static Logger LOG = LoggerFactory.getLogger(TwitterDaemon.class);
	private StreamingBroker tweetBroker;
	private ConfigurableApplicationContext context = null;

	public void init() throws IOException {
		LOG.info("Initializing Twitter Broker daemon. Make sure to have "
				+ "started HBase before seeing this message.");
		context = new GenericXmlApplicationContext(
				"eu.pelvavo.twitterharvester.context.xml");
		// Looked up by type, so Spring fails here unless the context defines exactly one
		// StreamingBroker bean.
		tweetBroker = context.getBean(StreamingBroker.class);
		LOG.info("Service init done.");
	}

	public void start() {
		LOG.info("Starting tweet broker.");
		tweetBroker.start();
		LOG.info("Service started.");
	}

	/**
	 * Stops the broker's workers.
	 */
	public void stop() {
		LOG.info("Stopping tweet broker.");
		tweetBroker.stop();
		LOG.info("Service stopped.");
	}

	/**
	 * Closes the context, which shuts the sink down.
	 */
	public void destroy() {
		LOG.info("Stopping tweet broker.");
		context.close();
		LOG.info("Service stopped.");
	}

	StreamingBroker getTwitterBroker() {
		return tweetBroker;
	}
}
