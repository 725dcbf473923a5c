/*
 * Lists the property names that PropertyDefaults matches case-insensitively against catalog rows.
 */
package core;

public enum DriverProperty { PreferredCacheOptions }
