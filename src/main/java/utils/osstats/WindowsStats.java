/*
 * Collects Windows machine statistics by running batches of wmic queries through WmicUtil and one
 * netsh command, then parsing their text output with CharStack into fields that the getters
 * return. update drives the whole flow. It runs the hardware queries once per JVM and caches them
 * in the static once_rets, then runs the per-call queries, waits a second and samples the raw
 * per-process CPU counters again, so the difference between the two samples gives each process's
 * CPU share. Results are read by fixed index, so each results array must keep the order of its
 * command array. killProcess and killProcessListeningOn act on pids independently of update.
 */
package utils.osstats;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import utils.osstats.winutils.WmicUtil;
import utils.ostools.RunCommandGetOutput;
import utils.string.CharStack;
import utils.string.Chunker;

/**
 * Before the first update, the numeric fields hold their initial values (-1 for memory, 0
 * otherwise) and the statistic arrays are empty.
 */
public class WindowsStats implements Stats {

    /**
     * Order matters: update reads index 0 as total memory in kB, 1 as serial, 2 as version, 3 as
     * vendor, 4 as model name and 5 as boot time.
     */
    static String[] once_commands = new String[]{
        "PATH Win32_OperatingSystem get TotalVisibleMemorySize",//total mem
        "bios get serialnumber", //serial number
        "csproduct get version", //product version
        "csproduct get vendor", //vendor
        "csproduct get name",
        "PATH Win32_OperatingSystem get LastBootUpTime",
    };
    /**
     * update reads these by index 0 to 7. Index 5 is the first raw CPU sample and index 6 supplies
     * command lines.
     */
    static String[] std_commands = new String[]{
        "PATH Win32_PerfFormattedData_PerfOS_Processor WHERE Name='_Total' get PercentProcessorTime", //total cpu usage
        "PATH Win32_PerfFormattedData_PerfOS_Memory get AvailableBytes", //available memory
        "PATH Win32_PerfFormattedData_PerfDisk_PhysicalDisk get PercentDiskTime", //total system disk usage
        "PATH Win32_PerfFormattedData_PerfDisk_LogicalDisk get Name,FreeMegabytes,PercentFreeSpace", /* per disk space */
        "PATH Win32_PerfFormattedData_PerfProc_Process get IDProcess,Name,WorkingSet",
        "PATH Win32_PerfRawData_PerfProc_Process get IDProcess,PercentProcessorTime,Timestamp_Sys100NS",
        "PATH Win32_Process get CommandLine,ProcessId",
        "PATH Win32_Battery get EstimatedChargeRemaining",
    };
    /**
     * Run as plain processes rather than through WmicUtil; update reads only index 0.
     */
    static String[] nonwmic_commands = new String[]{
        "netsh wlan show interfaces", //get wifi stats
    };
 
    /**
     * Same query as std_commands index 5, run about one second later so the counter deltas cover a
     * known interval.
     */
    static String[] delayed_commands = new String[]{
        "PATH Win32_PerfRawData_PerfProc_Process get IDProcess,PercentProcessorTime,Timestamp_Sys100NS",
    };

    /**
     * Results of the commands that are run only once, stored statically
     */
    static String[] once_rets;


    private String serialNumber;
    private String model;

	private String vendor;
	private String machinever;

	/**
	 * Reset to 0 on every update, so it stays 0 when the battery query yields no parsable number.
	 */
	private int batteryPercentage = 0;

	/**
	 * uptimeMs is the uptime at the moment uptimeMsLocal was captured. A value of -1 in
	 * uptimeMsLocal means no valid boot time, and getUptimeMs then returns 0.
	 */
	private long uptimeMs;
	private long uptimeMsLocal = -1;
    
    /**
     * Fills every statistic with fixed or random values without running any command: memory is 90
     * percent used, disk is 90 percent busy, CPU is 0 to 95 percent, wifi is random and battery is
     * 75.
     */
    public void updateFake(){
    		phys_mem = phys_mem_b = 10000000000000D;
        phys_mem = phys_mem_b/1000000D;
        mem_usage = used_mem_b = phys_mem_b*0.9D;
        used_mem_b /= 1D;
        mem_usage =  90D;
        disk_usage=90D;
        cpu_usage =   (Math.random()*95D);
        diskStats = new DiskSpaceStatistic[0];
        processStatistics = new ProcessStatistic[0];
        wifiPc  = (Math.random())*75;
        wifiMbit=9+  (Math.random())*50;
        batteryPercentage = 75;
    }
    
  
    
