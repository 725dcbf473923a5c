package PelveBex;

/** A command as error messages show it. */
public interface CommandDescriptor {
    String getKeyword();

    Object appendArguments(StringBuilder sb, Object argDelim);
}
