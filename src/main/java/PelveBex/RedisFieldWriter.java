package PelveBex;

/**
 * An interface that wraps the Redis instructions for textual
 * indexable fields of hash tables.
 * 
 */
public interface RedisFieldWriter extends RedisWriter
{
  /**
   * @param _hash is a hash table identifier
   * @param _field is a field
   * @param _value is a value for a field
   */
  public void setStringField (String _hash, int _field, String _value);

  /**
   * Stores the boolean array data to a Redis Hash table
   * @param _hash is a hash table identifier
   * @param _field is a field
   * @param _value is an array
   */
  public void setBitsField (String _hash, int _field, boolean[] _value);

  /**
   * Stores the binary data or text to a Redis Hash table
   * @param _hash is a hash table identifier
   * @param _value is data itself
   * @param _bin indicates if _value is binary data 
   */
  public void setBytesField (String _hash, byte [] _value, boolean _bin);

  /**
   * @param _hash is a hash table identifier
   * @param _field is a field
   * @param _value is a value for a field
   */
  public void updateStringField (String _hash, int _field, String _value);
  
  /** 
   * @param _hash is a hash table identifier
   * @param _field is a field
   * @param _value is a value for a field
   */
  public void replaceStringField (String _hash, int _field, String _value);
  
  /** 
   * @param _hash is a hash table identifier
   */
  public void removeField (String _hash);
}
