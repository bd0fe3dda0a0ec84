package utils.string;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ChunkerTest {

	@Test
	public void quotesAndEscapedSpacesKeepWordsTogether() {
		assertEquals(Arrays.asList("cp", "a b", "c d", "x", "one two"), Chunker.chunk("cp  'a b' \"c d\"x one\\ two", true));
		assertEquals(Arrays.asList("one\\", "two"), Chunker.chunk("one\\ two", false));
		assertEquals(Arrays.asList("a", "b"), Chunker.chunk("' a ' b", false, true));
	}
}
