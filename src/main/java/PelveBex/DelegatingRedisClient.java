package PelveBex;

/**
 * Simple delegate class for a Redis connection.
 */
public final class DelegatingRedisClient implements RedisClient
{
  /**
   * Every method forwards to this connection unchanged; the client adds no state or checks, so
   * results and exceptions are those of RedisNode.
   */
  private final RedisNode delegate;

  /**
  * A parametrized constructor
  *
  * @param _host remote node address.
  */
  public DelegatingRedisClient (String _host)
  {
    // The connection is created here and held for the client's lifetime; disconnect closes it
    // through the same object.
    delegate = new RedisNode (_host);
  }

  /**
  * A parametrized constructor
  *
  * @param _host remote node address.
  * @param _reader is the reply reader
  */
  public DelegatingRedisClient (String _host, ReplyReader _reader)
  {
    delegate = new RedisNode (_host, _reader);
  }

  /**
  * Returns connection status.
  *
  * @return true if the client has been connected to the server,
  *         false otherwise.
  */
  public boolean isConnected ()
  {
    return delegate.isConnected ();
  }

  /**
  * Waits a next reply from server.
  *
  * @return a received reply.
  * @exception Exception thrown if was unable to get any reply.
  */
  public RedisReply nextReply () throws Exception
  {
    return delegate.nextReply ();
  }

  // returns collected replies
  public RedisReply [] readReplies (int _count) throws Exception
  {
    return delegate.readReplies (_count);
  }

  public RedisReply nextMultiReply () throws Exception
  {
    return delegate.nextMultiReply ();
  }

  public RedisReply nextPendingReply () throws Exception
  {
    return delegate.nextPendingReply ();
  }

  /**
   * An Exception can come back as the return value as well as be thrown, so callers need to check
   * both.
   */
  public Exception sendCommand (String _cmd) throws Exception
  {
    return delegate.sendCommand (_cmd);
  }

  public void sendAuth (String _password) throws Exception
  {
    delegate.sendAuth (_password);
  }

  public void sendSelect (String _database) throws Exception
  {
    delegate.sendSelect (_database);
  }

  public int getDbIndex () throws Exception
  {
    return delegate.getDbIndex ();
  }

  public int getPendingCount () throws Exception
  {
    return delegate.getPendingCount ();
  }

  /**
  * Allows to set a timeout for the network IO operations.
  *
  * @param _timeout timeout.
  */
  public void setTimeout (int _timeout)
  {
    delegate.setTimeout (_timeout);
  }

  public RedisReply getLastReply ()
  {
    return delegate.getLastReply ();
  }

  public String getHost ()
  {
    return delegate.getHost ();
  }

  public String getPassword ()
  {
    return delegate.getPassword ();
  }

  /**
  * Closes connection to the server.
  */
  public void disconnect () throws Exception
  {
    delegate.disconnect ();
  }

  /**
   * Static, so no client instance is needed; it only forwards to RedisNode.formatError.
   */
  public static String formatError (RedisError _err, CommandDescriptor _cmd)
  {
    return RedisNode.formatError (_err, _cmd);
  }
}
