/*
 * Reads the descriptions of one or more benchmark systems from a Configuration and renders each
 * one as an HTML table. readConfig counts the systems by probing indexed keys, then builds one
 * SystemDesc per index from keys suffixed "[index]". toHTML joins the tables of all systems, and
 * getJumpRefs returns links to their anchors in the same order. The two availability getters
 * report the latest date among all systems. desc stays null until readConfig runs, so after the
 * no-argument constructor, readConfig must be called before any other method.
 */
package org.dordetix.specmail;

import java.util.Calendar;

public class SetupDesc
{
	/**
	 * One entry per system index, in index order; the whole array is replaced each time readConfig
	 * runs.
	 */
	private SystemDesc[] desc;
	
	/**
	 * The field initializers are placeholders that appear in the HTML whenever the configuration
	 * leaves a key unset.
	 */
	private class SystemDesc
	{
		public String jumpTag = "Unspecified";
		public String functionName = "Unspecified Function";
		public int numSystems = 1;
		public String OS = "Unspecified OS";
		public String FileSystem = "Unspecified File System";
		public String swLabel = "Unspecified swlabel";
		public String swName = "Unspecified Software Name";
		public Calendar swAvail;
		public String hwVendor = "Unspecified Hardware Vendor";
		public String hwModel = "Unspecified Hardware Model";
		public String CPU = "Unspecified CPU";
		public String CPUMHz = "Unspecified MHz";
		public int CPUsEnabled;
		public Calendar hwAvail;
		public String L1cache = "Unspecified L1";
		public String L2cache = "Unspecified L2";
		public String L3cache = "Unspecified L3";
		public String MemorySize = "Unspecified Memory Size";
		public String DiskDesc = "Unspecified disk configuration";
		public String NetworkDesc = "Unspecified network hardware";
		public String OtherHw = "Unspecified other hardware";
		public String JavaVersion = "Automagically filled in";
		public String JITVersion = "";
		public String Notes = "";
		
		/**
		 * Returns the configured value, or orig when the key is missing or empty, so an empty
		 * value can never clear a default.
		 */
		private String getConfigString(String orig, String key, Configuration config)
		{
			String tmp = config.getValue(key);
			
			if ((tmp == null) || (tmp.compareTo("") == 0))
				return orig;
			else
				return tmp;
		}
		
		/**
		 * Parses the value as a decimal int, so "4" gives 4; a non-numeric value throws
		 * NumberFormatException instead of falling back to orig.
		 */
		private int getConfigInt(int orig, String key, Configuration config)
		{
			String tmp = config.getValue(key);
			
			if ((tmp == null) || (tmp.compareTo("") == 0))
				return orig;
			else
				return (new Integer(tmp)).intValue();
		}
		
		/**
		 * The parsing of the date text is left entirely to Configuration.ParseDate.
		 */
		private Calendar getConfigDate(Calendar orig, String key, Configuration config)
		{
			String tmp = config.getValue(key);
			
			if ((tmp == null) || (tmp.compareTo("") == 0))
				return orig;
			else
				return Configuration.ParseDate(tmp);
		}
		
		/**
		 * Leaves every placeholder in place; swAvail and hwAvail stay null here.
		 */
		public SystemDesc()
		{
		}
		