    /**
     * Starts a wmic session with one query and finishes it. Any failure is only printed, so
     * construction never throws.
     */
    public WindowsStats(){
    	try {
			WmicUtil w = new WmicUtil();
			w.sendCommand("cpu list", false);
			w.finish();
		} catch (Exception x) {
			x.printStackTrace();
		}
    }
    
    /**
     * @return the results (each on its own line)
     */
    private String[] runNonWmicCommands(String[] commands){
        // One output per command in the same order; a failing command yields "" so later indexes
        // stay aligned.
        final String[] rets  = new String[commands.length];
        for (int i=0;i<rets.length;i++){
            try {
                String command     = commands[i];
                // Keeps only element 0 of the returned array, which is the standard output.
                rets[i]     = RunCommandGetOutput.runCommandGetOutput(command)[0];
            }catch(Exception x){
                System.out.println("Failed to run "+commands[i]+": "+x);
                rets[i] = "";
            }
        }
        return rets;
        
    }
    
    /**
     * @return the results (each on its own line)
     */
    private String[] runCommands(String[] commands, int attempts){
        // Each attempt sends every command to a fresh WmicUtil. A null results array counts as a
        // failed attempt, so with 50 attempts the sleeps alone add up to about 10 seconds before
        // null is returned.
        for (int x=0;x<attempts;x++){
            
            final WmicUtil util = new WmicUtil();
            for (int i=0;i<commands.length;i++){
                util.sendCommand(commands[i], false);
            }
            String[] results = util.getResultsArray();
            if (results != null){
                return results;
            }
            try {
                Thread.sleep(200L);
            }catch(Exception e){}
        }
        return null;
    }
    

