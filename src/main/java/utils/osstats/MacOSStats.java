/*
 * Collects macOS system figures by running command-line tools and parsing their text output into
 * fields that the getters return. update() runs the probes in turn (iostat, df, ps, sysctl with
 * vm_stat, airport, ioreg and uptime), each in its own try block, so a failing probe prints its
 * stack trace and the rest still run. Hardware details from system_profiler are loaded on the
 * first update and reused afterwards. Getters only read the cached state, so update() must run
 * before they report anything but defaults.
 */
package utils.osstats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import utils.ostools.RunCommandGetOutput;
import utils.string.CharStack;
import utils.string.Chunker;

public class MacOSStats implements Stats
{
	/**
	 * Start as empty arrays so the getters return a zero-length array, not null, before the first
	 * update; each successful update replaces the whole array.
	 */
	DiskSpaceStatistic[] ds = new DiskSpaceStatistic[0];
	ProcessStatistic[] ps = new ProcessStatistic[0];
	
	double mem_free = 0;
	double mem_used = 0;
	
	double cpuPerc = 0;

	double wifiPc = 0;
	double wifiMbit = 0;
	
	private int batteryPercentage;
	
	
	private long uptimeMs;
	/**
	 * -1 marks that no uptime sample exists; otherwise it holds the local clock reading taken just
	 * before uptime ran.
	 */
	private long uptimeMsLocal = -1;

	@Override
	public void updateFake()
	{
		// Makes a sawtooth that climbs from 0 to 100 percent every 120 seconds: 60 s into a cycle
		// gives 60000 / 120000 * 100 = 50.
		double cpu = System.currentTimeMillis() % (1000 * 120);
		cpu = (cpu / (120 * 1000.0));
		cpu = cpu * 100;
		cpuPerc = cpu;		
	}
	
	private long getPageSize()
	{
		// Used only when vm_stat's header carries no page size.
		return 4096;
	}
	
	public double getCpuUsagePercent() {
		return cpuPerc;
	}

	public double getDiskUsagePercent() {
		return 0;
	}

	/**
	 * Reads in 64 KB chunks until read returns -1, so it blocks until the process closes its
	 * output.
	 */
	public static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[64 * 1024];
		int n = 0;
		while (n != -1) {
			n = in.read(buf, 0, 64 * 1024);
			if (n > 0) {
				bout.write(buf, 0, n);
			}
		}

