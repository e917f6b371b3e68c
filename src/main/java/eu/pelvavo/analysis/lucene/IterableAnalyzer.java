/*
 * Runs an analyzer over a text once, in the constructor, and keeps the terms it emits in a list.
 * The iterator reads only that list, so iterating never touches the analyzer again and can be
 * repeated.
 */
package eu.pelvavo.analysis.lucene;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * The terms that an analyzer emits for a text, in their order.
 */
public class IterableAnalyzer implements Iterable<String> {

	private final List<String> terms = new ArrayList<String>();

	public IterableAnalyzer(Analyzer analyzer, String text) throws IOException {
		TokenStream stream = analyzer.reusableTokenStream("text", new StringReader(text));
		// The attribute is a single object that the stream overwrites on each incrementToken, so
		// its text is copied out with toString before the next step.
		CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
		// The token stream contract asks for reset before the first incrementToken, and for end
		// and then close after the last one.
		stream.reset();
		while (stream.incrementToken()) {
			terms.add(term.toString());
		}
		stream.end();
		stream.close();
	}

	@Override
	public Iterator<String> iterator() {
		return terms.iterator();
	}
}
