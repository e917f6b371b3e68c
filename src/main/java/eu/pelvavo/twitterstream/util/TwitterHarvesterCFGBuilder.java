/*
 * Builds the application Configuration from command-line arguments by parsing a -p/--properties
 * option and a -help flag with commons-cli. When -p names a file, that file is layered over the
 * default properties file; with null args or no -p, only the default file is loaded. Help output
 * and any parse or load failure of the -p file print usage and exit with status 1, while failing
 * to load the default file exits with status 2.
 */
package eu.pelvavo.twitterstream.util;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TwitterHarvesterCFGBuilder {

	private static final Logger log = LoggerFactory.getLogger(TwitterHarvesterCFGBuilder.class);
	
	public  static final String DEFAULT_PROPERTIES_FILENAME = "eu.dicode.twitterharvester.properties";


	
	@SuppressWarnings("static-access")
	static Configuration buildConfiguration(String[] args) {
		Option propertiesFileOption = OptionBuilder.withArgName("p").hasArg().withLongOpt("properties").withDescription("Full qualified name of twitter harvester's property file.").create("p");
		Option help = OptionBuilder.withDescription("Print usage message and exit.").create("help");

		Options options = new Options();
		options.addOption(propertiesFileOption);
		options.addOption(help);
		
		CommandLineParser parser = new GnuParser();
		PropertiesConfiguration cmdLineCFG = null;
        
        //check for proper command line argument
		if(args!=null) {
			try {
	            // parse the command line arguments
	            CommandLine line = parser.parse( options, args);

				if(line.hasOption("help")) {
					HelpFormatter formatter = new HelpFormatter();
					formatter.printHelp( "command", options);
					// Exit status is 1 even when help was explicitly requested.
					System.exit(1);
				}
				
				//properties file given?
				if(line.hasOption("p")) {
					String propFilename = line.getOptionValue("p");
					if(propFilename==null) {
						throw new ParseException("Full qualified name of twitter harvester's property file must not be null.");
					}
					
					try {
						cmdLineCFG = new PropertiesConfiguration(propFilename);
					} catch (ConfigurationException e) {
						// Rethrowing as ParseException sends a missing or unreadable -p file to
						// the same usage-and-exit path as a bad argument.
						throw new ParseException(e.getMessage());
					}
					
				} 
			}
			catch( ParseException exp ) {
				log.error("Parsing failed. Details: " + exp.getMessage(), exp);
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp( "command", options);
				System.exit(1);
			}
		}
		
		CompositeConfiguration cc = null;
		try {
			if(cmdLineCFG==null) {
				return new PropertiesConfiguration(DEFAULT_PROPERTIES_FILENAME);
				
			} else {
				/*
				 *  cmd properties (if submitted). If not use default.
				 */
				cc = new CompositeConfiguration();
				// CompositeConfiguration consults its members in the order added, so keys set in
				// the command-line file win, and any key absent there falls back to the default
				// file.
				cc.addConfiguration(cmdLineCFG);
				
				//default, application wide configuration
				cc.addConfiguration(new PropertiesConfiguration(DEFAULT_PROPERTIES_FILENAME));
			}
			
		} catch (ConfigurationException e) {
			log.error("Unable to load configuration. Details: " + e.getMessage(), e);
			System.exit(2);
		}
		
		// Reached only with cc set, since a load failure calls System.exit before this line.
		return cc;
	}
	
	
}
