/*
 * Implements TweetSource with a no-op harvesting trigger and an iterator() returning null.
 */
package eu.pelvavo.twitterstream.source;

import java.util.Iterator;

import twitter4j.Status;

public class TweetSearchAPISource implements TweetSource {

	@Override
	public Iterator<Status> iterator() {
		return null;
	}

	@Override
	public void triggerHarvesting() {
	}
	
}
