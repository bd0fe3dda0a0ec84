/*
 * Collects Linux system statistics by running command-line tools and parsing their text output
 * into fields that the Stats getters return as they are. update() refreshes the values in a fixed
 * sequence: DMI data, battery, CPU (iostat first, vmstat as fallback), df, ps, /proc/meminfo,
 * iwconfig and uptime. Each step has its own try block, so one failing tool does not stop the
 * later ones. Until update() has run, the getters return the initial empty or zero values, and the
 * DMI getters depend on the map that update() creates. killProcess and killProcessListeningOn run
 * kill and netstat directly, and updateFake fills the fields with synthetic values without running
 * any command.
 */
package utils.osstats;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import utils.ostools.RunCommandGetOutput;
import utils.string.CharStack;
import utils.string.Chunker;

public class LinuxStats implements Stats {
        
    /**
     * Global switch for the diagnostic println calls in the CPU parsers and update(); it is shared
     * by all instances.
     */
    public static boolean DEBUG = false;
    
    /**
     * Start as empty arrays rather than null, so getDiskSpaceStatistic, getProcessStatistics and
     * getMaxDiskUsagePercent work before the first update().
     */
    DiskSpaceStatistic[] ds = new DiskSpaceStatistic[0];
    ProcessStatistic[] ps = new ProcessStatistic[0];
    double mem_free=0, mem_used=0,cpuPerc=0, wifiPc = 0, wifiMbit = 0;
    private int batteryPercentage;
    private long uptimeMs;
    /**
     * Wall-clock time at which the uptime sample was taken; -1 marks that no uptime value is
     * usable, and getUptimeMs then returns 0.
     */
    private long uptimeMsLocal = -1;
    
    /**
     * Fills the fields with synthetic values instead of running commands; uptime and DMI fields
     * are left untouched.
     */
    public void updateFake() {    
        mem_used = 10000000000000L;
        mem_free = 2000000000000L;
        
        // CPU ramps from 0 to 100 over each two-minute cycle: at 60000 ms into the cycle, 60000 *
        // (100/120000) gives 50%.
        double cpu = System.currentTimeMillis() % 120000;
        cpu = cpu * (100.0/120000.0);
        cpuPerc = cpu;
        ds = new DiskSpaceStatistic[0];
        ps = new ProcessStatistic[0];
        
        wifiPc = Math.random() * 75.0;
        wifiMbit = 9.0 + (Math.random() * 50.0);
        batteryPercentage = 75;
    }
    
    private long getPageSize() {
        return 4096;//TODO do we care? we can query it at runtime with the 'getconf PAGE_SIZE' command.
    }

    @Override
    public double getCpuUsagePercent() {
        return cpuPerc;
    }

    @Override
    public double getDiskUsagePercent() {
        return 0;
    }
    
    /**
     * Runs the vmstat parsing of getCPUPercViaVMStat on a fixed sample; it prints 41 (100 minus
     * the id value 59 in the second sample row) and then 100 from the second-to-last-field
     * fallback, where that field is 0.
     */
    public static void main(String[] args) throws FileNotFoundException, IOException {
        String response = "procs -----------memory---------- ---swap-- -----io---- -system-- ----cpu----\n"+
        "r\tb\tswpd\tfree\tbuff\tcache\tsi\tso\tbi\tbo\tin\tcs\tus\tsy\tid\twa\tst\n"+
        "72\t0\t0\t424328640\t263880\t1138300\t0\t0\t0\t63\t8\t4\t7\t7\t86\t0\t0\n"+
        "31\t0\t0\t424341952\t263880\t1138300\t0\t0\t0\t1888\t292843\t804364\t19\t22\t59\t0\t0\n";
        
        System.out.println(response);
        
        String[] lines = response.split("\\n");
        String[] headers = (lines[1].split("\\s+"));
        // lines[3] is the second sample row; as with vmstat, the first sample row holds averages
        // since boot.
        String[] values = (lines[3].split("\\s+"));
        for(int i=0;i<values.length;i++) {
            if(headers[i].equals("id")) {
                System.out.println(100-Integer.parseInt(values[i]));
            }
        }
        System.out.println(100-Integer.parseInt(values[values.length-2]));
    }
    
