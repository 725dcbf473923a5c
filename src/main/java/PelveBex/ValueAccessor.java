package PelveBex;

/**
 * Interface that defines the access API for a single value.
 * 
 */
public interface ValueAccessor
{
  /**
   * Returns the contained value.
   * @return the value
   */
  public Object getValue();

  /**
   * Sets up the contained value.
   * 
   * @param _value is a value to be set
   */
  public void setValue(Object _value);
}
