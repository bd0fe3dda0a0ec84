/*
 * Builds the text of a launchd property list for one job as an XML string, touching no files or
 * processes. getPList always writes Label, ProgramArguments, OnDemand true, Disabled false,
 * KeepAlive and RunAtLoad true, and adds WorkingDirectory, LimitLoadToSessionType and
 * AbandonProcessGroup only when given. Every string value passes through escape so it can sit
 * inside a string element.
 */
package com.quanevik.macos;

public class PListCreator {
    
    public static String getPList(String uniqueLabel, String programName,
            String[] arguments, boolean keepAlive, String workingDir,
            String[] limitToSessionType, boolean abandonProcessGroup) {
        
        StringBuffer b = new StringBuffer();
        
        b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        b.append("<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\" >\n");
        b.append("<plist version=\"1.0\">\n");
        b.append("<dict>\n");
        b.append("\t<key>Label</key>\n");
        b.append("\t<string>" + escape(uniqueLabel) + "</string>\n");
        b.append("\t<key>ProgramArguments</key>\n");
        b.append("\t<array>\n");
        // When given, programName goes before the arguments and so becomes the first entry; with
        // both null the array element is written empty.
        if(programName != null) {
            b.append("\t\t<string>" + escape(programName) + "</string>\n");
        }
        if(arguments != null) {
            for(int i = 0;i < arguments.length;i++) {
                b.append("\t\t<string>" + escape(arguments[i]) + "</string>\n");
            }
        }
        b.append("\t</array>\n");
        b.append("\t<key>OnDemand</key>\n");
        b.append("\t<true/>\n");
        b.append("\t<key>Disabled</key>\n");
        b.append("\t<false/>\n");
        b.append("\t<key>KeepAlive</key>\n");
        if(keepAlive) {
            b.append("\t<true/>\n");
        }
        else {
            b.append("\t<false/>\n");
        }
        if(workingDir != null) {
            b.append("\t<key>WorkingDirectory</key>\n");
            b.append("\t<string>" + escape(workingDir) + "</string>\n");
        }
        if(limitToSessionType != null) {
            b.append("\t<key>LimitLoadToSessionType</key>\n");
            b.append("\t<array>\n");
            // Each session type becomes its own string entry, so {"Aqua"} gives a single Aqua
            // entry.
            for(int i = 0;i < limitToSessionType.length;i++) {
                b.append("\t\t<string>" + escape(limitToSessionType[i]) + "</string>\n");
            }
            b.append("\t</array>\n");
        }
        b.append("\t<key>RunAtLoad</key>\n");
        b.append("\t<true/>\n");
        if(abandonProcessGroup) {
        	b.append("\t<key>AbandonProcessGroup</key>\n");
        	b.append("\t<true/>\n");
        }
        b.append("</dict>\n");
        b.append("</plist>\n");
        
        return b.toString();
        
    }

    private static String escape(String s) {
        // The ampersand is replaced first so the ampersands added by the later replacements are
        // not escaped again: "a<b&c" becomes "a&lt;b&amp;c".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
