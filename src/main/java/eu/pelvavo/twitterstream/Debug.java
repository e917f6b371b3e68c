/*
 * Runs on its own and logs one warning message through SLF4J.
 */
package eu.pelvavo.twitterstream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Debug {

	private static final Logger log = LoggerFactory.getLogger(Debug.class);
	
	public static void main(String[] args) {
		log.warn("here I am");
	}
}
