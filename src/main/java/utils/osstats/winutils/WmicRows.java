/*
 * Parses the fixed-width table text that wmic prints for a "get" query into column names and a
 * grid of cell strings. The constructor takes column boundaries from the header line and cuts
 * every later non-blank line at the same character positions, so all rows follow the header's
 * layout. toHashMap then turns each row into a map from column name to value. The static trimming
 * flag is shared by every instance and decides whether cells keep their padding.
 */
package utils.osstats.winutils;

import java.util.ArrayList;
import java.util.HashMap;

import utils.string.CharStack;

public class WmicRows
{
	/**
	 * Read at parse time by every instance; main clears it to print the raw padded slices.
	 */
	private static boolean VALUE_TRIMMING = true;

	class Column
	{
		String name;
		int startIndex;
		int endIndex;
	}
	
	String[] columns;
	String[][] data;
	
	public String[] getColumns()
	{
		return columns;
	}
	
	public String[][] getData()
	{
		return data;
	}
	
	public ArrayList<HashMap<String,String>> toHashMap()
	{
		ArrayList<HashMap<String,String>> maps = new ArrayList<HashMap<String,String>>();
		
		for (String[] line : data)
		{
			HashMap<String,String> map = new HashMap<String,String>();
			for (int c=0; c<columns.length; c++)
				map.put(columns[c], line[c]);
			maps.add(map);
		}
		
		return maps;
	}
	
	public WmicRows(String s)
	{
		String[] lines = s.split("\n");
		
		ArrayList<Column> cols = new ArrayList<Column>();
		
		CharStack cs = new CharStack(lines[0]);
		cs.popWhitespace();
		
		while (!cs.isEmpty())
		{
			Column col = new Column();
			// startIndex is taken before the name is popped and endIndex after the whitespace
			// behind it is popped, so each column's slice covers its padding up to where the next
			// name begins.
			col.startIndex = cs.getIndex();
			col.name = cs.popText(true);
			cs.popWhitespace();
			col.endIndex = cs.getIndex();
			cols.add(col);
		}
		
		columns = new String[cols.size()];
		for (int i=0; i<cols.size(); i++)
			columns[i] = cols.get(i).name;
		
		ArrayList<String[]> datas = new ArrayList<String[]>();
		for (int i=1; i<lines.length; i++)
		{
			try
			{
				// Splitting on "\n" leaves a trailing "\r" on each line; replacing it with a space
				// instead of removing it keeps the line long enough to reach the last column's end
				// index.
				lines[i] = lines[i].replace('\r', ' ');
				lines[i] = lines[i].replace('\n', ' ');
				if (lines[i].trim().length()>0)
				{
					String[] linedat = new String[cols.size()];
					for (int k=0; k<cols.size(); k++)
					{
						Column col = cols.get(k);
						// A line shorter than any column's endIndex makes substring throw, and the
						// catch below then drops the whole line.
						linedat[k] = lines[i].substring(col.startIndex, col.endIndex);
						if (VALUE_TRIMMING)
							linedat[k] = linedat[k].trim();
					}
					datas.add(linedat);
				}
			}
			catch (Exception e)
			{
				// just skip the lines that do not fit the columns
			}
		}
		
		// Each row slot allocated here is then replaced by the array built for that line.
		this.data = new String[datas.size()][columns.length];
		for (int i=0; i<data.length; i++)
			data[i] = datas.get(i);
	}
	
	public static void main(String[] args)
	{
		VALUE_TRIMMING = false;
		WmicUtil util = new WmicUtil();

		util.sendCommand("service get Caption,Description,DisplayName,Name,PathName,ProcessId,Started,StartMode,StartName,State,Status", false);
		WmicRows rows = new WmicRows(util.getResultsArray()[0]);
		String[] cols = rows.getColumns();
		for (int i=0; i<cols.length; i++)
			System.out.println(cols[i]);
		
		String[][] datas = rows.getData();
		for (int i=0; i<datas.length; i++)
		{
			for (int k=0; k<datas[i].length; k++)
				System.out.print(datas[i][k]+",");
			System.out.println("");
		}
	}
}