		/**
		 * Each field comes from its key with the index appended; for example, index 2 reads
		 * SYSTEM.OS[2] and SYSTEM.CPU[2].
		 */
		public SystemDesc(Configuration config, int index)
		{
			String tmp;
			
			functionName = getConfigString(this.functionName, "SYSTEM.FUNCTION[" + index + "]", config);
			// The tag is trimmed first so that edge whitespace does not turn into underscores; for
			// example, " App Server" becomes "App_Server".
			this.jumpTag = this.functionName.trim().replace(' ', '_').replace('\t', '_');
			numSystems = getConfigInt(this.numSystems, "SYSTEM.NUM_SYSTEMS[" + index + "]", config);
			OS = getConfigString(this.OS, "SYSTEM.OS[" + index + "]", config);
			FileSystem = getConfigString(this.FileSystem, "SYSTEM.FILESYSTEM[" + index + "]", config);
			swLabel = getConfigString(this.swLabel, "SYSTEM.SW_LABEL[" + index + "]", config);
			// The fallback joins the master JVM vendor and version with a space, and it is used
			// only when SYSTEM.JVM[index] is empty or absent.
			JavaVersion = getConfigString(config.getValue("MASTER.JVM.VENDOR") + " " + config.getValue("MASTER.JVM.VERSION"), "SYSTEM.JVM[" + index + "]", config);
			JITVersion = getConfigString(config.getValue("MASTER.JVM.JIT"), "SYSTEM.JIT[" + index + "]", config);
			swName = getConfigString(this.swName, "SYSTEM.SW_NAME[" + index + "]", config);
			// When no date is configured, both availability dates default to the moment of
			// construction.
			swAvail = getConfigDate(Calendar.getInstance(), "SYSTEM.SW_AVAIL[" + index + "]", config);
			hwAvail = getConfigDate(Calendar.getInstance(), "SYSTEM.HW_AVAIL[" + index + "]", config);
			hwVendor = getConfigString(this.hwVendor, "SYSTEM.HW_VENDOR[" + index + "]", config);
			hwModel = getConfigString(this.hwModel, "SYSTEM.HW_MODEL[" + index + "]", config);
			CPU = getConfigString(this.CPU, "SYSTEM.CPU[" + index + "]", config);
			CPUMHz = getConfigString(this.CPUMHz, "SYSTEM.CPUMHZ[" + index + "]", config);
			// With no key set, this stays 0, because the field has no initializer.
			CPUsEnabled = getConfigInt(this.CPUsEnabled, "SYSTEM.CPU_ENABLED[" + index + "]", config);
			L1cache = getConfigString(this.L1cache, "SYSTEM.L1CACHE[" + index + "]", config);
			L2cache = getConfigString(this.L2cache, "SYSTEM.L2CACHE[" + index + "]", config);
			L3cache = getConfigString(this.L3cache, "SYSTEM.L3CACHE[" + index + "]", config);
			MemorySize = getConfigString(this.MemorySize, "SYSTEM.MEMORY[" + index + "]", config);
			DiskDesc = getConfigString(this.DiskDesc, "SYSTEM.DISK[" + index + "]", config);
			NetworkDesc = getConfigString(this.NetworkDesc, "SYSTEM.NETWORK[" + index + "]", config);
			OtherHw = getConfigString(this.OtherHw, "SYSTEM.HW_OTHER[" + index + "]", config);
			// Note lines use a second index that starts at 0; for example, if [0] and [1] are set
			// and [2] is missing, Notes holds two newline-terminated lines.
			tmp = getConfigString("", "SYSTEM.NOTES[" + index + "][0]", config);
			// Collect note lines until the first empty or missing entry
			for (int i = 1; tmp.compareTo("") != 0; i++)
			{
				Notes += tmp + "\n";
				tmp = getConfigString("", "SYSTEM.NOTES[" + index + "][" + i + "]", config);
			}
		}
		
		/**
		 * The link targets the NAME anchor that toHTML writes for the same jumpTag.
		 */
		public String getJumpRef()
		{
			return "<A HREF=\"#" + jumpTag + "\">" + functionName + "</A>";
		}
		
		public String getJumpTag()
		{
			return jumpTag;
		}
		
