/*
 * A queued download request, with the connection and correlation id that its chunks answer.
 */
package tellenex.recover;

import tellenex.communication.Connection;

public class FileSenderJob{
	public int backupId;
	public int fileId;
	public int[] hashes;
	public int fromIndex;
	public String downloadSession;
	public int correlationId;
	public Connection connection;
}
