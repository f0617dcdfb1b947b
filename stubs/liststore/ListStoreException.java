/*
 * Stand-in for the liststore library, which no registry serves: only the members that TelleNex
 * calls. Thrown when the entities file cannot be read or written.
 */
package liststore;

public class ListStoreException extends Exception {
	private static final long serialVersionUID = 1L;

	public ListStoreException(Throwable cause) {
		super(cause);
	}
}
