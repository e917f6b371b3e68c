/*
 * Checks that buildConfiguration layers a file given with -p over the default properties. A key in
 * that file wins, a key found only in the defaults keeps its default value, and a call with no
 * arguments returns the default.
 */
package eu.pelvavo.twitterstream.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.configuration.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TwitterHarvesterCFGBuilderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void propertiesFileOverridesTheDefaultFile() throws Exception {
		File file = folder.newFile("harvester.properties");
		Files.write(file.toPath(), "hbase.tweet.table=other\n".getBytes(StandardCharsets.UTF_8));

		Configuration configuration = TwitterHarvesterCFGBuilder.buildConfiguration(new String[] { "-p", file.getPath() });
		assertEquals("other", configuration.getString("hbase.tweet.table"));
		// hbase.user.table is absent from the written file, so this value comes from the defaults.
		assertEquals("users", configuration.getString("hbase.user.table"));
		// A separate call without -p shows that the override does not carry over into later
		// configurations.
		assertEquals("tweets", TwitterHarvesterCFGBuilder.buildConfiguration(new String[0]).getString("hbase.tweet.table"));
	}
}
