/*
 * Checked failure whose message InQueueWorker sends back to the client as a PacketError.
 */
package tellenex;

class ProcessException extends Exception {

	public ProcessException(String msg) {
		super(msg);
	}

	public static void makeWrongVersionException() throws ProcessException {
		throw new ProcessException("Aborting since multiple backups might be running simultaneously.");
	}
}
