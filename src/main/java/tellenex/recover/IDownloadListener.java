/*
 * Callbacks through which the downloaders report progress, errors and results.
 */
package tellenex.recover;

public interface IDownloadListener {
	void sendMessage(String text);
	void sendError(String text);
	void downloadAborted();
	void fileDownloadCompleted();
	void fileNotCompleted();
	void fileComparedStatus(String text);
}