		/**
		 * Builds one outer table with three rows: software, hardware and tuning notes, with field
		 * values inserted as they are.
		 */
		public String toHTML()
		{
			String retval;
			
			retval = "<!-- HW/SW description for the " + functionName + " -->\n";
			retval += "<A NAME=\"" + jumpTag + "\">\n";
			retval += "<TABLE BORDER=2 CELLSPACING=0 WIDTH=\"100%\">\n";
			retval += " <TR>\n";
			// Only counts above 1 get the plural form: 1 gives "(1 system)" and 3 gives "(3
			// systems)".
			retval += "  <TH>" + functionName + " (" + numSystems + " system" + (numSystems > 1 ? "s)" : ")") + "</TH>\n";
			retval += " </TR>\n";
			retval += " <TR>\n";
			retval += "  <TD><TABLE BORDER=0 CELLSPACING=0 WIDTH=\"100%\">\n";
			retval += "   <TR><TH COLSPAN=4>Software</TH></TR>\n";
			retval += "   <TR ALIGN=\"LEFT\" VALIGN=\"TOP\">\n";
			// The check ignores case, so any label starting with "jvm" shows the JVM and JIT text
			// in place of swName.
			if (swLabel.toUpperCase().startsWith("JVM"))
			{
				retval += "    <TH>JVM:</TH>\n";
				retval += "    <TD WIDTH=\"30%\">" + JavaVersion + " (";
				// An empty JIT string and "N/A" both render as "no JIT".
				if ((JITVersion.compareTo("") == 0) || (JITVersion.compareTo("N/A") == 0))
					retval += "no JIT)";
				else
					retval += JITVersion + " JIT)";
				retval += "</TD>\n";
			}
			else
			{
				retval += "    <TH>" + swLabel + ":</TH>\n";
				retval += "    <TD WIDTH=\"30%\">" + swName + "</TD>\n";
			}
			retval += "    <TH>Operating System:</TH>\n";
			retval += "    <TD WIDTH=\"30%\">" + OS + "</TD>\n";
			retval += "   </TR>\n";
			retval += "   <TR ALIGN=\"LEFT\" VALIGN=\"TOP\">\n";
			retval += "    <TH>Availability:</TH>\n";
			// The date's text format comes from Configuration.SPECFormatDate, the same formatter
			// the summary getters use.
			retval += "    <TD WIDTH=\"30%\">" + Configuration.SPECFormatDate(swAvail) + "</TD>\n";
			retval += "    <TH>File System:</TH>\n";
			retval += "    <TD WIDTH=\"30%\">" + FileSystem + "</TD>\n";
			retval += "   </TR>\n";
			retval += "  </TABLE></TD>\n";
			retval += " </TR>\n";
			retval += " <TR>\n";
			retval += "  <TD><TABLE BORDER=0 CELLSPACING=0 WIDTH=\"100%\">\n";
			retval += "   <TR><TH COLSPAN=4>Hardware</TH></TR>\n";
			retval += "   <TR ALIGN=\"LEFT\" VALIGN=\"TOP\">\n";
			retval += "    <TH>Vendor:</TH>\n";
			retval += "    <TD WIDTH=\"30%\">" + hwVendor + "</TD>\n";
			retval += "    <TH>CPU:</TH>\n";
			retval += "    <TD WIDTH=\"30%\">" + CPU + "</TD>\n";
			retval += "   </TR>\n";
			retval += "   <TR ALIGN=\"LEFT\" VALIGN=\"TOP\">\n";
			retval += "    <TH>Model Name:</TH>\n";
			retval += "    <TD WIDTH=\"30%\">" + hwModel + "</TD>\n";
			retval += "    <TH>CPU MHz:</TH>\n";
			retval += "    <TD WIDTH=\"30%\">" + CPUMHz + "</TD>\n";
			retval += "   </TR>\n";
			retval += "   <TR ALIGN=\"LEFT\" VALIGN=\"TOP\">\n";
			retval += "    <TH>Availability:</TH>\n";
			retval += "    <TD WIDTH=\"30%\">" + Configuration.SPECFormatDate(hwAvail) + "</TD>\n";
			retval += "    <TH>CPUs Enabled:</TH>\n";
			retval += "    <TD WIDTH=\"30%\">" + CPUsEnabled + "</TD>\n";
			retval += "   </TR>\n";
			retval += "   <TR ALIGN=\"LEFT\" VALIGN=\"TOP\">\n";
			retval += "    <TH>Disk Subsystem:</TH>\n";
			retval += "    <TD WIDTH=\"30%\">" + DiskDesc + "</TD>\n";
			retval += "    <TH>Primary Cache:</TH>\n";
			retval += "    <TD WIDTH=\"30%\">" + L1cache + "</TD>\n";
			retval += "   </TR>\n";
			retval += "   <TR ALIGN=\"LEFT\" VALIGN=\"TOP\">\n";
			retval += "    <TH>Memory (MB):</TH>\n";
			retval += "    <TD WIDTH=\"30%\">" + MemorySize + "</TD>\n";
			retval += "    <TH>Secondary Cache:</TH>\n";
			retval += "    <TD WIDTH=\"30%\">" + L2cache + "</TD>\n";
			retval += "   </TR>\n";
			retval += "   <TR ALIGN=\"LEFT\" VALIGN=\"TOP\">\n";
			retval += "    <TH>Network:</TH>\n";
			retval += "    <TD WIDTH=\"30%\">" + NetworkDesc + "</TD>\n";
			retval += "    <TH>Other Cache:</TH>\n";
			retval += "    <TD WIDTH=\"30%\">" + L3cache + "</TD>\n";
			retval += "   </TR>\n";
			retval += "   <TR ALIGN=\"LEFT\" VALIGN=\"TOP\">\n";
			retval += "    <TH># of Systems:</TH>\n";
			retval += "    <TD WIDTH=\"30%\">" + numSystems + "</TD>\n";
			retval += "    <TH>Other:</TH>\n";
			retval += "    <TD WIDTH=\"30%\">" + OtherHw + "</TD>\n";
			retval += "   </TR>\n";
			retval += "  </TABLE></TD>\n";
			retval += " </TR>\n";
			retval += " <TR>\n";
			retval += "  <TD><TABLE BORDER=1 CELLSPACING=0 WIDTH=\"100%\">\n";
			retval += "   <TR>\n";
			retval += "    <TH WIDTH=\"100%\">Tuning Information</TH>\n";
			retval += "   </TR>\n";
			retval += "   <TR>\n";
			retval += "    <TD WIDTH=\"100%\">\n";
			// PRE keeps the newline that ends each note line.
			retval += "<PRE>\n" + Notes + "</PRE>\n";
			retval += "    </TD>\n";
			retval += "   </TR>\n";
			retval += "  </TABLE></TD>\n";
			retval += " </TR>\n";
			retval += "</TABLE>\n";
			retval += "<BR CLEAR=\"ALL\">\n";
			retval += "<BR>\n";
			
			return retval;
		}
	}
	
