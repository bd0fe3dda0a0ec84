package utils.string;

/**
 * A cursor over a string that pops characters, whitespace, text and numbers.
 * 
 * The cursor reads forward until switchDirection() turns it around; pop, popWhitespace,
 * popText, isNextNumber, popNumber and popInteger then read backwards from where it stands.
 * The popUntil forms read forward: they pop through the delimiter and give what came before it,
 * or pop to the end when the delimiter is not there. Where a method takes a boolean, false pops
 * the text without building it and gives null.
 * 
 */
public class CharStack
{
	private final String s;
	private int index = 0;
	private int mark = 0;
	private boolean backwards = false;

	public CharStack(String s)
	{
		this.s = s;
	}

	/**
	 * @return the position of the cursor: the index of the next character when reading forward
	 */
	public int getIndex()
	{
		return index;
	}

	public boolean isEmpty()
	{
		return backwards ? index <= 0 : index >= s.length();
	}

	/**
	 * @return the character ahead of the cursor by the given count, in the reading direction, or 0 past the end
	 */
	private char peek(int ahead)
	{
		int i = backwards ? index - 1 - ahead : index + ahead;
		return i >= 0 && i < s.length() ? s.charAt(i) : 0;
	}

	public char pop()
	{
		char c = s.charAt(backwards ? index - 1 : index);
		index += backwards ? -1 : 1;
		return c;
	}

	public void popWhitespace()
	{
		while (!isEmpty() && Character.isWhitespace(peek(0)))
			pop();
	}

	/**
	 * Pops the next run of non-white characters.
	 */
	public String popText(boolean returnText)
	{
		int start = index;
		while (!isEmpty() && !Character.isWhitespace(peek(0)))
			pop();
		return returnText ? since(start) : null;
	}

	/**
	 * @return whether a number starts at the cursor: a digit, or a sign or point before a digit
	 */
	public boolean isNextNumber()
	{
		char c = peek(0);
		if (!backwards && (c == '-' || c == '+' || c == '.'))
			c = peek(1);
		return c >= '0' && c <= '9';
	}

	/**
	 * Pops a sign, digits and a point.
	 * 
	 * @throws NumberFormatException when there is no number at the cursor
	 */
	public double popNumber()
	{
		return Double.parseDouble(popNumberText(true));
	}

	/**
	 * Pops a sign and digits.
	 * 
	 * @throws NumberFormatException when there is no number at the cursor
	 */
	public long popInteger()
	{
		return Long.parseLong(popNumberText(false));
	}

	private String popNumberText(boolean point)
	{
		int start = index;
		if (!backwards && (peek(0) == '-' || peek(0) == '+'))
			pop();
		while (!isEmpty() && ((peek(0) >= '0' && peek(0) <= '9') || (point && peek(0) == '.')))
			pop();
		if (backwards && (peek(0) == '-' || peek(0) == '+'))
			pop();
		return since(start);
	}

	public void popUntilNumber()
	{
		while (!isEmpty() && !isNextNumber())
			pop();
	}

	public String popUntil(char delimiter, boolean returnText)
	{
		return popUntil(String.valueOf(delimiter), returnText);
	}

	public String popUntil(char[] delimiter, boolean returnText)
	{
		return popUntil(new String(delimiter), returnText);
	}

	public String popUntil(String delimiter)
	{
		return popUntil(delimiter, true);
	}

	public String popUntil(String delimiter, boolean returnText)
	{
		int start = index;
		int found = s.indexOf(delimiter, index);
		index = found == -1 ? s.length() : found;
		String text = returnText ? s.substring(start, index) : null;
		if (found != -1)
			index += delimiter.length();
		return text;
	}

	public void mark()
	{
		mark = index;
	}

	/**
	 * @return the text between the mark and the cursor
	 */
	public String getStringSinceMark()
	{
		return since(mark);
	}

	public void switchDirection()
	{
		backwards = !backwards;
	}

	private String since(int from)
	{
		return s.substring(Math.min(from, index), Math.max(from, index));
	}
}
