package eu.pelvavo.twitterstream.sink;

import java.io.IOException;

import twitter4j.Status;

/**
 * Consumer for tweet stream
 * 
 */
public interface TweetSink {

	/**
	 * Called concurrently by every broker worker; implementations must tolerate parallel calls.
	 */
	void store(final Status status) throws IOException;

}
