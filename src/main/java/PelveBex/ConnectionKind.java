/*
 * The connection kinds ConnectionFactory can create.
 */
package PelveBex;

public enum ConnectionKind {
    Redis, QueryEvaluation
}
