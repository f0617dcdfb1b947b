/*
 * Callback interface that receives the current file path and upload status messages.
 */
package tellenex.backupengine;

public interface IBackupListener {
    void currentFile(String path);
    void uploading(String msg);
}
