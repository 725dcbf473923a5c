package PelveBex;

/**
 * What an error message shows of a command: its keyword and its arguments, credentials masked.
 */
public interface CommandDescriptor {
    String getKeyword();

    Object appendArguments(StringBuilder sb, Object argDelim);
}
