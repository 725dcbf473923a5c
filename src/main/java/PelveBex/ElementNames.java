package PelveBex;

/** The names one element may be written under, e.g. "last", "rsb:last". */
public class ElementNames {
    private final String[] names;

    public ElementNames(String... names) {
        this.names = names;
    }

    public String nameOf(XmlElement e) {
        return Utils.contains(names, e.name, true) ? e.name : null;
    }

    /** local under the prefix of name: ("rsb:last", "call") gives "rsb:call". */
    public static String qualifiedName(String name, String local) {
        return name.substring(0, name.indexOf(':') + 1) + local;
    }
}
