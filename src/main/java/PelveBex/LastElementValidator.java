/*
 * Checks a "last" element (bare or with one of three prefixes) as it is built: its parent must
 * hold a call or enum validator, and it must carry no attributes. Child validation then recurses
 * through each child's validator between enter and leave calls on the shared context.
 */
package PelveBex;

import java.util.Enumeration;

/**
 * "last" element validator.
 */
public class LastElementValidator implements ElementValidator
{
  static final ElementNames lastNames = new ElementNames ("last", "rsb:last", "api:last", "arc:last");

  private String name = null;
  private XmlElement element;

  /**
   * Constructor
   *
   * @param _element
   *            element
   * @exception ValidationException
   *                occurs when validation error is encountered
   */
  public LastElementValidator (XmlElement _element) throws ValidationException
  {
    element = _element;
    // The name is resolved first so that the error messages below can cite it through getName.
    name = lastNames.nameOf (_element);

    // Runs before the parent's validator field is read in the next test.
    ElementChecker.check (element.getParent ());

    if (!(element.getParent ().validator instanceof CallElementValidator) && !(element.getParent ().validator instanceof EnumElementValidator))
    {
      throw new ValidationException (getName ()
        , getName () + " can only be within " + ElementNames.qualifiedName (getName (), "call") +
       " or " + ElementNames.qualifiedName (getName (), "enum") + "."
        , element);
    }

    // A null attribute set and an empty one both pass, but a single attribute fails.
    if (_element.attributes != null && _element.attributes.size () != 0)
    {
      throw new ValidationException (getName ()
        , getName () + " should not have any attributes."
        , element);
    }
  }

  @Override
  public void validateChildren (ValidationContext _context)
    throws ProcessingException
  {
    _context.setPosition (element.position);
    _context.enter (this);
    try
    {
      Enumeration en = element.getChildren ().elements ();
      while (en.hasMoreElements ())
      {
        XmlElement el = (XmlElement) en.nextElement ();
        ElementValidator ev = el.validator;
        // Children without a validator are skipped silently.
        if (ev != null)
          ev.validateChildren (_context);
      }
    }
    catch (ProcessingException x)
    {
      // The error is recorded on the context and then rethrown, and finally keeps each enter
      // paired with a leave on both paths.
      _context.reportError (this, x);
      throw x;
    }
    finally
    {
      _context.leave (this);
    }
  }

  public String getName ()
  {
    return name;
  }
}
