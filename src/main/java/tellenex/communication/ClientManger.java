/*
 * Empty class with no members, state or behavior.
 */
package tellenex.communication;

public class ClientManger {
}
