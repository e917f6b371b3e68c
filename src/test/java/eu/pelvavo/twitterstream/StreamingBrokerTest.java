/*
 * Checks that a started StreamingBroker triggers harvesting on its source and hands each of the
 * source's three statuses to the sink, which appends them to a list. The source's iterator drains
 * a shared concurrent queue, so it runs out once all three have been polled. The test polls busy()
 * for at most five seconds (50 checks, 100 ms apart) before asserting.
 */
package eu.pelvavo.twitterstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.pelvavo.twitterstream.source.TweetSource;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import twitter4j.Status;
import twitter4j.json.DataObjectFactory;

public class StreamingBrokerTest {

	@Test
	public void drainsTheSourceIntoTheSink() throws Exception {
		List<Status> statuses = Arrays.asList(DataObjectFactory.createStatus("{\"id\":1,\"text\":\"a\"}"),
				DataObjectFactory.createStatus("{\"id\":2,\"text\":\"b\"}"),
				DataObjectFactory.createStatus("{\"id\":3,\"text\":\"c\"}"));
		final Queue<Status> queue = new ConcurrentLinkedQueue<Status>(statuses);
		final AtomicBoolean triggered = new AtomicBoolean();
		TweetSource source = new TweetSource() {
			@Override
			public Iterator<Status> iterator() {
				// hasNext and next both read the live queue, so every iterator made from this
				// source shares one drain, and poll hands each status out once.
				return new Iterator<Status>() {
					@Override
					public boolean hasNext() {
						return !queue.isEmpty();
					}

					@Override
					public Status next() {
						return queue.poll();
					}
				};
			}

			@Override
			public void triggerHarvesting() {
				triggered.set(true);
			}
		};
		// A copy-on-write list, because the sink may be called from threads other than the test's.
		List<Status> stored = new CopyOnWriteArrayList<Status>();

		StreamingBroker broker = new StreamingBroker(source, stored::add, 2);
		broker.start();
		for (int i = 0; i < 50 && broker.busy(); i++) {
			Thread.sleep(100);
		}

		assertTrue(triggered.get());
		assertEquals(3, stored.size());
		// The lists are compared as sets, so the test does not assert delivery order.
		assertEquals(new HashSet<Status>(statuses), new HashSet<Status>(stored));
	}
}
