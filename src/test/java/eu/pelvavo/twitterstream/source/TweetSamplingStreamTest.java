package eu.pelvavo.twitterstream.source;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class TweetSamplingStreamTest {

	@Test
	public void iterationEndsAtTheErrorThreshold() {
		TweetSamplingStream stream = new TweetSamplingStream();
		stream.setStreamTweetErrorThreshold(2);
		stream.onException(new IOException("first"));
		assertTrue(stream.iterator().hasNext());
		stream.onException(new IOException("second"));
		assertFalse(stream.iterator().hasNext());
	}
}
