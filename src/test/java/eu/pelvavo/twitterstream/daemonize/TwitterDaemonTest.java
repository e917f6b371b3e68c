package eu.pelvavo.twitterstream.daemonize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eu.pelvavo.analysis.hbase.TweetCols;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.LocalHBaseCluster;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The harvest end to end: the real context against HBase in-process and the Twitter stand-in of
 * stubs/ serving a copy of its example feed.
 */
public class TwitterDaemonTest {

	private static final byte[] TWEET = Bytes.toBytes("tweet");
	private static final byte[] VECTOR = Bytes.toBytes("vector");
	private static final byte[] USER = Bytes.toBytes("user");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void storesTheFeedUntilStopped() throws Exception {
		Configuration conf = HBaseConfiguration.create();
		conf.set("hbase.rootdir", folder.newFolder("hbase").toURI().toString());
		// A port of -1 keeps the master and region server from opening their web UIs.
		conf.setInt("hbase.master.info.port", -1);
		conf.setInt("hbase.regionserver.info.port", -1);
		MiniZooKeeperCluster zooKeeper = new MiniZooKeeperCluster();
		// startup returns the client port it actually bound. HBase gets that port here, and the
		// daemon gets it through a system property below.
		int zooKeeperPort = zooKeeper.startup(folder.newFolder("zookeeper"));
		conf.setInt("hbase.zookeeper.property.clientPort", zooKeeperPort);
		LocalHBaseCluster hbase = new LocalHBaseCluster(conf, 1);
		hbase.startup();

		File feed = folder.newFile("feed.json");
		Files.copy(Paths.get("stubs/feed.json"), feed.toPath(), StandardCopyOption.REPLACE_EXISTING);
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Process twitter = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/SampleStream.java", feed.getPath(), "" + port).redirectErrorStream(true).start();
		new BufferedReader(new InputStreamReader(twitter.getInputStream())).readLine();
		// Environment values take precedence over the properties file in the context's placeholders.
		System.setProperty("twitter4j.streamBaseURL", "http://localhost:" + port + "/1/");
		System.setProperty("hbase.zookeeper.port", "" + zooKeeperPort);

		TwitterDaemon daemon = new TwitterDaemon();
		try {
			daemon.init();
			daemon.start();
			HTable tweets = new HTable(conf, "tweets");
			Result tweet = await(tweets, 176643003412135937L);
			assertEquals("Greta Schulz", Bytes.toString(tweet.getValue(TWEET, TweetCols.FROM.bytes())));
			assertEquals("#berlin", Bytes.toString(tweet.getValue(TWEET, TweetCols.HASHTAGS.bytes())));
			// Vector cells hold int counts keyed by the analyzed term, here the German stem.
			assertEquals(1, Bytes.toInt(tweet.getValue(VECTOR, Bytes.toBytes("katz"))));
			assertEquals(2, Bytes.toInt(await(tweets, 176643255355600896L).getValue(VECTOR, Bytes.toBytes("run"))));
			await(tweets, 176643003412135000L);
			Result user = await(new HTable(conf, "users"), 2001L);
			assertEquals("greta_s", Bytes.toString(user.getValue(USER, TweetCols.USER_SCREEN_NAME.bytes())));

			daemon.stop();
			Files.write(feed.toPath(), ("{\"created_at\":\"Mon Mar 05 10:20:00 +0000 2012\",\"id\":176643759722659840,"
					+ "\"text\":\"late\",\"user\":{\"id\":2004,\"name\":\"Late\",\"lang\":\"en\"}}\n")
					.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
			// Five seconds allows several rereads of the file before the row is checked.
			Thread.sleep(5000);
			assertTrue(tweets.get(new Get(Bytes.toBytes(176643759722659840L))).isEmpty());
		} finally {
			daemon.destroy();
			twitter.destroy();
			hbase.shutdown();
			zooKeeper.shutdown();
		}
	}

	private static Result await(HTable table, long row) throws Exception {
		// Makes 300 tries 100 ms apart, about thirty seconds, because the daemon writes rows
		// asynchronously from the stream.
		for (int i = 0; i < 300; i++) {
			Result result = table.get(new Get(Bytes.toBytes(row)));
			if (!result.isEmpty()) {
				return result;
			}
			Thread.sleep(100);
		}
		// fail throws an AssertionError, so the null return is never reached.
		fail("row " + row + " did not land in " + Bytes.toString(table.getTableName()));
		return null;
	}
}
