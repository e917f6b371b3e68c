/*
 * Writes tweets into HBase, one row per tweet keyed by the tweet id in a tweet table and one row
 * per author keyed by the user id in a user table. The setters supply the table names, column
 * family names, ZooKeeper address and an optional vectorizer. init runs after them as the
 * post-construct hook: it builds the client configuration, creates any missing tables and opens
 * the table pool. store borrows both tables from that pool on each call and fills Puts through the
 * typed add overloads and the add* helpers. A retweeted tweet is stored first, by calling store
 * again.
 */
package eu.pelvavo.twitterstream.sink;

import eu.pelvavo.analysis.hbase.TweetCols;
import eu.pelvavo.analysis.util.Language;
import eu.pelvavo.twitterstream.vectorize.Vectorizer;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.HTablePool;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import twitter4j.GeoLocation;
import twitter4j.HashtagEntity;
import twitter4j.Place;
import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.User;
import twitter4j.UserMentionEntity;

/**
 * HBase tweet sink. Stores tweets in the HBase tables as given.
 * 
 */
public class HBaseTweetSink implements TweetSink {

	private final static Logger log = LoggerFactory.getLogger(HBaseTweetSink.class);
	/**
	 * Column family names as bytes, encoded by the setters with the platform default charset; they
	 * must be set before init, which creates the tables with them.
	 */
	private byte[] tweetFamily;
	private byte[] vectorFamily;
	private byte[] userFamily;

	/**
	 * Table names used both for creation in init and for pool lookups in store and shutdown.
	 */
	private String tweetTableName;
	private String userTableName;
	/**
	 * These two are read only when init has to build the configuration itself.
	 */
	private String zookeeperQuorum = "localhost";
	private int zookeeperPort = 2181;
	/**
	 * Either injected through setHBaseConfiguration or built by init.
	 */
	private Configuration configuration;
	/**
	 * Created at the end of init, so store and shutdown need init to have completed.
	 */
	private HTablePool hTablePool;
	/**
	 * Optional; while null, no vector columns are written.
	 */
	private Vectorizer vectorizer;
	
	/**
	 * Static, so the count is shared by every instance in the JVM; retweeted tweets stored by
	 * recursion count too.
	 */
	private static long counter;
		
	@PostConstruct
	public void init() throws IOException {
		if (configuration == null) {
			configuration = new Configuration();
			// Removes all keys so that the two ZooKeeper settings below are what the client gets
			// from this object.
			configuration.clear();
			configuration.set("hbase.zookeeper.quorum", zookeeperQuorum);
			configuration.setInt("hbase.zookeeper.property.clientPort",
					zookeeperPort);
		}
		// The admin is needed only for table setup and is closed in the finally block even when
		// creation throws.
		HBaseAdmin admin = new HBaseAdmin(configuration);
		try {
			// The tweet table gets two families, text data and vectors, and the user table gets
			// one.
			initTable(tweetTableName, admin, tweetFamily, vectorFamily);
			initTable(userTableName, admin, new byte[][] { userFamily });
		} finally {
			admin.close();
		}
		// Keeps at most 100 references per table for reuse across store calls.
		hTablePool = new HTablePool(configuration, 100);
	}

	/**
	 * Closes the pooled references of both tables; calling it before init throws
	 * NullPointerException because the pool is still null.
	 */
	@PreDestroy
	public void shutdown() {
		hTablePool.closeTablePool(userTableName);
		hTablePool.closeTablePool(tweetTableName);
	}
	
	/**
	 * Creates the table with all given families only when no table of that name exists; an
	 * existing table is left as it is, even if it lacks one of the families.
	 */
	private void initTable(String tablename, HBaseAdmin admin,
			byte[]... families) throws IOException {
		if (!checkTable(tablename, admin)) {
			HTableDescriptor desc = new HTableDescriptor(tablename);
			for (byte[] family : families) {
				HColumnDescriptor colFam = new HColumnDescriptor(family);
				desc.addFamily(colFam);
				// Logs one line per family added to the new table.
				if (log.isInfoEnabled()) {
					StringBuilder message = new StringBuilder(
							"Creating table ");
					message.append(tablename);
					message.append(" with column family "
							+ Bytes.toString(family)
							+ " as non were found.");
					log.info(message.toString());
				}
			}
			admin.createTable(desc);
		}
	}
	
