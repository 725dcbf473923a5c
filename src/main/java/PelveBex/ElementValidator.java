package PelveBex;

/** Checks one schema-file element; its constructor checks the element itself. */
public interface ElementValidator {
    void validateChildren(ValidationContext context) throws ProcessingException;
}
