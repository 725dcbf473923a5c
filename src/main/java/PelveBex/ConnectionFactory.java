/*
 * Creates the connection for a kind: QueryEvaluation gets an EvaluationConnection, every other
 * kind a RedisConnection.
 */
package PelveBex;

public class ConnectionFactory {
    public static ConnectionFactory instance = new ConnectionFactory();

    public Object create(ConnectionKind kind) {
        return kind == ConnectionKind.QueryEvaluation ? new EvaluationConnection() : new RedisConnection(null);
    }
}
