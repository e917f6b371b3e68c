package eu.pelvavo.twitterstream.source;

import twitter4j.Status;

/**
 * Provides functionality for twitter harvesting and iterating over the
 * retrieved tweets.
 */
public interface TweetSource extends Iterable<Status> {
	
	/**
	 * When this method will be triggered some source depended triggering 
	 * functionality will be start. In general, the method will be used
	 * to signal that tweets can be collected.
	 */
	void triggerHarvesting();
	
}
