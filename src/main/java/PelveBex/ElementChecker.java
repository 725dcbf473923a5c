package PelveBex;

/** Gives schema-file elements their validators and walks the validators over a tree. */
public final class ElementChecker {
    private ElementChecker() {
    }

    /** Gives the element the validator its name calls for, once; the validator checks it. */
    public static void check(XmlElement e) throws ValidationException {
        if (e == null || e.validator != null)
            return;
        if (CallElementValidator.names.nameOf(e) != null)
            e.validator = new CallElementValidator(e);
        else if (EnumElementValidator.names.nameOf(e) != null)
            e.validator = new EnumElementValidator(e);
        else if (LastElementValidator.lastNames.nameOf(e) != null)
            e.validator = new LastElementValidator(e);
    }

    /** Lets the outermost validators below e check their children. */
    public static void validate(XmlElement e, ValidationContext context) throws ProcessingException {
        for (XmlElement c : e.getChildren()) {
            if (c.validator != null)
                c.validator.validateChildren(context);
            else
                validate(c, context);
        }
    }
}
