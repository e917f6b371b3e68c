package eu.pelvavo.twitterstream;

import eu.pelvavo.twitterstream.sink.TweetSink;
import eu.pelvavo.twitterstream.source.TweetSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import twitter4j.Status;

/**
 * Streaming broker is a simple streaming pipe between the source and sink.
 * 
 */
public class StreamingBroker {

	private final Iterator<Status> sourceIt;
	private final TweetSink sink;
	private final ExecutorService executor;
	private boolean routing = false;
	private List<Future<Boolean>> results = new ArrayList<Future<Boolean>>(); 
	private TweetSource source;
	private int streamBrokerPoolSize;
	
	public StreamingBroker(TweetSource source, TweetSink sink, int streamBrokerPoolSize) {
		this.sink = sink;
		this.source = source;
		this.sourceIt = source.iterator();
		this.executor = Executors.newFixedThreadPool(streamBrokerPoolSize);
		this.streamBrokerPoolSize = streamBrokerPoolSize;
	}
	
	/**
	 * Uses a pool of ten workers.
	 */
	public StreamingBroker(TweetSource source, TweetSink sink) {
		this(source, sink, 10);
	}
	
	public synchronized void start() {
		source.triggerHarvesting();
		// The routing flag makes repeated starts submit no further workers, though harvesting is
		// triggered again on every call.
		if (!routing) {
			for (int i = 0; i < streamBrokerPoolSize; i++) {
				results.add(executor.submit(new Worker(sourceIt, sink)));
			}
			routing = true;
		}
	}
	
	/**
	 * Cancelling interrupts workers blocked in the sleep or in the source's next(), and they end,
	 * and so do the pool's threads; routing stays true afterwards, so a later start submits nothing
	 * new.
	 */
	public synchronized void stop() {
		if (routing) {
			for (Future<Boolean> future : results) {
				future.cancel(true);
			}
			executor.shutdown();
		}
	}
	
	/**
	 * True while any submitted worker is still running; false before start, since no futures exist
	 * yet.
	 */
	public boolean busy() {
		for (Future<Boolean> result : results) {
			if (!result.isDone() && !result.isCancelled()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Worker that drains the shared source iterator into the sink; every worker in the pool reads
	 * the same iterator, so each status goes to exactly one worker.
	 */
	private static final class Worker implements Callable<Boolean> {
		
		private final Iterator<Status> source;
		private final TweetSink sink;

		public Worker(final Iterator<Status> source, final TweetSink sink) {
			this.source = source;
			this.sink = sink;			
		}

		@Override
		public Boolean call() throws InterruptedException, IOException {
			// The worker ends and reports true only when the source iterator runs out; a null
			// status is skipped, not treated as the end.
			while (source.hasNext()) {
				Status status = source.next();
				if (status != null) {
					sink.store(status);
				}
				// Pauses 200 ms after every status, capping each worker at about five statuses per
				// second, or fifty per second with the default ten workers.
				Thread.sleep(200);
			}
			return Boolean.TRUE;
		}		
	}
}