	public SetupDesc()
	{
	}
	
	/**
	 * Reads the configuration at once, so every getter works right after construction.
	 */
	public SetupDesc(Configuration config)
	{
		readConfig(config);
	}
	
	/**
	 * Returns one link per system, in the same order as the tables from toHTML.
	 */
	public String[] getJumpRefs()
	{
		String[] retval;
		
		retval = new String[desc.length];
		for (int i = 0; i < desc.length; i++)
			retval[i] = desc[i].getJumpRef();
		
		return retval;
	}
	
	/**
	 * Returns "" when no systems are described; otherwise it keeps the latest hwAvail, and because
	 * the test is strict "after", the earliest index wins a tie.
	 */
	public String getHardwareAvail()
	{
		Calendar latest;
		
		if (desc.length < 1)
			return "";
		
		latest = desc[0].hwAvail;
		for (int i = 1; i < desc.length; i++)
			if (desc[i].hwAvail.after(latest))
				latest = desc[i].hwAvail;
		
		return Configuration.SPECFormatDate(latest);
	}
	
	/**
	 * Works the same way as getHardwareAvail, but over swAvail.
	 */
	public String getSoftwareAvail()
	{
		Calendar latest;
		
		if (desc.length < 1)
			return "";
		
		latest = desc[0].swAvail;
		for (int i = 1; i < desc.length; i++)
			if (desc[i].swAvail.after(latest))
				latest = desc[i].swAvail;
		
		return Configuration.SPECFormatDate(latest);
	}
	
	/**
	 * Only a null value stops the count, so an empty SW_AVAIL still counts as a system; a gap
	 * stops it, so if [0], [1] and [3] are set, only two systems are read.
	 */
	public void readConfig(Configuration config)
	{
		int i;
		
		// Count the described systems by their software availability entries
		for (i = 0; config.getValue("SYSTEM.SW_AVAIL[" + i + "]") != null; i++);
		
		desc = new SystemDesc[i];
		for (i = 0; i < desc.length; i++)
			desc[i] = new SystemDesc(config, i);
	}
	
	/**
	 * Concatenates each system's table in index order; with no systems the result is "".
	 */
	public String toHTML()
	{
		int i;
		String retval;
		
		retval = "";
		for (i = 0; i < desc.length; i++)
			retval += desc[i].toHTML();
		
		return retval;
	}
}
