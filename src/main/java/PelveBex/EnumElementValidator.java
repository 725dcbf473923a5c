package PelveBex;

public class EnumElementValidator implements ElementValidator {
    static final ElementNames names = new ElementNames("enum", "rsb:enum", "api:enum", "arc:enum");

    private final XmlElement element;

    public EnumElementValidator(XmlElement element) {
        this.element = element;
    }

    public void validateChildren(ValidationContext context) throws ProcessingException {
        ElementChecker.validateChildren(this, element, context);
    }
}
