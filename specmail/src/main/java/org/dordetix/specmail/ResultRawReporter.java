package org.dordetix.specmail;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

///////////////////////////////////////////////////////////////////////////////
// 
// Class to handle write raw result to a file.
//
///////////////////////////////////////////////////////////////////////////////

public class ResultRawReporter extends Version 
{
    static class RawWriter extends java.io.FileWriter
    {
        private ResultRawReporter reporter;
        private String delimiter;
        
        public RawWriter(ResultRawReporter reporter, String filename)
            throws java.io.IOException
        {
            super(filename);
            this.reporter = reporter;
            
            delimiter = " = ";
        }
        public void setDelimiter(String string)
        {
            this.delimiter = string;
        }

        public void writeln(String key, String value)
            throws java.io.IOException
        {
            writeln(key+delimiter+value);
        }

        public void writeln(String string)
            throws java.io.IOException
        {
            super.write(string+LS);
        }
        public void writeln()
            throws java.io.IOException
        {
            super.write(LS);
        }
    }

    private static final String HEAD = "BEGIN SPECmail2001 v1.01";
    private static final String TAIL = "END SPECmail2001 v1.01";
    private static final String LS = System.getProperty("line.separator");
    private static final String RESULT_PREFIX = "RESULT";
    private static final String KEY_PREFIX_LG = "lg";
    private static final String KEY_PREFIX_NET = "net";
    private static final String KEY_PREFIX_STO = "sto";
    private static final String KEY_PREFIX_SUT = "sut";
    private static final String KEY_PREFIX_SYS = "sys";
    private static final String KEY_PREFIX_ETC = "";
    
    private static final String[] META_KEYS = {
        KEY_PREFIX_SUT,
        KEY_PREFIX_SYS, 
        KEY_PREFIX_NET, 
        KEY_PREFIX_STO,
        KEY_PREFIX_LG,
        KEY_PREFIX_ETC,
    };
    
    private String filename;
    private RawWriter rw;
    
    public ResultRawReporter(String filename)
    {
        this.filename = filename;
    }

    public static String getFileHead()
    {
        return HEAD;
    }
    
    public static String getFileTail()
    {
        return TAIL;
    }
   
    public void open(Configuration c)
    {
        String filename = c.getValue("RESULT_FILENAME");
        try {
            // a configured file name overrides the one given at construction
            if (filename != null && !filename.equals("") && !filename.equals(this.filename)) {
                this.filename = filename;
            }
            rw = new RawWriter(this, this.filename);
            rw.writeln(HEAD);
            rw.writeln();
        }
        catch (Exception e) {
            System.err.println("Error: exception "+e);
            e.printStackTrace();
            System.exit(1);
        }
    }
    public void close()
    {
        try {
            rw.writeln();
            rw.writeln(TAIL);
            rw.flush();
            rw.close();
            rw = null;
        }
        catch (Exception e) {
            System.err.println("Error: exception "+e);
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    public void write(Configuration c)
    {
        try {
            QuickSort qs = new QuickSort();
            
            int dim = META_KEYS.length;
            Vector[] meta_order = new Vector[dim];
            for (int i = 0; i < dim; i++) {
                meta_order[i] = new Vector();
            }

            // iterate through configuration hashtable, sort and dump
            // the strings...
            Hashtable ht = c.getConfig();
            Enumeration e = ht.keys();

            // sort the meta results
            while (e.hasMoreElements()) {
                String s = e.nextElement().toString();
                for (int i = 0; i < dim; i++) {
                    if (s.startsWith(META_KEYS[i])) {
                        meta_order[i].addElement(s);
                        break;
                    }
                }
            }
            for (int i = 0; i < dim; i++) {
                Vector v = meta_order[i];
                if (v.size() > 0) {
                    qs.sort(v);
                
                    // print them now
                    e = v.elements();
                    while (e.hasMoreElements()) {
                        String s = e.nextElement().toString();
                        rw.write(c.getConfigString(s, true));
                    }
                    rw.writeln();
                }
            }
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // write results
    public void write(Configuration c, Hashtable results)
    {
        try {
            rw.writeln("#\n# Results follow.  DO NOT EDIT BELOW THIS LINE!\n#");
                       
            // sort the results
            Vector v = new Vector();
            Enumeration e = results.keys();
            while (e.hasMoreElements()) {
                v.addElement(e.nextElement());
            }
            QuickSort qs = new QuickSort();
            qs.sort(v);
            
            
            // dump the results
            int loadPercent = c.getIntValue("LOAD_PERCENT");
            
            e = v.elements();
            while (e.hasMoreElements()) {
                String s = e.nextElement().toString();
                String[] r = (String[])results.get(s);
                s = RESULT_PREFIX+"."+s.replace(' ', '_');           
         
                for (int i = 0; i < r.length; i++) {
                    rw.writeln(s+"."+loadPercent+"."+Result.FIELDS[i],
                               "\""+r[i]+"\"");
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