    /**
     * Refreshes all per-call statistics; it blocks for at least the one second sleep plus the wmic
     * and netsh run times. If rets is null, each block below fails on its own, prints or swallows
     * the error and keeps older values.
     */
    public void update(){
      	//Run this once, it should not change (much)
        if (once_rets == null){
            // Only a non-null result is cached, so a failed batch is retried on the next update.
            once_rets  = runCommands(once_commands, 50);
        }
        // Each wmic answer is a header line followed by the value, so getSecondLine extracts the
        // value.
        if (once_rets != null){
            serialNumber = getSecondLine(once_rets[1]);
            model = getSecondLine(once_rets[4]);
            vendor = getSecondLine(once_rets[3]);
            machinever = getSecondLine(once_rets[2]);
        }

        //most wmic stats
        final String[] rets  = runCommands(std_commands, 10);
        
        //manual stats
        final String[] nonwmicrets  = runNonWmicCommands(nonwmic_commands);

        // Spaces the two raw CPU samples about a second apart; the per-process CPU share is
        // computed from their difference.
        try {
        	Thread.sleep(1000L);
        }catch(Exception x){}
        
        //some stats we want after a delay of 1 sec
        final String[] dels  = runCommands(delayed_commands, 10);
        
        // Runs only while phys_mem is still the -1 sentinel. It is set to 0 first, so a failed
        // parse is not retried on later updates.
        if (phys_mem == -1){
            phys_mem = 0;
            try {
                // Adds up every number found in the total-memory output, which is in kB.
                CharStack cs = new CharStack(once_rets[0]);
                long total  = 0;
                do 
                {
                    cs.popUntilNumber();
                    try {
                        total+=cs.popNumber();
                    }catch(Exception x){}
                }while(!cs.isEmpty());
                                
                // kB to bytes and kB to MB. For example, 8,388,608 kB gives 8,589,934,592 bytes
                // and 8192 MB.
                phys_mem_b    = total*1024D;
                phys_mem  = total/1024D;
                System.out.println("Total memory: "+phys_mem+" MB");
            }catch(Exception x){
            	
            }
        }
        try {
            CharStack cs = new CharStack(rets[0]);
            cs.popUntilNumber();
            // The int cast drops any fraction of the formatted CPU percentage.
            cpu_usage = (int) cs.popNumber();
        }catch(Exception x){
            x.printStackTrace();
        }

        try {
            CharStack cs = new CharStack(rets[1]);
            cs.popUntilNumber();
            double available = cs.popNumber();
            // AvailableBytes is in bytes, so used bytes is total bytes minus available bytes.
            used_mem_b  = (phys_mem_b-available);
            available/=1024D;
            available/=1024D;
            mem_usage = (int) (100D/phys_mem*available);
        }catch(Exception x){
            x.printStackTrace();
        }
        
        try {
            CharStack cs = new CharStack(rets[2]);
            cs.popUntilNumber();
            disk_usage = (int) cs.popNumber();
        }catch(Exception x){
        	x.printStackTrace();
        }
        
        try {
            //parse diskstats
            final ArrayList names  = new ArrayList();
            final ArrayList spaces  = new ArrayList();
            final ArrayList useds  = new ArrayList();
            // Each data row is read as free megabytes, then the instance name, then the percent
            // free. Rows that do not start with a number, such as the header, are skipped.
            final String[] lines = rets[3].split("\n");
            for (int i=0;i<lines.length;i++){
               try {
                    CharStack cs = new CharStack(lines[i]);
                    cs.popWhitespace();
                    if (cs.isNextNumber()){
                        // Megabytes to bytes: 1000 MB becomes 1,048,576,000 bytes.
                        double freeBytes    = cs.popNumber()*1024D*1024D;
                        cs.popWhitespace();
                        String diskName = cs.popText(true);
                        cs.popUntilNumber();
                        if (cs.isNextNumber()){
                            double spacepc = cs.popNumber();
                            // Used bytes are derived from the free bytes and the free percentage.
                            // With 25 percent free, usedpc is 75 and the factor is 3, so 1000 MB
                            // free means 3000 MB used. When the percent free is 0, the division
                            // yields infinity or NaN.
                            double usedpc = 100-spacepc;
                            double usedFactor = usedpc/spacepc;
                            
                            //Filter out _Total, and devices not named like disks
                            if (diskName.toLowerCase().indexOf("_total") == -1
                            	&& diskName.indexOf(':') != -1){
	                            names.add(diskName);
	                            spaces.add(new Double(freeBytes));
	                            useds.add(new Double(freeBytes*usedFactor));
                            }
                        }
                    }
                }catch(Exception x){}
            }
            // Converts the three parallel lists, which share indexes, into DiskSpaceStatistic
            // entries.
            this.diskStats  = new DiskSpaceStatistic[names.size()];
            for (int i=0;i<names.size();i++){
                diskStats[i]    = new DiskSpaceStatistic();
                diskStats[i].name   = (String) names.get(i);
                diskStats[i].free       = ((Double) spaces.get(i)).longValue();
                diskStats[i].used       = ((Double) useds.get(i)).longValue();
            }
        }catch(Exception x){
        	x.printStackTrace();
            diskStats   = new DiskSpaceStatistic[0];
        }
        
        try {
            //get the name and memory usage for each pid
            HashMap procs = new HashMap();
            // Rows are read as process id, name and working set. Only processes that pass the
            // filter below get a Proc, and the later loops update only ids present in procs.
            String[] lines = rets[4].split("\n");
            for (int i=0;i<lines.length;i++){
                try {
                    CharStack cs = new CharStack(lines[i]);
                    cs.popWhitespace();
                    if (cs.isNextNumber()){
                        String ID    = (int) cs.popNumber()+"";
                        cs.popWhitespace();
                        String name = cs.popText(true);
                        
                        //trim away instance name if we have multiple entries for a proc
                        int hash = name.indexOf("#");
                        // Cuts a suffix such as "#1" from the name; the entry stays keyed by its
                        // own pid.
                        if (hash != -1){
                            name = name.substring(0,hash);
                        }
                        
                        cs.popWhitespace();
            
                        double membytes = cs.popNumber();
                        // Working set as a percentage of physical memory. For example, 512 MB on
                        // an 8192 MB machine gives 6.25.
                        double mempc= membytes/(phys_mem*1024D*1024D)*100D;
                        String lcname = name.toLowerCase().trim();
                        // Drops aggregate rows and the idle and system entries, comparing names
                        // case-insensitively.
                        if (lcname.indexOf("_total") == -1
                            && (!lcname.equals("idle"))
                            && (!lcname.equals("system"))
                            ){
                        
                            Proc p  = new Proc();
                            p.name  = name;
                            p.id     = ID;
                            p.mem_usage_pc  = mempc;
                            procs.put(ID,p);
                        }
                        
                    }
                }catch(Exception x){}
            }


            //get the cmdline for each pid
            lines = rets[6].split("\n");
            for (int i=0;i<lines.length;i++){
                try {
                    // The command line can contain spaces and digits, so the row is read from its
                    // end. After marking the start and popping to the end, the direction is
                    // reversed so the trailing process id comes off first.
                    CharStack cs = new CharStack(lines[i]);
                    cs.mark();
                    while (!cs.isEmpty()){
                        cs.pop();
                    }
                    cs.switchDirection();
                    cs.popWhitespace();
                    if (cs.isNextNumber()){
                        cs.popNumber();
                        cs.switchDirection();
                        // With the direction restored, the text since the mark is the command-line
                        // part of the row.
                        String cmdline    = cs.getStringSinceMark();
                        cmdline = cmdline.trim();
                        // Reads the pid used to look up the Proc.
                        String ID = (int) cs.popNumber()+"";
                        Proc p  = (Proc) procs.get(ID);
                        if (p != null){
                            // An empty command line falls back to the process name.
                            if (cmdline.length() > 0){
                                p.cmdline      = cmdline;

                            }else{
                                p.cmdline = p.name;
                            }
                        }
                        
                    }
                }catch(Exception x){}
            }
            
            //get per proc CPU stats
            lines = rets[5].split("\n");
            for (int i=0;i<lines.length;i++){
                try {
                    CharStack cs = new CharStack(lines[i]);
                    cs.popWhitespace();
                    if (cs.isNextNumber()){
                        // First raw sample: cumulative processor time and the system timestamp,
                        // both kept on the Proc until the second sample arrives.
                        String ID = (int) cs.popNumber()+"";
                        cs.popWhitespace();
                        double proctime = cs.popNumber();
                        cs.popWhitespace();
                        double timestamp= cs.popNumber();
                        Proc p  = (Proc) procs.get(ID);
                        if (p != null){
                            p.tmp_proctime  = proctime;
                            p.tmp_timestamp = timestamp;
                        }
                    }
                }catch(Exception x){}
            }
            
            //get per proc CPU stats (2)
            lines = dels[0].split("\n");
            // Second raw sample from the delayed query. Processes without a first sample, or not
            // in procs, are ignored and keep a CPU share of 0.
            for (int i=0;i<lines.length;i++){
                try {
                    CharStack cs = new CharStack(lines[i]);
                    cs.popWhitespace();
                    if (cs.isNextNumber()){
                        String ID = (int) cs.popNumber()+"";
                        
                        cs.popWhitespace();
                        double proctime = cs.popNumber();
                        cs.popWhitespace();
                        double timestamp= cs.popNumber();
                        Proc p  = (Proc) procs.get(ID);
                        if (p != null){
                            proctime-=p.tmp_proctime;
                            timestamp-=p.tmp_timestamp;
                            // The CPU fraction is the processor-time delta divided by the
                            // timestamp delta. A delta of 5,000,000 over 10,000,000 gives 0.5,
                            // which becomes 50 percent.
                            double cpu = proctime/timestamp;
                            cpu*=100;
                            p.cpu_usage_pc    = cpu;
                        }
                    }
                }catch(Exception x){}
            }
             
            
            // The order of the resulting array follows the HashMap key order, not the pid order.
            final Object[] keys = procs.keySet().toArray();
            this.processStatistics = new ProcessStatistic[keys.length];
            for (int i=0;i<keys.length;i++){
                ProcessStatistic ps = new ProcessStatistic();
                ps.id = (String) keys[i];
                Proc proc = (Proc) procs.get(ps.id);
                ps.cmdLine = proc.cmdline;
                ps.name = proc.name;
                // The CPU share is capped at 127 before narrowing to a byte; the memory share is
                // narrowed by a cast alone.
                ps.cpuPercentage = (byte) Math.min(proc.cpu_usage_pc, Byte.MAX_VALUE);
                ps.memPercentage = (byte) proc.mem_usage_pc;
                ps.user = "-";
                this.processStatistics[i] = ps;
            }
            
            //parse exotic stats
            {
                // Takes the text between the second colon before the first '%' and that '%'. Its
                // first number becomes the Mbit rate, and the number after the next colon becomes
                // the signal percent. Any parse failure leaves the previous values.
                String wlan = nonwmicrets[0];
                try {
                	int last = wlan.indexOf('%');
                    int first = wlan.lastIndexOf(':',last);
                    first = wlan.lastIndexOf(':',first-1);
                    wlan = wlan.substring(first+1,last);
                    System.out.println(wlan);
                    CharStack cs = new CharStack(wlan);
                    cs.popWhitespace();
                    this.wifiMbit = cs.popNumber();
                    cs.popUntil(":");
                    cs.pop();
                    cs.popWhitespace();
                    this.wifiPc = cs.popNumber();
                }catch(Exception x){
                
                }
            }
            
            try {
            	// The boot time is the second line of the cached output. SimpleDateFormat.parse
            	// reads only the leading yyyyMMddHHmmss digits and ignores the rest of the value.
            	String uptime = this.once_rets[5];
            	uptime = uptime.trim();
            	uptime = uptime.substring(uptime.indexOf('\n')+1);
            	System.out.println(uptime);
            	// Captured before parsing so getUptimeMs can add the time elapsed since this
            	// point. A failure resets it to -1, which makes getUptimeMs report 0.
            	uptimeMsLocal = System.currentTimeMillis();
            	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            	long restarted = sdf.parse(uptime).getTime();
            	uptimeMs = System.currentTimeMillis()-restarted;
            } catch (Exception x) {
            	x.printStackTrace();
            	uptimeMsLocal = -1;
            }
            
            batteryPercentage = 0;
            try {
            	String result = getSecondLine(rets[7]);
                batteryPercentage = Integer.parseInt(result.trim());
            } catch (Exception x) { }
            
        }catch(Exception x){
        	x.printStackTrace();
            // Reached only for errors outside the per-block catches. Any stats assigned earlier in
            // this block are kept.
            processStatistics   = new ProcessStatistic[0];
        }
    }
    
    
    /**
     * Extends the uptime measured at the last successful update by the wall-clock time since then,
     * so no command needs to run here.
     */
    public long getUptimeMs(){
    	if (uptimeMsLocal == -1){
    		return 0;
    	}else{
    		return uptimeMs+(System.currentTimeMillis()-uptimeMsLocal);
    	}
    }
    