	/**
	 * Linear scan over all tables, comparing names as strings.
	 */
	private boolean checkTable(String tablename, HBaseAdmin admin)
			throws IOException {
		HTableDescriptor[] descs = admin.listTables();
		for (HTableDescriptor desc : descs) {
			if (tablename.equals(desc.getNameAsString())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stuff String into table.
	 * 
	 * @param family
	 * @param col
	 * @param value
	 */
	private void add(byte[] family, byte[] col, String value, Put targetPut) {
		// Null strings are skipped, so an absent field leaves no column instead of an empty cell.
		if (value != null) {
			targetPut.add(family, col, Bytes.toBytes(value));
		}
	}

	/**
	 * Stuff timestamp (long) value into table.
	 * 
	 * @param family
	 * @param col
	 * @param value
	 */
	private void add(byte[] family, byte[] col, long value, Put targetPut) {
		// Written as 8 big-endian bytes, for example a creation time in milliseconds.
		targetPut.add(family, col, Bytes.toBytes(value));
	}

	/**
	 * Stuff int value into table.
	 * 
	 * @param family
	 * @param col
	 * @param value
	 */
	private void add(byte[] family, byte[] col, int value, Put targetPut) {
		// Written as 4 big-endian bytes; unlike the string overload, zero values are stored too.
		targetPut.add(family, col, Bytes.toBytes(value));
	}

	/**
	 * Stuff double value into table.
	 * 
	 * @param family
	 * @param col
	 * @param value
	 */
	private void add(byte[] family, byte[] col, double value, Put targetPut) {
		// Written as the 8 bytes of the double's bit pattern.
		targetPut.add(family, col, Bytes.toBytes(value));
	}

	/**
	 * Writes the tweet row first and then the user row, so a failure in the tweet row also skips
	 * the user row. Every exception is logged and swallowed, so a worker calling this keeps going
	 * with the next status. Both tables go back to the pool in the finally block.
	 */
	@Override
	public void store(Status status) throws IOException {
		HTableInterface tweetTable = hTablePool.getTable(tweetTableName);
		HTableInterface userTable = hTablePool.getTable(userTableName);
		try {
			storeTweetData(status, tweetTable);
			storeUserData(status, userTable);
	
			// Pre-increment before the modulo, so the message appears at 100000, 200000 and so on.
			if ((++counter % 100000) == 0) {
				log.info(counter + " since restart / 100,000 tweets stored");
			}
		} catch (Exception e) {
			// disregard errors, just log them and continue
			log.warn("Error processing tweet: " + e.getMessage() + " (Ignoring and continuing processing - be alarmed if that happens often for your desired definition of often.) ", e);
			log.warn("Tweet that let to the exception: " + status);
			// An interrupt that the HBase client wrapped is kept, so that a cancelled worker ends.
			if (e.getCause() instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
		} finally {
			hTablePool.putTable(userTable);
			hTablePool.putTable(tweetTable);

		}
	}

	/**
	 * Nothing is written when the status has no user; otherwise the row key is the user id as an
	 * 8-byte long, so later tweets from the same author overwrite these columns.
	 */
	private void storeUserData(Status status, HTableInterface userTable) throws IOException {
		Put putUser = null;
		if (status.getUser() != null) {

			User user = status.getUser();

			putUser = new Put(Bytes.toBytes(user.getId()));
			// The profile image URL is written under both IMAGE_URL here and
			// USER_PROFILE_IMAGE_URL below.
			if (user.getProfileImageURL() != null) {
				add(userFamily, TweetCols.IMAGE_URL.bytes(), user
						.getProfileImageURL().toString(), putUser);
			}
			add(userFamily, TweetCols.LANG.bytes(), user.getLang(), putUser);
			if (user.getCreatedAt() != null) {
				add(userFamily, TweetCols.USER_CREATED_AT.bytes(), user
						.getCreatedAt().getTime(), putUser);
			}
			add(userFamily, TweetCols.USER_DESCRIPTION.bytes(), user
					.getDescription(), putUser);
			add(userFamily, TweetCols.USER_FAVOURITES_COUNT.bytes(), user
					.getFavouritesCount(), putUser);
			add(userFamily, TweetCols.USER_FOLLOWERS_COUNT.bytes(), user
					.getFollowersCount(), putUser);
			add(userFamily, TweetCols.USER_FRIENDS_COUNT.bytes(), user
					.getFriendsCount(), putUser);
			// Only the listed count is skipped at zero; the other counts are written even when
			// they are 0.
			if (user.getListedCount() > 0) {
				add(userFamily, TweetCols.USER_LISTED_COUNT.bytes(), user
						.getListedCount(), putUser);
			}
			add(userFamily, TweetCols.USER_LOCATION.bytes(), user
					.getLocation(), putUser);
			add(userFamily, TweetCols.USER_NAME.bytes(), user
					.getName(), putUser);
			add(userFamily, TweetCols.USER_PROFILE_BACKGROUND_COLOR.bytes(),
					user.getProfileBackgroundColor(), putUser);
			add(userFamily, TweetCols.USER_PROFILE_BACKGROUND_IMAGE_URL
					.bytes(), user.getProfileBackgroundImageUrl(), putUser);
			if (user.getProfileImageURL() != null) {
				add(userFamily, TweetCols.USER_PROFILE_IMAGE_URL.bytes(), user
						.getProfileImageURL().toString(), putUser);
			}
			add(userFamily, TweetCols.USER_PROFILE_LINK_COLOR.bytes(), user
					.getProfileLinkColor(), putUser);
			add(userFamily, TweetCols.USER_PROFILE_SIDEBAR_BORDER_COLOR
					.bytes(), user.getProfileSidebarBorderColor(), putUser);
			add(userFamily, TweetCols.USER_PROFILE_SIDEBAR_FILL_COLOR.bytes(),
					user.getProfileSidebarFillColor(), putUser);
			add(userFamily, TweetCols.USER_PROFILE_TEXT_COLOR.bytes(), user
					.getProfileTextColor(), putUser);
			add(userFamily, TweetCols.USER_SCREEN_NAME.bytes(), user
					.getScreenName(), putUser);
			add(userFamily, TweetCols.USER_STATUSES_COUNT.bytes(), user
					.getStatusesCount(), putUser);
			add(userFamily, TweetCols.USER_TIMEZONE.bytes(), user
					.getTimeZone(), putUser);
			if (user.getURL() != null) {
				add(userFamily, TweetCols.USER_URL.bytes(), user.getURL()
						.toString(), putUser);
			}
			add(userFamily, TweetCols.USER_UTC_OFFSET.bytes(), user
					.getUtcOffset(), putUser);
		}
		// putUser is non-null only when a user was present.
		if (putUser != null) {
			userTable.put(putUser);
		}
	}

	private void storeTweetData(Status status, HTableInterface tweetTable) throws IOException {
		// Row key is the tweet id as an 8-byte long.
		Put putTweet = new Put(Bytes.toBytes(status.getId()));
		// Stays the empty string when the status has no user; that value is what reaches the
		// vectorizer's language setting.
		String language = "";
		if (status.getUser() != null) {
			User user = status.getUser();
			add(tweetFamily, TweetCols.FROM.bytes(), user.getName(), putTweet);
			add(tweetFamily, TweetCols.FROM_ID.bytes(), user.getId(),
					putTweet);
			language = user.getLang();
			add(tweetFamily, TweetCols.LANG.bytes(), language, putTweet);
		}
		if (status.getCreatedAt() != null) {
			add(tweetFamily, TweetCols.CREATION_DATE.bytes(), status
					.getCreatedAt().getTime(), putTweet);
		}

		// Stored as a decimal string, not as a long: an id of 123 becomes the text "123". It is
		// written only when the id is positive.
		if (status.getInReplyToStatusId() > 0) {
			add(tweetFamily, TweetCols.IN_REPLY_TO_STATUS_ID.bytes(), ""
					+ status.getInReplyToStatusId(), putTweet);
		}
		add(tweetFamily, TweetCols.SOURCE.bytes(), status
				.getSource(), putTweet);
		
		String tweetText =  status.getText();  
		
		add(tweetFamily, TweetCols.TEXT.bytes(), tweetText, putTweet);
		
	    // Each vector entry becomes its own column in the vector family, named by the key with the
	    // count as a 4-byte int; an entry "rain" -> 2 gives column rain holding 2.
	    if (vectorizer != null) {
	      // The vectorizer is shared by all workers, so its language is set and used under one lock.
	      synchronized (vectorizer) {
	        vectorizer.setLanguage(Language.fromCode(language));
	        for (Map.Entry<String,Integer> entry: vectorizer.createVector(tweetText).entrySet()) {
	    	    add(vectorFamily,Bytes.toBytes(entry.getKey()), entry.getValue(), putTweet);
	        }
	      }
	    }

		// Like the reply status id, stored as a decimal string and only when positive.
		if (status.getInReplyToUserId() > 0) {
			add(tweetFamily, TweetCols.TO.bytes(), ""
					+ status.getInReplyToUserId(), putTweet);
		}
		addHashtags(status, putTweet);
		addLocationData(status, putTweet);
		
		addFirstUrl(status, putTweet);
		
		addUsersMentioned(status, putTweet);
		
		// Written only when positive.
		if (status.getRetweetCount() > 0) {
			add(tweetFamily, TweetCols.RETWEET_COUNT.bytes(), status
					.getRetweetCount(), putTweet);
		}
		
		// First store the retweeted tweet separately, then add this tweet.
		if (status.getRetweetedStatus() != null) {
			// The recursive call borrows its own tables and swallows its own errors, so a failing
			// retweeted tweet does not stop this one; it also writes the retweeted author's user
			// row.
			store(status.getRetweetedStatus());
		}

		// All tweet columns go out in this single put.
		tweetTable.put(putTweet);
	}

	/**
	 * Joins every mention into two strings, each item prefixed by '#': mentions with ids 5 and 7
	 * give "#5#7". Neither column is written when there are no mentions.
	 */
	private void addUsersMentioned(Status status, Put putTweet) {
		UserMentionEntity[] userMentionEntities = status
				.getUserMentionEntities();
		if (userMentionEntities != null && userMentionEntities.length > 0) {
			StringBuilder userIds = new StringBuilder();
			StringBuilder userNames = new StringBuilder();
			for (UserMentionEntity entity : userMentionEntities) {
				userIds.append('#');
				userIds.append(entity.getId());
				userNames.append('#');
				userNames.append(entity.getName());
			}
			add(tweetFamily, TweetCols.USER_IDS_MENTIONED.bytes(), userIds
					.toString(), putTweet);
			add(tweetFamily, TweetCols.USER_NAMES_MENTIONED.bytes(),
					userNames.toString(), putTweet);
		}
	}
	

	/**
	 * Concatenates the tag texts, each prefixed by '#': tags java and hbase give "#java#hbase". No
	 * column is written when the status has no tags.
	 */
	private void addHashtags(Status status, Put putTweet) {
		HashtagEntity[] hashtagEntities = status.getHashtagEntities();
		if (hashtagEntities != null && hashtagEntities.length > 0) {
			StringBuilder hashTagsBuilder = new StringBuilder();
			for (HashtagEntity tag : hashtagEntities) {
				hashTagsBuilder.append('#');
				hashTagsBuilder.append(tag.getText());
			}
			add(tweetFamily, TweetCols.HASHTAGS.bytes(), hashTagsBuilder
					.toString(), putTweet);
		}
	}

	/**
	 * Only the first URL entity is kept, and its expanded URL is preferred over the short one.
	 */
	private void addFirstUrl(Status status, Put putTweet) {
		URLEntity[] urlEntities = status.getURLEntities();
		URL url = null;
		if (urlEntities != null && urlEntities.length > 0) {
			URLEntity entity = urlEntities[0];
			url = entity.getExpandedURL();
			if (url == null)
				url = entity.getURL();
			add(tweetFamily, TweetCols.URL.bytes(), url.toString(), putTweet);
		}
	}

	/**
	 * Writes the raw geolocation text when present. Latitude and longitude are taken, first match
	 * wins, from a Point place geometry, then the status geolocation, then the first corner of a
	 * Polygon bounding box. The status geolocation is considered only when a place exists.
	 */
	private void addLocationData(Status status, Put putTweet) {
		
		double placeLatitude = 0.0;
		double placeLongitude = 0.0;
		boolean hasGeodata = false;
		
		if (status.getGeoLocation() != null)
			add(tweetFamily, TweetCols.GEO.bytes(), status.getGeoLocation().toString(), putTweet);
			
		if (status.getPlace() != null) {
			
			Place place = status.getPlace();
			add(tweetFamily, TweetCols.PLACE_COUNTRY_CODE.bytes(), place.getCountryCode(), putTweet);
			add(tweetFamily, TweetCols.PLACE_FULL_NAME.bytes(), place.getFullName(), putTweet);
			add(tweetFamily, TweetCols.PLACE_TYPE.bytes(), place.getPlaceType(), putTweet);
			
			// If it is a point, we can use the geomety coordinate right away to get the lat/long
			if (place.getGeometryType() != null && place.getGeometryType().equals("Point")) {
				GeoLocation[][] coordinates = place.getGeometryCoordinates();
				// A Point geometry holds its single coordinate at index [0][0].
				placeLatitude = coordinates[0][0].getLatitude();
				placeLongitude = coordinates[0][0].getLongitude();
				hasGeodata = true;
			}
			
			// data in geometry coordinate not a point, try geo location, if available
			if (!hasGeodata && status.getGeoLocation() != null) {
				placeLatitude = status.getGeoLocation().getLatitude();
				placeLongitude = status.getGeoLocation().getLongitude();
				hasGeodata = true;
			}				
			
			// check bounding box
			if (!hasGeodata && place.getBoundingBoxType() != null && place.getBoundingBoxType().equals("Polygon")) {
				GeoLocation[][] coordinates = place.getBoundingBoxCoordinates();
				// Uses the polygon's first corner, not its centre, so the stored position is one
				// corner of the box.
				placeLatitude = coordinates[0][0].getLatitude();
				placeLongitude = coordinates[0][0].getLongitude();
				hasGeodata = true;
			}
		}
		// The 0.0 defaults are never written; without a match neither column appears.
		if (hasGeodata) {
			add(tweetFamily, TweetCols.PLACE_LATITUDE.bytes(), placeLatitude, putTweet);
			add(tweetFamily, TweetCols.PLACE_LONGITUDE.bytes(), placeLongitude, putTweet);
		}
	}

	/**
	 * @param tweetFamily
	 *            The tweetFamily or tweettext to set.
	 */
	public void setTweetFamily(final String tweetFamily) {
		// Encoded with the platform default charset; a null argument throws NullPointerException.
		this.tweetFamily = tweetFamily.getBytes();
	}

	/**
	 * @param tweetVectorsFamily
	 *            The tweet vectors to set.
	 */
	public void setTweetVectorsFamily(final String tweetVectorsFamily) {
		this.vectorFamily = tweetVectorsFamily.getBytes();
	}
	
	/**
	 * @param userFamily
	 *            The userFamily to set.
	 */
	public void setUserFamily(final String userFamily) {
		this.userFamily = userFamily.getBytes();
	}

	/**
	 * @param tweetTableName
	 *            The tweetTableName to set.
	 */
	public void setTweetTableName(final String tweetTableName) {
		// Surrounding whitespace is dropped before the name is used to look up, create and pool
		// the table.
		this.tweetTableName = tweetTableName.trim();
	}

	/**
	 * @param userTableName
	 *            The userTableName to set.
	 */
	public void setUserTableName(final String userTableName) {
		this.userTableName = userTableName.trim();
	}

	/**
	 * Zookeeper quorum list.
	 * 
	 * @param zookeeperQuorum
	 *            The zookeeperQuorum to set.
	 */
	public void setZookeeperQuorum(final String zookeeperQuorum) {
		// Ignored when a configuration was injected before init.
		this.zookeeperQuorum = zookeeperQuorum;
	}

	/**
	 * @param zookeeperPort
	 *            The zookeeperPort to set.
	 */
	public void setZookeeperPort(int zookeeperPort) {
		this.zookeeperPort = zookeeperPort;
	} 
	
	public void setVectorizer (Vectorizer vectorizer){
		this.vectorizer = vectorizer;
	}

	/**
	 * Package-private; an injected configuration makes init skip building its own from the quorum
	 * and port.
	 */
	void setHBaseConfiguration(Configuration config) {
		this.configuration = config;
	}


}
