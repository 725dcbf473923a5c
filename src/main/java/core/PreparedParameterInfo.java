/*
 * Carries the parameter count used to size prepared-statement parameter metadata.
 */
package core;

public class PreparedParameterInfo {
    public final int count;
    public PreparedParameterInfo(int count) { this.count = count; }
}
