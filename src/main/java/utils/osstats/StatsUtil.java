package utils.osstats;

import java.util.HashMap;

public class StatsUtil
{
	/** Parses lines of the form key: value or "key" = value (quotes around the key dropped) into a map; lines without the split character are skipped. */
	public static HashMap<String, String> parseIntoKeyValueMap(String output,
			String splitCharacter)
	{
		if (output==null) return null;
		HashMap<String, String> map = new HashMap<String, String>();
		String[] lines = output.split("\n");
		for ( String line: lines )
		{
			line = line.trim();
			String[] pairs = line.split("\\" + splitCharacter, 2);
			if ( pairs.length == 2 )
			{
				String key = pairs[0].trim();
				if ( key.startsWith("\"") )
					key = key.substring(1, key.length()-1);
				String value = pairs[1].trim();

				map.put(key, value);
			}
		}
		return map;
	}
}
