/*
 * Checks how Chunker splits a line into words at whitespace, where quotes and, when the second
 * argument is true, backslash-escaped spaces keep words together.
 */
package utils.string;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ChunkerTest {

	@Test
	public void quotesAndEscapedSpacesKeepWordsTogether() {
		// Runs of spaces give no empty words, and a closing quote ends a word with no space after
		// it, so x stands alone.
		assertEquals(Arrays.asList("cp", "a b", "c d", "x", "one two"), Chunker.chunk("cp  'a b' \"c d\"x one\\ two", true));
		assertEquals(Arrays.asList("one\\", "two"), Chunker.chunk("one\\ two", false));
		// With the third argument true, the spaces inside the quotes are trimmed off the word.
		assertEquals(Arrays.asList("a", "b"), Chunker.chunk("' a ' b", false, true));
	}

	@Test
	public void noEmptyLastChunkAndTheOtherQuoteIsText() {
		assertEquals(Arrays.asList("one", "two three"), Chunker.chunk("one \"two three\"", true));
		assertEquals(Arrays.asList("a"), Chunker.chunk("a ", false));
		assertEquals(Arrays.asList(), Chunker.chunk("", false));
		// A single quote inside double quotes is plain text, and the other way round.
		assertEquals(Arrays.asList("it's", "say \"hi\""), Chunker.chunk("\"it's\" 'say \"hi\"'", false));
	}
}
