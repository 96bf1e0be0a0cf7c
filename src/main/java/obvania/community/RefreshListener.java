/*
 * Callback pair signalling when a change begins and when it ends.
 */
package obvania.community;

public interface RefreshListener
{
	void beginChange();
	void endChange();
}
