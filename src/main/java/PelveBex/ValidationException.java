package PelveBex;

/** A schema-file element in a place or form its validator refuses. */
public class ValidationException extends ProcessingException {
    public ValidationException(String name, String message, XmlElement element) {
        super(element == null ? message : message + " (line " + element.position + ")");
    }
}
