package eu.pelvavo.twitterstream.source;

import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import twitter4j.Status;
import twitter4j.StatusDeletionNotice;
import twitter4j.StatusListener;
import twitter4j.TwitterStream;
import twitter4j.TwitterStreamFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Bridges twitter4j's push callbacks to a pull Iterator. onStatus fills a bounded queue from the
 * stream's thread, and the iterator drains it from the caller's thread. Iteration ends once the
 * shared failure count reaches streamTweetErrorThreshold.
 */
public class TweetSamplingStream implements TweetSource, StatusListener {

	
	private static final Logger LOG = LoggerFactory.getLogger(TweetSamplingStream.class);
		
	//the iterator which is returned by iterator() and which will by used to stream new tweets
	private final TweetSamplingStreamIterator iterator = new TweetSamplingStreamIterator();
	
	//the queue where the tweets received by onStatus will be stored. See initQueue() method!
	private BlockingQueue<Status> tweetQueue;
	
	//the running stream, shut down when harvesting is triggered again or iteration ends
	private volatile TwitterStream twitterStream;
	
	//stores the number of failures which where detected during streaming.
	private final AtomicInteger failures = new AtomicInteger(0);
	
	//get field values from configuration
	private String streamConsumerkey;
	private String streamConsumersecret;
	private String streamAccesstoken;
	private String streamAccesstokensecret;
	/**
	 * Seconds onStatus waits for free queue space before the status is dropped.
	 */
	private int streamTweetReceiveTimeout = 100; 
	/**
	 * Seconds next() waits for a status before returning null.
	 */
	private int streamTweetTakeTimeout = 10;
	/**
	 * Capacity is read only in initQueue, so changing it after triggerHarvesting has no effect on
	 * the running queue.
	 */
	private int streamTweetQueueSize = 200;
	private int streamTweetErrorThreshold = 300;

	@Override
	public void triggerHarvesting() {
		
		//check and init
		Preconditions.checkNotNull(streamConsumerkey, "streamConsumerkey missing!");
		Preconditions.checkNotNull(streamConsumersecret, "streamConsumersecret missing!");
		Preconditions.checkNotNull(streamAccesstoken, "streamAccesstoken missing!");
		Preconditions.checkNotNull(streamAccesstokensecret, "streamAccesstokensecret missing!");
		// The queue must exist before sample() starts delivering statuses, because onStatus writes
		// to tweetQueue.
		initQueue();
		
		
		final ConfigurationBuilder cb = new ConfigurationBuilder();
	    cb.setOAuthAccessToken(streamAccesstoken);
	    cb.setOAuthAccessTokenSecret(streamAccesstokensecret); 
	    cb.setOAuthConsumerKey(streamConsumerkey);
	    cb.setOAuthConsumerSecret(streamConsumersecret);
		
		if (twitterStream != null) {
			twitterStream.shutdown();
		}
		twitterStream = new TwitterStreamFactory(cb.build()).getInstance();
		
		// The listener is registered before sample() opens the stream.
		twitterStream.addListener(this);
		twitterStream.sample();
	}

	/**
	 * Initializes the blocking queue which stores the streamed tweets.
	 */
	void initQueue() {
		tweetQueue = new LinkedBlockingQueue<Status>(streamTweetQueueSize);
	}


	@Override
	public Iterator<Status> iterator() {
		return iterator;
	}
	
	private class TweetSamplingStreamIterator implements Iterator<Status> {

		/**
		 * returns true if the failure threshold has not been exceeded yet.
		 */
		@Override
		public boolean hasNext() {
			if(failures.get()>=streamTweetErrorThreshold) {
				LOG.error("Stopping twitter streaming. Too many errors: " +  failures);
				if (twitterStream != null) {
					twitterStream.shutdown();
				}
			}
			// A threshold of zero or less makes hasNext false from the start.
			return failures.get()<streamTweetErrorThreshold;
		}

		@Override
		public Status next() {
			try {
				// poll returns null on timeout without counting a failure, so callers must expect
				// null elements while hasNext stays true.
				return tweetQueue.poll(streamTweetTakeTimeout, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				
				//increase failure counter
				LOG.info("Failed to retrieve any tweets in "  + streamTweetTakeTimeout + " seconds. Increasing failure counter by one.");
				// Only an interrupted wait counts as a failure here.
				failures.incrementAndGet();
				// Kept, so that a cancelled worker ends.
				Thread.currentThread().interrupt();
				return null;
			}
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Remove on twitter streams not possible.");
		}

	}
	

	/**
	 * This runs on the stream's thread and blocks it for up to streamTweetReceiveTimeout seconds
	 * while the queue is full. A dropped status is not counted as a failure.
	 */
	public void onStatus(Status status) {
		try {
			if(!tweetQueue.offer(status, streamTweetReceiveTimeout, TimeUnit.SECONDS))
				LOG.warn("Failed to add current tweet content to queue: Dropping as queue seems full.");
		} catch (InterruptedException e) {
			failures.incrementAndGet();
			LOG.warn("Could not process current tweet due to exception. Increasing failure count by one and continuing to process. "
					+ e.getMessage());
		}
	}
	
	/**
	 * Will not be implemented.
	 */
	public void onDeletionNotice(StatusDeletionNotice statusDeletionNotice) {
	}

	/**
	 * Will not be implemented.
	 */
	public void onTrackLimitationNotice(int numberOfLimitedStatuses) {
	}

	/**
	 * Every stream exception counts, so with the default threshold of 300, the 300th exception
	 * ends iteration.
	 */
	public void onException(Exception e) {
		failures.incrementAndGet();	
	}

	/**
	 * Will not be implemented. If we discover tweets with messages which have 
	 * geo values/locations which must be deleted the implementation will 
	 * follow.
	 */
	public void onScrubGeo(long userId, long upToStatusId) {
	}

    
    
    

	//////////////////////////////////////////////////////////////////////////////////////////
	//
	// SETTER for autowiering
	//
	//////////////////////////////////////////////////////////////////////////////////////////
	
	public void setStreamConsumerkey(String streamConsumerkey) {
		this.streamConsumerkey = streamConsumerkey;
	}
	
	
	public void setStreamConsumersecret(String streamConsumersecret) {
		this.streamConsumersecret = streamConsumersecret;
	}
	
	
	public void setStreamAccesstoken(String streamAccesstoken) {
		this.streamAccesstoken = streamAccesstoken;
	}
	
	
	public void setStreamAccesstokensecret(String streamAccesstokensecret) {
		this.streamAccesstokensecret = streamAccesstokensecret;
	}
	
	
	public void setStreamTweetReceiveTimeout(int streamTweetReceiveTimeout) {
		this.streamTweetReceiveTimeout = streamTweetReceiveTimeout;
	}
	
	
	public void setStreamTweetTakeTimeout(int streamTweetTakeTimeout) {
		this.streamTweetTakeTimeout = streamTweetTakeTimeout;
	}
	
	
	public void setStreamTweetQueueSize(int streamTweetQueueSize) {
		this.streamTweetQueueSize = streamTweetQueueSize;
	}
	
	/**
	 * How many errors occur until we stop streaming.
	 */
	public void setStreamTweetErrorThreshold(int streamTweetErrorThreshold) {
		this.streamTweetErrorThreshold = streamTweetErrorThreshold;
	}

}
