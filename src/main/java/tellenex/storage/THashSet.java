package tellenex.storage;

/**
 * Trove's THashSet with a get that returns the stored element equal to a probe.
 */
public class THashSet<E> extends gnu.trove.set.hash.THashSet<E> {

	public THashSet(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	@SuppressWarnings("unchecked")
	public E get(E probe) {
		int index = index(probe);
		return index < 0 ? null : (E) _set[index];
	}
}
