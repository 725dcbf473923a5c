package PelveBex;

/**
 * A position in a slot's node plan.
 */
class NodeCursor {
}
