/*
 * Turns text into a token-frequency map using a Lucene analyzer picked by language. createVector
 * counts every token the IterableAnalyzer yields, and getAnalyzer looks the analyzer up by the
 * language's code, falling back to the required StandardAnalyzer when there is no map, no language
 * or no entry.
 */
package eu.pelvavo.twitterstream.vectorize;

import eu.pelvavo.analysis.lucene.IterableAnalyzer;
import eu.pelvavo.analysis.util.Language;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * Simple vector representation of a document.
 *
 */
public class Vectorizer {

	private static final Logger log = LoggerFactory.getLogger(Vectorizer.class);
	private Language language;
	private Map<String,Analyzer> analyzers;
	private StandardAnalyzer standardAnalyzer;
	
	/**
	 * @param text
	 * @return the token frequency vector
	 * @throws IOException
	 */
	public Map<String,Integer> createVector(String text) throws IOException {
		Map<String,Integer> vector = new HashMap<String, Integer>();
		// If the analyzer yields tokens a, b, a, the result is {a=2, b=1}; text yielding no tokens
		// gives an empty map.
		for(String token : new IterableAnalyzer(getAnalyzer(),text)) {
			Integer count = vector.get(token);
			if(count==null) {
				count = 0;
			}
			count++;
			vector.put(token, count);
		}

		return vector;
	}
	
	private Analyzer getAnalyzer() {
		Analyzer analyzer = null; 
		if(analyzers!=null && language!=null) {
			analyzer = analyzers.get(language.getCode());
		}

		if(analyzer==null) {
			// language may be null here, in which case the message shows it as 'null'.
			log.info("no analyzer for language '" + language + "'; using StandardAnalyzer");
			analyzer = standardAnalyzer;
		}
		
		return analyzer;
	}
	
	public void setAnalyzers(Map<String, Analyzer> analyzers) {
		this.analyzers = analyzers;
	}
	
	@Required
	public void setStandardAnalyzer(StandardAnalyzer standardAnalyzer) {
		this.standardAnalyzer = standardAnalyzer;
	}
	
	public void setLanguage(Language language) {
		this.language = language;
	}

}
