package jp.norsavia.io;

/**
 * Notified when an output stream commits; may veto by throwing CommitRuntimeException.
 */
public interface ICommitListener
{
	/**
	 * commitEvent.getSource() is the committing stream.
	 */
	public void processCommitEvent(CommitEvent commitEvent);
}
