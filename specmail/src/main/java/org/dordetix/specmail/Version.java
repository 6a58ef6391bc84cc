package org.dordetix.specmail;

/**
 * Version
 * The common base of the programs and of the classes that carry the release,
 * specmail, specmailreporter, Configuration and ResultRawReporter.
 */
public class Version {
}
