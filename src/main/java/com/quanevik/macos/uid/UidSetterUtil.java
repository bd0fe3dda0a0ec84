/*
 * On macOS, copies a bundled helper binary that matches the JVM's architecture into a new temp
 * file, makes it executable with chmod 755 and returns it; on any other OS it returns null.
 */
package com.quanevik.macos.uid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import utils.ostools.OS;
import utils.progtools.ProcessPrinter;
import utils.stream.StreamUtils;

public class UidSetterUtil
{
	private static boolean is64Bit()
	{
		// Any os.arch value containing "64" counts as 64-bit, so "x86_64" or "aarch64" selects the
		// uidsetter64 resource.
		return System.getProperty("os.arch").toLowerCase().indexOf("64")!=-1;
	}
	
	/** Copy the bundled uid setter to a temp file and return it (null when not on macOS).*/
	public static File getUidSetter() throws IOException
	{
		if(OS.isMacOS())
		{
			// The empty suffix gives the file no extension, and nothing here marks it for
			// deletion.
			File file=File.createTempFile("uidsetter","");
			FileOutputStream fout=new FileOutputStream(file);
			try
			{
				InputStream resourceAsStream;
				if(is64Bit())
				{
					resourceAsStream=UidSetterUtil.class.getResourceAsStream("uidsetter64");
				}
				else
				{
					resourceAsStream=UidSetterUtil.class.getResourceAsStream("uidsetter32");
				}
				byte[] bytes=StreamUtils.readAll(resourceAsStream);
				fout.write(bytes);
				fout.flush();
			}
			finally
			{
				// Closing in finally releases the stream even when reading the resource fails;
				// that IOException then reaches the caller.
				fout.close();
			}
			System.out.println("[UidSetter] Size is "+file.length());
	
			// chmod failures are only printed, and the file is returned even if it could not be
			// made executable.
			try
			{
		     	Process p=Runtime.getRuntime().exec(new String[]{"chmod","755",file.getCanonicalFile().getAbsolutePath()});
				new ProcessPrinter(p,System.out,System.err);
				p.waitFor();
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
			return file;
		}
		else
		{
			return null;
		}
	}

}
