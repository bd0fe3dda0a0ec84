package utils.string;

import java.util.ArrayList;

/**
 * 
 * Chunker converts a command line parameter string to an ArrayList
 * 
 * This class knows about quotes and backslashes
 * 
 */
public class Chunker
{
	public static String escapeSpaces(String source)
	{
		char[] chars = source.toCharArray();
		StringBuffer buf = new StringBuffer();
		
		for (char c : chars)
		{
			if (c==' ')
				buf.append('\\');
			buf.append(c);
		}
		return buf.toString();
	}
	
	public static ArrayList<String> chunk(String source, boolean allowBackslashedSpaces)
	{
		return chunk(source,allowBackslashedSpaces,false);
	}
	
	public static ArrayList<String> chunk(String source, boolean allowEscapedSpaces, boolean trimAll) 
	{
		ArrayList<String> parameters = new ArrayList<String>();
		char[] chars = source.toCharArray();
		StringBuffer word = new StringBuffer();
		boolean qualified = false;
		char qualifier = ' ';
		char priorChar = ' ';
		for (char c:chars) 
		{
			if (!qualified && c==' ' && allowEscapedSpaces && priorChar == '\\')
			{
				// Replace backslash-space with space, and keep collecting the parameter
				word.setCharAt(word.length()-1, ' ');
			}
			else if (!qualified && c==' ') {
				if (word.length()>0) {
					parameters.add(trimAll ? word.toString().trim() : word.toString());
					word.setLength(0);
				}
			}
			else if (qualified && c==qualifier) {
				qualified = false;
				if (word.length()>0) {
					parameters.add(trimAll ? word.toString().trim() : word.toString());
					word.setLength(0);
				}
			}
			else if (c=='\'') {
				if (!qualified) {
					qualified = true;
					qualifier = '\'';
				}
				else word.append(c);
			}
			else if (c=='"') {
				if (!qualified) {
					qualified = true;
					qualifier = '"';
				}
				else word.append(c);
			}
			else {
				word.append(c);	
			}
			priorChar = c;
		} 
		if (word.length()>0)
			parameters.add(trimAll ? word.toString().trim() : word.toString());
		return parameters;
	}
	
	private static void print(ArrayList<String> params)
	{
		System.out.println("List...");
		for (String param: params)
			System.out.println("Chunk: "+param);
	}
	
	
	public static void main(String[] args) throws Exception
	{
		// normal chunkability...
		print(chunk("one two three",false));
		
		// backslashed spaces are not honoured here, so every space splits
		print(chunk("one\\ two\\ three",false));
		
		// backslashed spaces are kept inside a single parameter
		print(chunk("one\\ two\\ three",true));
		
		// double quotes keep the quoted text together
		print(chunk("one  \"two three\"",true));
		
		// like the above
		print(chunk("one  'two three'",true));
		
	}
}
