package dortanix.jwutils.test;

import java.io.IOException;

import utils.message.Message;

/**
 * An application that can be shared with a {@link JWTestControl} and called by it.
 */
public interface JWTestable
{
	/** The name the controller tracks this application under. */
	public String getTestableAppName();

	/** Performs the named action with its data. */
	public void call(String str, Message m) throws IOException;

	/** Told when the connection to the test controller has gone. */
	public void testControlConnectionFailed();
}
