package core;

/**
 * Holds the procedure parameter array that callable parameter metadata is built from.
 */
public class CallableParameterInfo {
    public final PelveBex.ProcedureParameter[] parameters;
    public CallableParameterInfo(PelveBex.ProcedureParameter[] parameters) { this.parameters = parameters; }
}