    /**
     * @return the second line of the given output without its padding, or null if there is none
     */
    private String getSecondLine(String string){
        // For example, "Header\nValue\n" returns "Value". Null input or single-line input returns
        // null.
        if (string == null){
            return null;
        }
        final String[] vals = string.split("\n");
        if (vals.length > 1){
            return vals[1].trim();
        }
        return null;
    }


    /**
     * Per-pid working record built during update. tmp_proctime and tmp_timestamp hold the first
     * raw CPU sample until the delayed sample arrives.
     */
    class Proc{
        String name;
        String id;
        String cmdline;
        double mem_usage_pc;
        double cpu_usage_pc;
        double tmp_proctime;
        double tmp_timestamp;
    }
    
    /**
     * -1 marks memory totals that have not been read yet; phys_mem is in MB and phys_mem_b is in
     * bytes.
     */
    double phys_mem=-1; //mb
    double phys_mem_b=-1; //bytes
    double used_mem_b=-1;
    double cpu_usage=0;
    double disk_usage=0;
    double mem_usage=0;
    double wifiPc=0;
    double wifiMbit=0;
    
    DiskSpaceStatistic[] diskStats = new DiskSpaceStatistic[0];
    ProcessStatistic[] processStatistics = new ProcessStatistic[0];
    

