/*
 * Represents a HELLO command whose arguments form one group. Its display text keeps only the first
 * argument and masks the rest, and encoding marks the reply as skipped.
 */
package PelveBex;

/**
 * Redis HELLO.
 */
class HelloCommand extends RedisCommand
{
  public HelloCommand (String [] _args)
  {
    super (_args);

    groupCount = 1;
    commandType = RedisProtocol.CommandType.HELLO;
  }

  @Override
  public Object appendArguments (StringBuilder _sb, Object _argDelim)
  {
    String [] args = argGroups.get (0);

    _sb.append ("HELLO");

    // For args {"3","u","p"} this gives "HELLO 3 AUTH ******"; with no args it gives just "HELLO".
    if (args.length > 0) {
      _sb.append (" ").append (args[0]);
    }

    // credentials are masked
    if (args.length > 1) {
      _sb.append (" AUTH ******");
    }
    return null;
  }

  @Override
  public String getKeyword ()
  {
    return null;
  }

  @Override
  String [] encodeRequest (RequestEncoder _encoder)
    throws ProcessingException
  {
    replySkipped = true;
    RequestWriter.skipReply (_encoder);
    return new String [] { null };
  }
}
