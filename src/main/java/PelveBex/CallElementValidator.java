/*
 * Checks a call element's subtree by handing it to ElementChecker.validate between context.enter
 * and context.leave; a failure is reported to the context and then rethrown.
 */
package PelveBex;

public class CallElementValidator implements ElementValidator {
    static final ElementNames names = new ElementNames("call", "rsb:call", "api:call", "arc:call");

    private final XmlElement element;

    public CallElementValidator(XmlElement element) {
        this.element = element;
    }

    public void validateChildren(ValidationContext context) throws ProcessingException {
        context.setPosition(element.position);
        context.enter(this);
        try {
            ElementChecker.validate(element, context);
        } catch (ProcessingException x) {
            context.reportError(this, x);
            throw x;
        } finally {
            // Runs on success and failure alike, keeping enter and leave paired.
            context.leave(this);
        }
    }
}
