/*
 * Times nested sections as a tree keyed by section name and prints it as an indented table.
 * Callers pair start and stop with the same name. start attaches a new name under the most
 * recently started node, and stop moves that cursor back to the node's parent. The map, cursor and
 * depth counters are shared between calls, so the public methods are synchronized. A name keeps
 * the parent it was first created under on every later call.
 */
package utils.progtools.time;

import java.util.ArrayList;
import java.util.HashMap;

public class TimeHierarchy {
	/**
	 * One node per name; a repeated name reuses its node, so its totals accumulate across calls.
	 */
	private HashMap<String, HierarchyTimeElement> elements = new HashMap<String, HierarchyTimeElement>();
	
	private HierarchyTimeElement ROOT = new HierarchyTimeElement();
	/**
	 * Cursor for where the next new name is attached; ROOT itself is never printed.
	 */
	private HierarchyTimeElement lastStartedElement = ROOT;
	
	private int maxTitleLength = 0;
	private int maxDepth = 0;
	private int depth = 0;
	
	private static final int COLUMN_WIDTH = 11;
	private static final int PERC_COL_WIDTH = 5;
		
	public static void main(String[] args) throws InterruptedException {
		int testSleep = 100;
		
		TimeHierarchy hierarchy = new TimeHierarchy();
		hierarchy.start("Node 1");
			hierarchy.start("Node 1 - 1");
				Thread.sleep(testSleep);
			hierarchy.stop ("Node 1 - 1");
			hierarchy.start("Node 1 - 2");
				Thread.sleep(testSleep);
			hierarchy.stop ("Node 1 - 2");
			hierarchy.start("Node 1 - 3");
				Thread.sleep(testSleep);
			hierarchy.stop ("Node 1 - 3");
		hierarchy.stop ("Node 1");
		
		hierarchy.start("Node 2");
			hierarchy.start("Node 2 - 1");
				for(int i=0; i<10; i++) hierarchy.start("Node 2 -- "+i);
					Thread.sleep(testSleep);
				for(int i=0; i<10; i++) hierarchy.stop("Node 2 -- "+i);
			hierarchy.stop ("Node 2 - 1");
		hierarchy.stop ("Node 2");

		hierarchy.start("Node 1");
			hierarchy.start("Node 1 - 1");
				Thread.sleep(testSleep);
			hierarchy.stop ("Node 1 - 1");
			hierarchy.start("Node 1 - 2");
				Thread.sleep(testSleep);
			hierarchy.stop ("Node 1 - 2");
			hierarchy.start("Node 1 - 3");
				Thread.sleep(testSleep);
			hierarchy.stop ("Node 1 - 3");
		hierarchy.stop ("Node 1");
		
		hierarchy.start("Node 2");
			hierarchy.start("Node 2 - 1");
				hierarchy.start("Node 2 - 1 - 1");
					Thread.sleep(testSleep);
				hierarchy.stop("Node 2 - 1 - 1");
			hierarchy.stop ("Node 2 - 1");
		hierarchy.stop ("Node 2");


		System.out.println(hierarchy.dumpStats());
	}
	