	public double getCpuUsagePercent() {
		return cpu_usage;
	}
	
	public double getDiskUsagePercent(){
	    return disk_usage;
	}
    
    /**
     * Starts itself in its constructor and copies the stream to standard error one byte at a time
     * until end of stream. Read errors end the copy silently.
     */
    static class Ignore extends Thread {
        InputStream in;
        public Ignore(InputStream in) {
            this.in = in;
            start();
        }
        public void run() {
            try {
                int n = in.read();
                while (n != -1) {
                    System.err.print((char)n);
                    n= in.read();
                }
            }catch(Exception x){}
        }
        
    }

	public DiskSpaceStatistic[] getDiskSpaceStatistic() {
		return diskStats;
	}

	public double getMemoryFree() {
		// Derived as total bytes minus used bytes, so it is only meaningful after update has read
		// both.
		return phys_mem_b-used_mem_b;
	}

	public double getMemoryUsed() {
		return used_mem_b;
	}

	public ProcessStatistic[] getProcessStatistics() {
		return processStatistics;
	}

	/**
	 * Kills the process with taskkill and also through a wmic terminate call.
	 * Always returns null.
	 */
	public String killProcess(String pid) {
        try {
            //try kill
            try {
                // Forced taskkill comes first; its failure is ignored so the wmic terminate below
                // still runs.
                RunCommandGetOutput.runCommandGetOutput(new String[]{"taskkill.exe","/F","/PID",pid});
            }catch(Throwable tt){}
            
            // Each line written to the child's input is a string of 'y' characters. All three
            // streams are then closed before waiting for the child to exit, and any error is only
            // printed.
            Process p = WmicUtil.launchWmicCommand("/interactive:off process where ProcessId=\""+pid+"\" call terminate");
            OutputStream out = p.getOutputStream();
          
            out.write("yyyyyyyy\r\n".getBytes());
            out.write("yyyyyy\r\n".getBytes());
            out.flush();
            out.close();
            p.getInputStream().close();
            p.getErrorStream().close();
            p.waitFor();
        }catch(Throwable t){
            t.printStackTrace();
        }
        return null;
	}

