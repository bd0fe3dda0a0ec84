package bcutil;

import java.io.IOException;

// Called by BCUtil.handshake at each turn of the exchange, for transports that
// must be told when to send what was written and fetch the reply (null over a plain stream)
public interface BCUtilHandshakeMessenger
{
	// Client: send what has been written, and receive the server's answer
	public void clientSendAndReceive() throws IOException;

	// Server: receive the client's next message
	public void serverReceive() throws IOException;

	// Server: send what has been written
	public void serverRespond() throws IOException;
}
