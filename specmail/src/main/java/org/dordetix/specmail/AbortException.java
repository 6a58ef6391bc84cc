package org.dordetix.specmail;

/**
 * SPECmail2001 exception classes
 */

/**
 * The SPECmail2001 class thrown when an unrecoverable protocol error occurs
 */

class AbortException extends Error {

	/**
	 * Being an Error, it escapes catch (Exception) blocks and needs no throws clause.
	 */
	AbortException( String s ) {
		super( s );
	}

}
