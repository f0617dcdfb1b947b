package tellenex.domain;

/**
 * If you implement this interface this method will be called for you as tooltip.
 *
 */
public interface IToolTipText {
	/**
	 * Text shown on hover; User returns its incompatibility message, otherwise its full toString.
	 */
	String getToolTip();
}