		return bout.toByteArray();
	}
	
	private String runCommand(String command) throws IOException
	{
		Process proc = Runtime.getRuntime().exec(command);
		// The error stream is handed to WindowsStats.Ignore so that only standard output is read
		// and returned.
		new WindowsStats.Ignore(proc.getErrorStream());
		return new String(readAll(proc.getInputStream()));		
	}
	
	private String runCommand(String[] command) throws IOException
	{
		Process proc = Runtime.getRuntime().exec(command);
		new WindowsStats.Ignore(proc.getErrorStream());		
		return new String(readAll(proc.getInputStream()));
	}

	public void update()
	{
		loadSystemProfilerValues();
		
		try
		{
			String[] command = new String[] { "iostat", "-C", "-n0", "-c2" };
			String response = runCommand(command);
			
		//              tty             cd1              sd0              md0       cpu
		//           KB/t tps  MB/s   KB/t tps  MB/s   KB/t tps  MB/s  us sy id
		//           0.00   0  0.00   0.00   0  0.00  64.00   0  0.00  28  9 63
		//           0.00   2  0.00   0.00   0  0.00   8.00 148  1.16  22 20 58		
		
			CharStack charStack = new CharStack(response);
			// Skips the two header lines and the first sample, so the numbers read below come from
			// the second of the two samples that -c2 asks for.
			charStack.popUntil('\n', false);
			charStack.popWhitespace();
			charStack.popUntil('\n', false);
			charStack.popWhitespace();
			
			charStack.popUntil('\n', false);
			charStack.popWhitespace();
			
			@SuppressWarnings("unused")
			double kbt = charStack.popNumber();
			charStack.popWhitespace();
			@SuppressWarnings("unused")
			double tps = charStack.popNumber();
			charStack.popWhitespace();						
			
			// The third number on the sample line is taken as the idle share, so idle 58 gives
			// cpuPerc 42.
			double idle = charStack.popNumber();						
			
			this.cpuPerc = 100 - idle;
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		
		try
		{
			String response = runCommand("df -k -P");
			
			CharStack charStack = new CharStack(response);
			// Drops the df header line; -P keeps each filesystem on one line with sizes in
			// 1024-byte blocks.
			charStack.popUntil('\n', false);
			charStack.popWhitespace();
			
			ArrayList<DiskSpaceStatistic> disks = new ArrayList<DiskSpaceStatistic>();
			
			while (!charStack.isEmpty()) 
			{
				String diskName = charStack.popText(true);
				charStack.popWhitespace();
				
				// A device name may hold spaces, so text tokens are joined until the first numeric
				// column appears.
				while ( !charStack.isNextNumber() )
				{
					diskName += charStack.popText(true);
					charStack.popWhitespace();
				}
				
				// total blocks
				charStack.popInteger();
				charStack.popWhitespace();

				long used = charStack.popInteger();
				charStack.popWhitespace();

				long free = charStack.popInteger();
				charStack.popWhitespace();

				// capacity percentage and its '%' sign
				charStack.popNumber();
				charStack.pop();
				charStack.popWhitespace();

				String mount = charStack.popText(true);
				// Only the first token of the mount point is kept; the rest of the line is
				// discarded.
				charStack.popUntil('\n', false);
				charStack.popWhitespace();

				// Skips entries with no space used or free, and the /dev mount.
				if ( (free != 0 || used != 0) && !mount.equals("/dev") )
				{				
					DiskSpaceStatistic ds = new DiskSpaceStatistic();
					ds.name = mount + " (" + diskName + ")";
					// df reports kilobytes; multiplying by 1024 stores bytes, so used 2048 becomes
					// 2097152.
					ds.free = free * 1024;
					ds.used = used * 1024;
					disks.add(ds);
				} 
				
			}
			this.ds = new DiskSpaceStatistic[disks.size()];
			disks.toArray(this.ds);
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		
		
		try 
		{
			String response = runCommand(new String[] {"ps", "-axo pcpu,pmem,pid,user,rss,command"});

			CharStack charStack = new CharStack(response);
			charStack.popUntil('\n', false);
			charStack.popWhitespace();
			
			ArrayList<ProcessStatistic> processes = new ArrayList<ProcessStatistic>();
			
			while ( !charStack.isEmpty() )
			{
				double pcpu = charStack.popNumber();
				charStack.popWhitespace();
				double pmem = charStack.popNumber();
				charStack.popWhitespace();
				int pid = (int) charStack.popInteger();
				charStack.popWhitespace();
				String username = charStack.popText(true);
				charStack.popWhitespace();
				// rss
				charStack.popInteger();
				charStack.popWhitespace();
				
				String command = charStack.popText(true);
				// The first token of the command may be cut at a space; the rest of the line is
				// read so that text before ".app" can be appended to it.
				String rem = charStack.popUntil('\n', true);
				charStack.popWhitespace();
				
				int appIndex = rem.indexOf(".app");				
				if ( appIndex != -1 )
					command += rem.substring(0, appIndex);
				
				ProcessStatistic ps = new ProcessStatistic();
				ps.cmdLine = command;
				// Capped at Byte.MAX_VALUE because the field is a byte; a process at 350 percent
				// across cores is stored as 127.
				ps.cpuPercentage = (byte) Math.min(pcpu, Byte.MAX_VALUE);
				ps.memPercentage = (byte) pmem;
				ps.id = Integer.toString(pid);
				ps.user = username;
				if ( command.indexOf('/') == -1 )
					ps.name = command;
				else
				{
					// The name is the text after the last '/', so "/usr/sbin/cfprefsd" gives
					// "cfprefsd".
					ps.name = command.substring(command.lastIndexOf("/") + 1 );
				}
					
				processes.add(ps);				
			}
				
			this.ps = new ProcessStatistic[processes.size()];
			processes.toArray(this.ps);
		}
		catch (Exception ex )
		{
			ex.printStackTrace();
		}
	
		try
		{
			
			String response = runCommand("sysctl hw.memsize");
			
			// sysctl prints "hw.memsize: <bytes>", so everything after the first space is parsed
			// as the total memory in bytes.
			long totalMemoryB = Long.parseLong(response.substring(response.indexOf(' ') + 1).trim());
               
			response = runCommand("vm_stat");

//			Mach Virtual Memory Statistics: (page size of 4096 bytes)
//			Pages active:						653410.
//			Pages inactive:						609658.
//			Pages wired down:					174812.
//			File-backed pages:					454502.
//			"Translation faults":			   2433738080.
//			Pages copy-on-write:					7721.
//			Pages zero filled:					591024250.
//			Pages reactivated:						  407.
//			Pageins:								34652924.
//			Pageouts:							   48692.
//			Object cache: 5 hits of 28619 lookups (0% hit rate)			

			CharStack stack = new CharStack(response);
			stack.popUntil("page size of".toCharArray(), false);
			stack.popWhitespace();
			// Falls back to getPageSize when the header has no number after "page size of".
			long pageSize = stack.isNextNumber() ? stack.popInteger() : getPageSize();
			stack.popUntil("Pages free:".toCharArray(), false);
			stack.popWhitespace();

			// Free bytes are the free page count times the page size, e.g. 100000 pages * 4096 =
			// 409600000 bytes; used is everything else in total memory.
			long free = stack.popInteger() * pageSize;
			long used = totalMemoryB  - free;
			
			this.mem_free = free;
			this.mem_used = used;

		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		

		try
		{
			String output = runCommand(new String[] {"/System/Library/PrivateFrameworks/Apple80211.framework/Versions/Current/Resources/airport", "-I"});
			
			String[] lines = output.split("\n");
			
			for ( String line: lines )
			{
				line = line.trim();
				if (line.startsWith("agrCtlRSSI"))
				{
					String str = line.substring(line.indexOf(':') + 1).trim();
					double dbm = Double.parseDouble(str);					
					// map -100 dBm .. -50 dBm onto 0 .. 100 percent, and weaker or stronger signals onto the ends
					dbm += 100;
					// -70 dBm becomes (-70 + 100) * 2 = 60 percent, then is clamped to 0..100.
					dbm *= 2;
					this.wifiPc = Math.max(0, Math.min(100, dbm));
				}
				if (line.startsWith("lastTxRate"))
				{
					String str = line.substring(line.indexOf(':') + 1).trim();
					double mbit = Double.parseDouble(str);
					// lastTxRate is the last transmit rate and is stored as given.
					this.wifiMbit = mbit;
				}
			}
		}
		catch ( Exception x )
		{
			x.printStackTrace();
		}

		try
		{
			// ioreg -n AppleSmartBattery -r | egrep '"CurrentCapacity" | "MaxCapacity"'
			
			String output = runCommand(new String[] {"ioreg", "-n", "AppleSmartBattery", "-r"});
			
			HashMap<String, String> keyValueMap = StatsUtil.parseIntoKeyValueMap(output, "=");
			
			// Falls back to the "Current" and "Capacity" keys when the CurrentCapacity and
			// MaxCapacity keys are absent.
			String currentCapacity = keyValueMap.get("CurrentCapacity");
			if ( currentCapacity == null )
				currentCapacity = keyValueMap.get("Current");
			String maxCapacity = keyValueMap.get("MaxCapacity");
			if ( maxCapacity == null )
				maxCapacity = keyValueMap.get("Capacity");
			
			// Reset first so that a missing key or unparsable value leaves 0 rather than the
			// previous reading.
			batteryPercentage = 0;
			try
			{
				int current = Integer.parseInt(currentCapacity);
				int max = Integer.parseInt(maxCapacity);
				
				// Integer division truncates: 4321 of 5000 gives 86.
				batteryPercentage = current * 100 / max;
			}
			catch ( Exception ex )
			{
			}
			
		} catch ( Throwable t )
		{
			t.printStackTrace();				
		}
		
		try
		{
			// Taken before the command runs so that getUptimeMs can add the time elapsed since
			// this sample.
			this.uptimeMsLocal = System.currentTimeMillis();
			String output = runCommand(new String[] {"uptime"});
			CharStack cs = new CharStack(output);
			cs.popUntil("up");
			// Reads the two comma-separated pieces after "up"; "up 3 days, 4:05," yields "3 days"
			// and "4:05", which are summed.
			String timeup1 = cs.popUntil(",", true).trim();
			long tmp = getAdditiveTime(timeup1);
			String timeup2 = cs.popUntil(",", true).trim();
			tmp += getAdditiveTime(timeup2);
			this.uptimeMs = tmp;			
		} catch ( Exception x )
		{
			// Marks the sample invalid, so getUptimeMs reports 0.
			this.uptimeMsLocal = -1;
		}

	
	}

	/**
	 * Turns one uptime piece into milliseconds, trying "h:mm" first, then days, then minutes; any
	 * other text yields 0.
	 */
	public long getAdditiveTime(String uptime)
	{
		System.out.println("Time up: " + uptime);
		long ret = 0;
		long MINS = 1000 * 60;
		long HOURS = MINS * 60;
		long DAYS = HOURS * 24;

		CharStack cs = new CharStack(uptime);
		if ( uptime.indexOf(":") != -1 )
		{
			cs.popWhitespace();
			double hours = cs.popNumber();
			cs.pop();
			double mins = cs.popNumber();
			// "4:05" gives 4 * 3600000 + 5 * 60000 = 14700000 ms.
			ret = (long) (hours * HOURS);
			ret += (long) (mins * MINS);
		} else if ( uptime.indexOf("day") != -1 )
		{
			cs.popWhitespace();
			double days = cs.popNumber();
			ret = (long) (days * DAYS);
		} else if ( uptime.indexOf("min") != -1 )
		{
			cs.popWhitespace();
			double mins = cs.popNumber();
			// "12 mins" gives 12 * 60000 = 720000 ms.
			ret = (long) (mins * MINS);
		}
		return ret;
	}
	
	public double getWifiSignalPercent()
	{
		return wifiPc;
	}

	public double getWifiMbitRate()
	{
		return wifiMbit;
	}
	
	public DiskSpaceStatistic[] getDiskSpaceStatistic() {
		return this.ds;
	}

	public double getMemoryFree() {
		return this.mem_free;
	}

	public double getMemoryUsed() {
		return this.mem_used;
	}

	public ProcessStatistic[] getProcessStatistics() {
		return this.ps;
	}

	/**
	 * Sends kill -9 and returns the command's error text when it exits non-zero, or null when it
	 * succeeds or cannot be run.
	 */
	public String killProcess(String pid) {
		String command = "kill -9 " + pid;
		try
		{
			Process proc = Runtime.getRuntime().exec(command);
			new WindowsStats.Ignore(proc.getInputStream());		
			// Standard output goes to WindowsStats.Ignore while the error stream is read until it
			// closes, before waiting for the exit code.
			String error = new String(readAll(proc.getErrorStream()));
			int code = 0;
			try
			{
				code = proc.waitFor();
			} catch ( InterruptedException e )
			{
				e.printStackTrace();
			}
			if ( code != 0 )
			{
				return error;
			}
			return null;
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		return null;
	}
	
	public double getMaxDiskUsagePercent()
	{
		double max = 0;
		for ( DiskSpaceStatistic d: getDiskSpaceStatistic() )
		{
			// Disk names start with the mount point, so only entries whose mount begins with '/'
			// are counted.
			if ( d.name.charAt(0) == '/' )
			{
				// Used 30 and free 70 give 30 / 100 * 100 = 30 percent; the largest value over the
				// counted disks is returned, or 0 if none.
				double tmp = (double)d.used / ((double)d.free + (double)d.used);
				tmp *= 100;
				if ( tmp > max )
					max = tmp;			
			}
		}
		return max;
	}

	public void killProcessListeningOn(int port, boolean tcp, boolean udp)
	{
		// lsof is asked for IPv4 sockets on the port, with numeric ports and hosts, so the port
		// can be parsed from the NAME column.
		String[] output = RunCommandGetOutput.runCommandGetOutput(new String[]{ "lsof", "-Pnl", "+M", "-i4:" + port, "+c", "1" });
		String stdout = output[0];
	/*	
		COMMAND	  PID USER	 FD	 TYPE DEVICE SIZE/OFF NODE NAME
		irssi	15179 user	23u	IPv4 85e6a183	   0t0	TCP 192.168.2.1:16667 (ESTABLISHED)
		irssi	15179 user	24u	IPv4 85e63963	   0t0	TCP 192.168.2.1:16667 (ESTABLISHED)
	*/
				
		String[] lines = stdout.split("\n");	
		
		for ( String line: lines )
		{
			if ( line.length() < 8 )
				continue;
			// Lines shorter than eight characters are skipped; the rest lose their first eight
			// characters, and the chunk after that is taken as the PID.
			line = line.substring(8); // skip the command name column
			ArrayList<String> chunks = Chunker.chunk(line, false, true);
			try
			{
				String pid = chunks.get(0);
				// Chunk 6 is read as the protocol and chunk 7 as the local address; a line such as
				// the header that fails to parse is caught below and printed as ignored.
				String protocol = chunks.get(6);
				String local = chunks.get(7);
				int next = local.indexOf("-");
				if ( next != -1 )
					local = local.substring(0, next);
				System.out.println(line);
				System.out.println(pid + " - (" + protocol + ") " + local);
				local = local.substring(local.lastIndexOf(":") + 1);
				int lport = Integer.parseInt(local);				

				boolean mustKill = false;
				// A process is killed only when its protocol was asked for and its local port
				// equals the requested one.
				if ( tcp && protocol.equalsIgnoreCase("tcp") && lport == port )
					mustKill = true;
				if ( udp && protocol.equalsIgnoreCase("udp") && lport == port )
					mustKill = true;
				if ( mustKill )
				{
					System.out.println("Killing process " + pid);
					killProcess(pid);
				}
				
			} catch ( Exception x )
			{
				System.out.println("Ignored: " + line);				
			}				
		}		
	}
	
	private HashMap<String, String> systemProfilerValues = null;

	private void loadSystemProfilerValues()
	{
		// Loaded once; later updates reuse the same map.
		if (systemProfilerValues == null)
		{
			systemProfilerValues = new HashMap<String, String>();
			String command = "system_profiler SPHardwareDataType";
			String output = RunCommandGetOutput.runCommandGetOutput(command)[0];
			String[] lines = output.split("\n");
			for ( String s: lines )
			{
				s = s.trim();
				int index =  s.indexOf(':');
				// Lines ending in ':' are section headings and are skipped; other lines split at
				// their first colon into key and value.
				if ( index == -1 || s.endsWith(":") )
					continue;
				String key = s.substring(0, index).trim();
				String value = s.substring(index + 1).trim();
				systemProfilerValues.put(key, value);
			}
		}
	}

	@Override
	public long getUptimeMs()
	{
		// With no valid sample this returns 0; otherwise the sampled uptime plus the time since it
		// was taken.
		if ( uptimeMsLocal == -1 )
			return 0;
		
		return uptimeMs + (System.currentTimeMillis() - uptimeMsLocal);
	}

	@Override
	public String getSerialNumber()
	{		
		// Reads the system_profiler map, which is null until update has run once.
		return systemProfilerValues.get("Serial Number (system)");
	}

	@Override
	public String getMachineModel()
	{
		return systemProfilerValues.get("Model Name");
	}

	@Override
	public String getMachineVersion()
	{
		return systemProfilerValues.get("Model Identifier");
	}

	@Override
	public String getMachineManufacturer()
	{
		return "Apple";
	}

	@Override
	public int getBatteryPercent()
	{
		return batteryPercentage;
	}
	
	

	@Override
	public double getMemoryUsedPercent()
	{
		// Used 6 GB and free 2 GB give 100 / 8 * 6 = 75 percent.
		return (100d / (getMemoryUsed() + getMemoryFree())) * getMemoryUsed();
	}

}
