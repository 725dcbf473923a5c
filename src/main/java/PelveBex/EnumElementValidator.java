package PelveBex;

/** Checks its children as "call" does. */
public class EnumElementValidator extends CallElementValidator {
    static final ElementNames names = new ElementNames("enum", "rsb:enum", "api:enum", "arc:enum");

    public EnumElementValidator(XmlElement element) {
        super(element);
    }
}
