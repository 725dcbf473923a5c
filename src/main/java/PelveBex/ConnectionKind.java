package PelveBex;

/**
 * The data connections that ConnectionFactory makes.
 */
public enum ConnectionKind {
    Redis, QueryEvaluation
}