	public synchronized String dumpStats() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(TimeSet.padRight("Title", maxTitleLength+1));
		buffer.append(TimeSet.padLeft("Last (ms)", COLUMN_WIDTH));
		buffer.append(TimeSet.padLeft("%", PERC_COL_WIDTH));
		buffer.append(TimeSet.padLeft("Total (ms)", COLUMN_WIDTH));
		buffer.append(TimeSet.padLeft("%", PERC_COL_WIDTH));
		buffer.append(TimeSet.padLeft("Calls", COLUMN_WIDTH));
		buffer.append(TimeSet.padLeft("Average", COLUMN_WIDTH));
		buffer.append("\n");
		dumpStats(buffer, ROOT, 0);
		return buffer.toString();
	}

	private void dumpStats(StringBuffer buffer, HierarchyTimeElement element, int indent) {
		String prefix = "";
		// Root's children (indent 1) get only the arrow; each deeper level adds four spaces first,
		// so indent 3 gives eight spaces then the arrow.
		if(indent != 1) {
			for(int i=1; i<indent; i++) prefix += "    ";
			prefix += " |-> ";
		} else prefix = " |-> ";
		
		if(element != ROOT) {
			TimeValue value = element.timeValue;
			// A node whose stop was never called has no figures to print, which also keeps the
			// average below from dividing by zero calls.
			if(value.calls == 0) {
				buffer.append(prefix).append(element.timerName+" -> Started but never stopped\n");
			} else {
				String lastPerc = "";
				String totalPerc = "";
				// Share of the parent's time, left blank when the parent's time is zero; a child
				// of 100 under a parent of 400 reads as 25.
				if(element.parent.timeValue.lastTime != 0) lastPerc = 100*value.lastTime/element.parent.timeValue.lastTime+"";
				if(element.parent.timeValue.totalTime != 0) totalPerc = 100*value.totalTime/element.parent.timeValue.totalTime+"";
				
				// The title width shrinks by four per level to offset the indent prefix, keeping
				// the numeric columns roughly aligned.
				buffer.append(prefix).append(TimeSet.padRight(element.timerName.trim(), maxTitleLength-4*indent));
				buffer.append(TimeSet.padLeft(value.lastTime+"", COLUMN_WIDTH));
				buffer.append(TimeSet.padLeft(lastPerc, PERC_COL_WIDTH));
				buffer.append(TimeSet.padLeft(value.totalTime+"", COLUMN_WIDTH));
				buffer.append(TimeSet.padLeft(totalPerc, PERC_COL_WIDTH));
				buffer.append(TimeSet.padLeft(value.calls+"", COLUMN_WIDTH));
				buffer.append(TimeSet.padLeft((value.totalTime/value.calls)+"", COLUMN_WIDTH));
				buffer.append("\n");
			}
		}
	
		for(HierarchyTimeElement child : element.children) dumpStats(buffer, child, indent+1);
	}
	/**
	 * depth counts open sections and rises even when the name already exists.
	 */
	public synchronized void start(String timerName) {
		depth++;
		HierarchyTimeElement element = elements.get(timerName);
		if(element == null) {
			element = new HierarchyTimeElement();
			element.parent = lastStartedElement;
			element.timerName = timerName;
			lastStartedElement.children.add(element);
			elements.put(timerName, element);
			// Reserves room for the name, two spaces and five per nesting level; 'Node 1 - 1' at
			// depth 2 needs 10+2+10 = 22.
			maxTitleLength = Math.max(maxTitleLength, timerName.length()+2+5*depth);
		}
		// The clock restarts on every start, so only the latest start before a stop is measured.
		element.timeValue.time.reset();
		lastStartedElement = element;
		maxDepth = Math.max(depth, maxDepth);
	}

	public synchronized void stop(String timerName) {
		HierarchyTimeElement element = elements.get(timerName);
		if(element == null) System.out.println("[TimeHierarchy] Stopping time element without previously starting it!");
		else {
			element.timeValue.lastTime = element.timeValue.time.lap();
			element.timeValue.totalTime += element.timeValue.lastTime;
			element.timeValue.calls++;
			// Moves the cursor to this node's parent rather than to the previously open section,
			// so stops made out of order leave it at the stopped node's parent.
			lastStartedElement = element.parent;
		}
		// Decremented even for an unknown name, keeping depth in step with the start calls.
		depth--;
	}
	
	/**
	 * Tree node holding its name, accumulated timings, its children in creation order and its
	 * parent, which is null only for ROOT.
	 */
	class HierarchyTimeElement {
		String timerName;
		TimeValue timeValue = new TimeValue();
		ArrayList<HierarchyTimeElement> children = new ArrayList<HierarchyTimeElement>();
		HierarchyTimeElement parent;
	}
}
