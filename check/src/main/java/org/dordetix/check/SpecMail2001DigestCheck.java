/*
 * Verifies files by computing a SHA digest and comparing its leading bytes with fixed tables. A
 * mismatch or I/O error is returned as a message string, and success as null. checkJar finds the
 * jar in the java.class.path property, requires it to be the first entry, then digests it.
 * checkFixedConfigurationFile digests the given path directly. main either prints the first ten
 * digest bytes of a named file or runs the jar check.
 */
package org.dordetix.check;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SpecMail2001DigestCheck {

  /**
   * Only as many leading digest bytes are compared as this array holds.
   */
  private byte[] expectedJarDigest =
    new byte[]{100, 103, 118, 64, -120, 96, 124, 109, -53, -88};

  private byte[] expectedConfigFileDigest =
    new byte[]{-90, 5, 122, 24, -56, -87, -76, 58, 17, 127};

  public SpecMail2001DigestCheck() {
  }

  public String checkFixedConfigurationFile(String file) {
    try {
      byte[] value = getDigest(file);
      boolean passed = true;
      // The loop stops at the first differing byte, and bytes past the table's length are never
      // compared.
      for (int i = 0; i < expectedConfigFileDigest.length && passed; i++) {
        if (expectedConfigFileDigest[i] != value[i])
          passed = false;
      }
      if (passed)
        return null;
      return (file + 
             " did not match the expected digest, the file has been altered.");
    }
    catch (IOException e) {
      // An unreadable file counts as a failure and reports the exception's message, not a pass.
      return e.getLocalizedMessage();
    }
  }    

  public String checkJar(String file) {
    String classpath = System.getProperty("java.class.path");
    // This is a plain substring search, so the name may match anywhere in the classpath string.
    int index1 = classpath.indexOf(file);
    if (index1 < 0)
      return new String(file + " is not in CLASSPATH");

    // check to see if the jar filename had a path and if so, 
    // it should have been the first thing in the classpath.
    String filename;
    // For classpath "/opt/x/specmail2001.jar:lib.jar", index1 is 7 and the preceding char is the
    // separator. The first path separator is at 23, after 7, so filename becomes the first 23
    // chars, "/opt/x/specmail2001.jar".
    if (index1 > 0) {       // check to see if we had a path.
      if (classpath.charAt(index1 - 1) != File.separatorChar)
        return new String(file + " was not the first file in CLASSPATH");
      // A path separator before the match means another classpath entry comes ahead of the jar.
      int separatorIndex = classpath.indexOf(File.pathSeparatorChar);
      if (separatorIndex >= 0 && separatorIndex < index1)
        return new String(file + " was not the first file in CLASSPATH");
      filename = classpath.substring(0, index1 + file.length());
    }
    else {
      filename = file;
    }

    // make sure the jar file is the right one.
    try {
      byte[] value = getDigest(filename);
      boolean passed = true;
      for (int i = 0; i < expectedJarDigest.length && passed; i++) {
        if (expectedJarDigest[i] != value[i])
          passed = false;
      }
      if (passed)
        return null;
      return (file + 
             " did not match the expected digest, the file has been altered.");
    }
    catch (IOException e) {
      return e.getLocalizedMessage();
    }
  }

  public String checkSpecMailJar() {
    return checkJar("specmail2001.jar");
  }

  private byte[] getDigest(String filename) throws IOException {
    try {
      File file = new File(filename);
      FileInputStream fis = new FileInputStream(file);
      MessageDigest md = MessageDigest.getInstance("SHA");
      DigestInputStream dis = new DigestInputStream(fis, md);
      // Reading the file's full length through the digest stream feeds every byte into md before
      // digest() is called.
      int fileSize = (int) file.length();
      try {
        for (int i = 0; i < fileSize; i++) {
          dis.read();
        }
      } finally {
        dis.close();
      }
      return md.digest();
    }
    catch(NoSuchAlgorithmException e) {
      e.printStackTrace();
      // A missing algorithm becomes an IOException, so callers report it through their existing
      // failure-message path.
      throw new IOException("Could not get digest for " + filename);
    }
  }
			
  public static void main(String[] args) {
    SpecMail2001DigestCheck checker = new SpecMail2001DigestCheck();
    // With an argument, prints the file's leading digest bytes in the same comma-separated form
    // the tables use.
    if (args.length > 0) {
      String filename = args[0];
      try {
        byte[] value = checker.getDigest(filename);
        int displaysize = 10;
        if (value.length > 10)
          displaysize = 10;
        System.out.println("First 10 values for digest of: " + filename);
        for (int i = 0; i < displaysize; i++) {
          System.out.print(Byte.toString(value[i]) + ", ");
        }
        System.out.println();
      }
      catch (IOException e) {
        System.out.println("Could not get digest for " + filename);
        System.out.println(e.getLocalizedMessage());
      }
      System.out.println();
      return;
    }
    System.out.println("Checking the validity of SPECmail2001.jar: ");
    String result = checker.checkSpecMailJar();
    // A null result means the digest matched.
    if (result == null)
      System.out.println("Passed.");
    else
      System.out.println("Failed: " + result);
  }
}