    /**
     * Only entries whose name has ':' as its second character count. For example, 300 used and 100
     * free gives 75. An entry whose total is zero gives NaN, which never exceeds max, and no
     * entries gives 0.
     */
    public double getMaxDiskUsagePercent() {
        double max  = 0; 
        DiskSpaceStatistic[] ds = getDiskSpaceStatistic();
        for (DiskSpaceStatistic d : ds){
        	if (d.name.length() > 1 && d.name.charAt(1) == ':'){
	            double usedPc = (double) d.used /(d.free+d.used);
	            usedPc*=100;
	            if (usedPc > max){
	                max = usedPc;
	            }
            }
        }
        return max;
    }

    public void killProcessListeningOn(int port, boolean tcp, boolean udp) {
        // Lists every connection with its owning pid and matches each row by protocol and local
        // port.
        String[] output = RunCommandGetOutput.runCommandGetOutput(new String[]{"netstat","-aon"});
        String stdout = output[0];
        String[] lines = stdout.split("\n");
        for (String line : lines){
            // The first chunk is taken as the protocol, the second as the local address and the
            // last as the pid. Header rows and rows with non-numeric ports throw, so they are
            // printed and skipped.
            ArrayList<String> chunks = Chunker.chunk(line, false, true);
            try {
                String protocol = chunks.get(0);
                String local = chunks.get(1);
                String pid = chunks.get(chunks.size()-1);
                System.out.println(line);
                System.out.println(pid+" - ("+protocol+") "+local);
                
                // The port follows the last colon, so addresses with several colons, as in IPv6,
                // still yield the port.
                local = local.substring(local.lastIndexOf(":")+1);
                int lport = Integer.parseInt(local);
                boolean mustKill = false;
                if (tcp && protocol.equalsIgnoreCase("tcp") && lport == port){
                    mustKill = true;
                }
                if (udp && protocol.equalsIgnoreCase("udp") && lport == port){
                    mustKill = true;
                }
                if (mustKill){
                    System.out.println("Killing process "+pid);
                    killProcess(pid);
                }
            }catch(Exception x){
                System.out.println("Ignored: "+line);
            }
        }
    }

    public double getWifiSignalPercent() {
        return this.wifiPc;
    }

    public double getWifiMbitRate() {
        return wifiMbit;
    }

	@Override
	public String getSerialNumber() {
		return this.serialNumber;
	}

	@Override
	public String getMachineModel() {
		return this.model;
	}

	@Override
	public int getBatteryPercent() {
		return this.batteryPercentage;
	}

	@Override
	public String getMachineManufacturer() {
		return vendor;
	}

	@Override
	public String getMachineVersion() {
		return machinever;
	}


	@Override
	public double getMemoryUsedPercent() {
		// Used bytes as a percentage of used plus free, which equals phys_mem_b. For example, 6 GB
		// used of 8 GB gives 75.
		return (100D/(getMemoryUsed()+getMemoryFree()) * getMemoryUsed());
	}


	
}
