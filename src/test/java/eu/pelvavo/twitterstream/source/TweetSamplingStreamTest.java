/*
 * Exercises the error threshold of TweetSamplingStream. Errors reported through onException count
 * toward it, and once the count reaches the threshold the iterator reports no further elements.
 * The second test starts harvesting twice against a port where nothing listens. It then waits up
 * to ten seconds for iteration to end and another ten for the twitter4j stream threads to go away.
 */
package eu.pelvavo.twitterstream.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Test;

public class TweetSamplingStreamTest {

	@Test
	public void iterationEndsAtTheErrorThreshold() {
		TweetSamplingStream stream = new TweetSamplingStream();
		stream.setStreamTweetErrorThreshold(2);
		stream.onException(new IOException("first"));
		// One error against a threshold of two still leaves iteration open.
		assertTrue(stream.iterator().hasNext());
		stream.onException(new IOException("second"));
		assertFalse(stream.iterator().hasNext());
	}

	@Test
	public void streamsEndWhenTriggeredAgainAndAtTheThreshold() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Nothing listens there, so every connection attempt counts as a failure.
		System.setProperty("twitter4j.streamBaseURL", "http://localhost:" + port + "/1/");
		TweetSamplingStream stream = new TweetSamplingStream();
		stream.setStreamConsumerkey("consumerkey");
		stream.setStreamConsumersecret("consumersecret");
		stream.setStreamAccesstoken("1-accesstoken");
		stream.setStreamAccesstokensecret("accesstokensecret");
		stream.setStreamTweetErrorThreshold(3);
		stream.triggerHarvesting();
		// This second trigger arrives while the first stream is still retrying, and the final
		// thread count of zero requires both streams to end.
		stream.triggerHarvesting();
		for (int i = 0; i < 100 && stream.iterator().hasNext(); i++) {
			Thread.sleep(100);
		}
		assertFalse(stream.iterator().hasNext());
		for (int i = 0; i < 100 && streamThreads() > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, streamThreads());
	}

	/**
	 * Matches on the class-name prefix so that nested thread classes of the stream implementation
	 * are counted too.
	 */
	private static long streamThreads() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread.getClass().getName().startsWith("twitter4j.TwitterStreamImpl")).count();
	}
}
