/*
 * Checked exception that Server.Logon throws when the client's handshake status is the
 * self-connect marker.
 */
package tellenex.communication;

class SelfConnectException extends Exception {	
}
