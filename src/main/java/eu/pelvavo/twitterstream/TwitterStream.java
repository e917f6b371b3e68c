package eu.pelvavo.twitterstream;

import eu.pelvavo.twitterstream.daemonize.TwitterDaemon;

import java.io.IOException;

/**
 * Command line entry point starting the tweet harvesting daemon.
 * 
 */
public final class TwitterStream {

	/**
	 * utility class
	 */
	private TwitterStream() {		
	}

	/**
	 * Runs the daemon in the foreground: loads the Spring context, then starts the broker.
	 */
	public static void main(String[] args) throws IOException {
		TwitterDaemon daemon = new TwitterDaemon();
		daemon.init();
		daemon.start();
	}

}
