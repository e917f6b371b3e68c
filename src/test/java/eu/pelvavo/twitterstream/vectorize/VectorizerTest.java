/*
 * Checks how Vectorizer picks an analyzer by language and counts terms. The mapped German analyzer
 * is used for de, and the standard analyzer is used in every other case, including a null Language
 * from fromCode. Each test starts from a fresh instance that setUp configures.
 */
package eu.pelvavo.twitterstream.vectorize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.pelvavo.analysis.util.Language;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.de.GermanAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.util.Version;
import org.junit.Before;
import org.junit.Test;

public class VectorizerTest {

	private final Vectorizer vectorizer = new Vectorizer();

	@Before
	public void setUp() {
		vectorizer.setStandardAnalyzer(new StandardAnalyzer(Version.LUCENE_36));
		vectorizer.setAnalyzers(Collections.<String, Analyzer> singletonMap("de",
				new GermanAnalyzer(Version.LUCENE_36)));
	}

	@Test
	public void countsTheTermsOfTheAnalyzerMappedToTheLanguage() throws IOException {
		vectorizer.setLanguage(Language.fromCode("de"));
		// As the expected map asserts, the German analyzer drops die and und and reduces both
		// Katzen and Katze to katz, giving one term with a count of 2.
		assertEquals(Collections.singletonMap("katz", 2), vectorizer.createVector("Die Katzen und die Katze"));
	}

	@Test
	public void fallsBackToStandardAnalyzerForAnUnmappedUnknownOrMissingLanguage() throws IOException {
		Map<String, Integer> expected = new HashMap<String, Integer>();
		// The standard analyzer lower-cases and keeps these German words, because its stop words
		// are English.
		expected.put("die", 2);
		expected.put("katzen", 1);
		expected.put("und", 1);
		expected.put("katze", 1);
		// en is a known Language with no entry in the map, while fr, the empty string and null all
		// make fromCode return null, so all four cases fall back to the standard analyzer.
		for (String code : new String[] { "en", "fr", "", null }) {
			vectorizer.setLanguage(Language.fromCode(code));
			assertEquals(code, expected, vectorizer.createVector("Die Katzen und die Katze"));
		}
	}

	@Test
	public void textWithoutTermsGivesAnEmptyVector() throws IOException {
		// the and and are stop words and the punctuation forms no token, so no term is counted and
		// the vector is an empty map rather than null.
		assertTrue(vectorizer.createVector("the, and !").isEmpty());
	}
}
