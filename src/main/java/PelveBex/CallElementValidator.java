package PelveBex;

public class CallElementValidator implements ElementValidator {
    static final ElementNames names = new ElementNames("call", "rsb:call", "api:call", "arc:call");

    private final XmlElement element;

    public CallElementValidator(XmlElement element) {
        this.element = element;
    }

    public void validateChildren(ValidationContext context) throws ProcessingException {
        ElementChecker.validateChildren(this, element, context);
    }
}
