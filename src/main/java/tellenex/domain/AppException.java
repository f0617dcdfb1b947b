/*
 * Checked exception that carries only a message for application-level failures.
 */
package tellenex.domain;

public class AppException extends Exception 
{
    public AppException(String msg) { super(msg); }
}