    /**
     * Reads in 64 KiB chunks until read() returns -1, so for a process stream it returns only once
     * the process has closed its output.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();    
        int n = 0;
        byte[] buf = new byte[1024*64];
        while(n != -1) {
            n = in.read(buf, 0, buf.length);
            // read() may return 0, so only positive counts are written.
            if(n>0) bout.write(buf, 0, n);
        }
        return bout.toByteArray();
    }
    
    private String runCommand(String command) throws IOException {
        Process proc = Runtime.getRuntime().exec(command);
        // The error stream goes to WindowsStats.Ignore, while this thread reads stdout to the end.
        new WindowsStats.Ignore(proc.getErrorStream());
        return new String(readAll(proc.getInputStream()));
    }
    
    /**
     * The array form passes each argument separately with no shell splitting, unlike the
     * single-string overload above.
     */
    private String runCommand(String[] command) throws IOException {
        Process proc = Runtime.getRuntime().exec(command);
        new WindowsStats.Ignore(proc.getErrorStream());
        return new String(readAll(proc.getInputStream()));
    }
    
    @Override
    public void update() {
        
        //these values dont change anyway (hopefully)
        loadDMIDecodeValues();
        loadBatteryValues();
        
        try {
            // "iostat -c 1 2"
            cpuPerc = getCPUPercViaIOStat();
        }catch(Exception ex) {
            if(DEBUG) System.out.println("[LinuxStats] iostat cpu not available, will use vmstat");
            try {
                cpuPerc = getCPUPercViaVMStat();
            }catch(Exception xx) {
                xx.printStackTrace();
            }
        }
                
        try {
            String response = runCommand("df -k");

            CharStack charStack = new CharStack(response);
            
            // Drops the df header row before the loop reads one filesystem per line.
            charStack.popUntil('\n', false);
            charStack.popWhitespace();
            
            ArrayList<DiskSpaceStatistic> disks = new ArrayList<DiskSpaceStatistic>();
            while(!charStack.isEmpty()) {
                String diskName = charStack.popText(true);
                charStack.popWhitespace();
                // Joins filesystem-name tokens without spaces until the next token is numeric, so
                // a name containing spaces still lines up with the 1K-blocks column.
                while(!charStack.isNextNumber()) {
                    diskName += charStack.popText(true);
                    charStack.popWhitespace();
                }
                
                charStack.popInteger(); //blocks
                charStack.popWhitespace();
                long used = charStack.popInteger();
                charStack.popWhitespace();
                long free = charStack.popInteger();
                charStack.popWhitespace();
                charStack.popNumber(); //use percentage
                charStack.pop(); //%
                
                charStack.popWhitespace();
                
                String mount = charStack.popText(true); 
                charStack.popUntil('\n', false);
                
                charStack.popWhitespace();
                //bug: if 6th column had a space like NTFS drives then your screwed ;)
                DiskSpaceStatistic ds = new DiskSpaceStatistic();
                ds.name = diskName + " ("+mount+")";
                
                // df -k reports 1024-byte blocks, so for example a used value of 2048 becomes
                // 2,097,152 bytes.
                ds.free = free*1024;
                ds.used = used*1024;
                
                disks.add(ds);
            }
            // The field is replaced only after the whole output has parsed; an exception earlier
            // leaves the previous array in place.
            ds = new DiskSpaceStatistic[disks.size()];
            disks.toArray(ds);
            
            
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        
        
        try {
            String response = runCommand(new String[]{"ps", "axo", "pcpu,pmem,pid,user,rss,command"});
            CharStack charStack = new CharStack(response);
            
            charStack.popUntil('\n', false);
            charStack.popWhitespace();
            
            ArrayList<ProcessStatistic> processes = new ArrayList<ProcessStatistic>();
            while(!charStack.isEmpty()) {
                double pcpu = charStack.popNumber();
                charStack.popWhitespace();
                
                double pmem = charStack.popNumber();
                charStack.popWhitespace();
                
                int pid = (int)charStack.popInteger();
                charStack.popWhitespace();
                
                String username = charStack.popText(true); 
                charStack.popWhitespace();
                
                charStack.popInteger(); //rss, not used
                charStack.popWhitespace();
                
                String command = charStack.popText(true);
                charStack.popUntil('\n', false);
                charStack.popWhitespace();
                
                ProcessStatistic ps = new ProcessStatistic();
                ps.cmdLine = command;
                
                // ps reports percent of one core, so multi-core values can pass 100; they are
                // capped at 127 to fit the byte (250.0 becomes 127), and memory is truncated by
                // the cast (3.7 becomes 3).
                ps.cpuPercentage = (byte) Math.min((int) pcpu, Byte.MAX_VALUE);
                ps.memPercentage = (byte) pmem;
                
                ps.id = Integer.toString(pid);
                
                ps.user = username;
                
                // The short name is the text after the last slash in the popped command, so
                // "/usr/bin/java" becomes "java".
                if (command.indexOf('/') == -1) {
                    ps.name = command;
                }
                else {
                    ps.name = command.substring(command.lastIndexOf("/")+1);
                }
                processes.add(ps);
            }
            ps = new ProcessStatistic[processes.size()];
            processes.toArray(ps);
                        
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        
        try {
            // Reads the first two /proc/meminfo entries in order: MemTotal, then its unit, the
            // MemFree label and MemFree; the kB values are scaled by 1024.
            String response = runCommand("cat /proc/meminfo");            
            CharStack stack = new CharStack(response);
            stack.popText(false);
            stack.popWhitespace();
            mem_used = stack.popNumber() * 1024;
            
            stack.popWhitespace();
            stack.popText(false);
            stack.popWhitespace();
            stack.popText(false);
            
            stack.popWhitespace();
            mem_free = stack.popNumber() * 1024;
            // With MemTotal 16,000,000 kB and MemFree 4,000,000 kB, mem_used ends as 12,000,000 *
            // 1024 bytes.
            mem_used -= mem_free; // MemTotal less MemFree
            
            

        }catch(Exception ex) {
            ex.printStackTrace();
        }
        
        try {
            String output = runCommand(new String[]{"iwconfig"});
            CharStack cs = new CharStack(output);
            //Bit Rate=72.2 Mb/s   Tx-Power=15 dBm
            //Link Quality=100/100  Signal level=-16 dBm
            
            cs.popUntil("Bit Rate=", false);
            // An empty stack after the search means no "Bit Rate=" text was found, for example
            // when no wireless interface exists; the wifi fields then keep their previous values.
            if (!cs.isEmpty()) {
                wifiMbit = cs.popNumber();
                cs.popUntil("Signal level=", false);
                double dbm = cs.popNumber();
                //-100 -> 0
                //-50 -> 100
                dbm += 100;
                // Maps dBm linearly so that -100 gives 0 and -50 gives 100; -70 gives 60, and -16
                // gives 168, which is clamped to 100.
                dbm *= 2;
                wifiPc = Math.max(0, Math.min(100, dbm));
                
            }
        }catch(Exception x) {
            x.printStackTrace();
        }
        
        try {
            //TODO refactor all 'runcommand'
            uptimeMsLocal = System.currentTimeMillis();
            String output = runCommand(new String[] {"uptime"});

            CharStack cs = new CharStack(output);
            //##########################################################################
            //  32:57:22 up  1:16,  0 users,  load average: 3.30, 2.86, 2.19

            //###########################################################################
            // 18:11:06 up 5 days,  6:31,  0 users,  load average: 2.03, 2.09, 2.00
            //#########################################################################

            //###########################################################################
            // 18:17:07 up 50 min,  0 users,  load average: 2.02, 2.06, 1.98
            //
            cs.popUntil("up");
            // The two comma-separated fields after "up" are summed. "5 days" and "6:31" give
            // 432,000,000 + 23,460,000 = 455,460,000 ms. "50 min" and "0 users" give 3,000,000 +
            // 0, because the second field matches no unit.
            String timeup1 = cs.popUntil(",", true).trim();
            long tmp = getAdditiveTime(timeup1);
            String timeup2 = cs.popUntil(",", true).trim();
            tmp += getAdditiveTime(timeup2);
            uptimeMs = tmp;
        }catch(Exception x) {
            uptimeMsLocal = -1;//will make getUptime return 0
        }
    }
    /**
     * Converts one uptime field to milliseconds. A colon marks h:mm, then "day" and "min" are
     * checked in that order, and anything else yields 0. For example, "1:16" gives 1 hour plus 16
     * minutes, which is 4,560,000 ms.
     */
    public long getAdditiveTime(String uptime) {
        System.out.println("Time up: "+uptime);
        long ret = 0;

        long MINS = 1000*60;
        long HOURS = MINS * 60;
        long DAYS = HOURS * 24;

        CharStack cs = new CharStack(uptime);
        if (uptime.indexOf(":") != -1) {
            //has colon for hours
            cs.popWhitespace();
            ret = (long)(cs.popNumber() * HOURS);

            // Drops the colon between the hour and minute numbers.
            cs.pop();
            ret += (long)(cs.popNumber() * MINS);
        }
        else if (uptime.indexOf("day") != -1) {
            cs.popWhitespace();
            ret = (long)(cs.popNumber() * DAYS);
        }
        else if (uptime.indexOf("min") != -1) {
            cs.popWhitespace();
            ret = (long)(cs.popNumber() * MINS);
        }
        return ret;
    }

    private void loadBatteryValues() {
        try {
            //TODO very hacky, should work OOTB but yuck
            String response = runCommand(new String[] {"upower", "-i", "/org/freedesktop/UPower/devices/battery_BAT0"});
     
            HashMap<String, String> keyValueMap = StatsUtil.parseIntoKeyValueMap(response, ":");
            
            String percentage = keyValueMap.get("percentage");
            // "75%" becomes 75, and "87.5%" is truncated to 87; a missing key gives null and
            // throws, which the Throwable handler turns into 0.
            batteryPercentage = (int) Double.parseDouble(percentage.replace("%", ""));
            
            
        }catch(Throwable t) {
            batteryPercentage = 0;
        }
    }
    
    @Override
    public double getWifiSignalPercent() {
        return wifiPc;
    }
        
    @Override
    public double getWifiMbitRate() {
        return wifiMbit;
    }
    
    /**
     * Reads the CPU usage from the second vmstat sample as 100 minus the idle column.
     *
     * @return the CPU usage in percent
     * @throws java.io.IOException 
     */
    private double getCPUPercViaVMStat() throws IOException {
        // vmstat's first data row is the average since boot, so the second sample (lines[3]) gives
        // the current one-second load.
        String response = runCommand(new String[] {"vmstat",  "-n",  "1",  "2"});
        if(DEBUG) System.out.println("[LinuxStats] vmstat response: "+response);
        String[] lines = response.split("\\n");
        // Trimming matters because split on leading whitespace would produce an empty first
        // element and shift every header against its value.
        String[] headers = (lines[1].trim().split("\\s+"));
        String[] values = (lines[3].trim().split("\\s+"));
        for(int i=0;i<values.length;i++) {
            if(DEBUG) System.out.println("[LinuxStats] header / value = "+headers[i]+"/"+values[i]);
            if(headers[i].equals("id")) {
                return 100-Integer.parseInt(values[i]);
            }
        }
        if(DEBUG) System.out.println("[LinuxStats] could not find header called 'id', instead will guess at index-2");
        
        // Fallback when no "id" header is present: the second-to-last field is used as the idle
        // value.
        return 100-Integer.parseInt(values[values.length-2]);
    }
    private double getCPUPercViaIOStat() throws IOException {
        String response = runCommand(new String[] {"iostat", "-c",  "1",  "2"});  
        if(DEBUG) System.out.println("[LinuxStats] iostat response: "+response);
        


        CharStack charStack = new CharStack(response);
        // Four lines are skipped (the system banner, the first avg-cpu header, the first report's
        // value row and the second header), so the reads below land on the second report's values.
        // Blank lines are left to popWhitespace.
        charStack.popUntil('\n', false);
        charStack.popWhitespace();
        charStack.popUntil('\n', false);
        charStack.popWhitespace();
        charStack.popUntil('\n', false);
        charStack.popWhitespace();
        charStack.popUntil('\n', false);
        charStack.popWhitespace();

        // /io state:
        /*
        avg-cpu:  %user   %nice %system %iowait  %steal   %idle
            6.50    0.02    1.07    0.08    0.00   92.33

        Device:            tps   Blk_read/s   Blk_wrtn/s   Blk_read   Blk_wrtn
        sda               2.79         6.73        21.09  241707197  757222520

        avg-cpu:  %user   %nice %system %iowait  %steal   %idle
            6.50    0.02    1.07    0.08    0.00   92.33

        Device:            tps   Blk_read/s   Blk_wrtn/s   Blk_read   Blk_wrtn
        sda               2.50         0.00        17.50          0        175
         */
        charStack.popNumber(); //user
        charStack.popWhitespace();

        charStack.popNumber(); //nice
        charStack.popWhitespace();

        charStack.popNumber(); //system
        charStack.popWhitespace();

        charStack.popNumber(); //iowait
        charStack.popWhitespace();

        charStack.popNumber(); //steal
        charStack.popWhitespace();

        // Idle is the sixth value of the avg-cpu row, so the reads above must stay in column
        // order; an idle of 92.33 gives 7.67%.
        double idle = charStack.popNumber();
        
        if(DEBUG) System.out.println("[LinuxStats] iostat cpu: "+(100.0-idle));
        return (100.0 - idle);
    }

    @Override
    public DiskSpaceStatistic[] getDiskSpaceStatistic() {
        return ds;
    }

    @Override
    public double getMemoryFree() {
        return mem_free;
    }

    @Override
    public double getMemoryUsed() {
        return mem_used;
    }

    @Override
    public ProcessStatistic[] getProcessStatistics() {
        return ps;
    }
        
    @Override
    public String killProcess(String pid) {
        String command = "kill -9 " + pid;
        try {
            // kill -9 sends SIGKILL, which the target process cannot catch.
            Process proc = Runtime.getRuntime().exec(command);
            new WindowsStats.Ignore(proc.getInputStream());
            // stderr is read fully before waitFor, and this text is what gets returned when kill
            // exits non-zero, for example when no such process exists.
            String error = new String(readAll(proc.getErrorStream()));
            int code = 0;
            try {
                // If interrupted, code stays 0 and the method reports success by returning null.
                code = proc.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();        
            }
            if (code != 0) {
                return error;
            } else {
                return null;
            }
        } catch(Exception ex) {
            ex.printStackTrace();    
        }
        return null;
    }

    @Override
    public double getMaxDiskUsagePercent() {
        double max = 0;
        DiskSpaceStatistic[] ds = getDiskSpaceStatistic();
        for (DiskSpaceStatistic d : ds) {
            // Only names beginning with '/' count, so "/dev/sda1 (/)" is included and "tmpfs
            // (/run)" is not. With used 30 and free 70, the result is 30%. A zero total gives NaN,
            // which never beats max.
            if (d.name.charAt(0) == '/') { //only count linux mount points...
                double tmp = (double)d.used / (double)(d.free + d.used);
                tmp *= 100.0;

                if (tmp > max) {
                    max = tmp;
                }
            }
        }
        return max;
    }
        
    @Override
    public void killProcessListeningOn(int port, boolean tcp, boolean udp) {
        // -antup lists all TCP and UDP sockets numerically together with their owning PID/program.
        String[] output = RunCommandGetOutput.runCommandGetOutput(new String[]{"netstat", "-antup"});
        String stdout = output[0];
        //header lines fail to parse and are skipped below
        String[] lines = stdout.split("\n");                
        
        for(String line : lines) {
            ArrayList<String> chunks = Chunker.chunk(line, false, true);
            try {
                // tcp        0      0 127.0.0.1:9295          0.0.0.0:*               LISTEN      3455/dhclient
                // tcp        0      0 127.0.0.1:10994          0.0.0.0:0               CONN        3454/exe_bin.x64 
                // tcp6       0      0 :::1526                 :::*                    LISTEN      3116/omniNames   
                
                //34 - (tcp) 127.0.0.1:36998
                //a udp line may leave the State column blank, and then the PID column comes one earlier
                String pid = chunks.get(Character.isLetter(chunks.get(5).charAt(0)) ? 6 : 5);
                String protocol = chunks.get(0);
                String local = chunks.get(3);
                
                System.out.println(line);
                System.out.println(pid + " - ("+protocol+") " + local);
                
                // Strips the program name from "3455/dhclient", leaving "3455".
                int slice = pid.indexOf("/");
                if(slice != -1) {
                    pid = pid.substring(0, slice);
                }
                
                
                local = local.substring(local.lastIndexOf(":")+1);
                int lport = Integer.parseInt(local);
                
                boolean mustKill = false;
                if(tcp) {
                    if(protocol.equalsIgnoreCase("tcp") || protocol.equalsIgnoreCase("tcp6")) {
                        if(lport == port) {
                            mustKill = true;
                        }
                    }
                }
                if(udp) {
                    if(protocol.equalsIgnoreCase("udp") || protocol.equalsIgnoreCase("udp6")) {
                        if(lport == port) {
                            mustKill = true;
                        }
                    }
                }
                
                if(mustKill) {
                    System.out.println("Killing process "+pid);
                    // Every matching line triggers a kill, so a process listed on both tcp and
                    // tcp6 is killed twice; killProcess's error text is discarded here.
                    killProcess(pid);
                }
            }catch(Exception x) {
                // Header lines and any line that fails to parse end up here and are only printed.
                System.out.println("Ignored: "+line);
            }
        }        
    }
    
    /**
     * Filled once on the first update() and never refreshed; it stays null before then, so the DMI
     * getters below need update() to have run.
     */
    private HashMap<String, String> dmiDecodeValues = null;
    private void loadDMIDecodeValues() {
        if(dmiDecodeValues == null) {
            dmiDecodeValues = new HashMap<String, String>();

            String[] results = RunCommandGetOutput.runCommandGetOutput(new String[] {
                    "dmidecode", "-t", "system"
            });

            String output = results[0];
            String[] lines = output.split("\n");

            for(String s : lines) {
                s = s.trim();
                int index = s.indexOf(':');
                if(index != -1) {
                    // Lines ending in a colon are section headers with no value, so they are
                    // skipped. "Serial Number: X1" stores key "Serial Number" with value "X1", and
                    // a repeated key keeps the last value seen.
                    if(!s.endsWith(":")) {
                        String key = s.substring(0, index).trim();
                        String value = s.substring(index + 1).trim();
                        dmiDecodeValues.put(key, value);
                    }
                }
            }
        }
    }

    @Override
    public long getUptimeMs() {
        if (uptimeMsLocal == -1) {
            return 0;
        }

        // Adds the time elapsed since the sample, so the value keeps growing between update()
        // calls.
        return uptimeMs + (System.currentTimeMillis() - uptimeMsLocal); 
    }
    
    @Override
    public String getSerialNumber() {
        return dmiDecodeValues.get("Serial Number");
    }

    @Override
    public String getMachineModel() {
        return dmiDecodeValues.get("Product Name");
    }

    @Override
    public String getMachineManufacturer() {
        return dmiDecodeValues.get("Manufacturer");
    }

    @Override
    public String getMachineVersion() {
        return dmiDecodeValues.get("Version");
    }
    @Override
    public int getBatteryPercent() {
        return batteryPercentage;
    }
    
    @Override
    public double getMemoryUsedPercent() {
        // Used memory as a share of used plus free: with 12 used and 4 free, 100/16 * 12 gives 75.
        return (100.0/ (getMemoryUsed() + getMemoryFree())) * getMemoryUsed();
    }

}
