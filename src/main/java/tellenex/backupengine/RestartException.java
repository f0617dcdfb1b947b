/*
 * Checked exception type with no state beyond what Exception carries.
 */
package tellenex.backupengine;

public class RestartException extends Exception {

    private static final long serialVersionUID = 1L;
}
