package utils.osstats;

import java.util.HashMap;

public class StatsUtil
{
	/** Parses lines of the form "key" = value into a map; other lines are skipped. */
	public static HashMap<String, String> parseIntoKeyValueMap(String output,
			String splitCharacter)
	{
		if (output==null) return null;
		HashMap<String, String> map = new HashMap<String, String>();
		String[] lines = output.split("\n");
		for ( String line: lines )
		{
			line = line.trim();
			if ( line.startsWith("\"") )
			{
				String[] pairs = line.split("\\" + splitCharacter);
				String key = pairs[0].trim().substring(1);	
				key = key.substring(0, key.length()-1);
				String value = pairs[1].trim();

				map.put(key, value);
			}
		}
		return map;
	}
}
