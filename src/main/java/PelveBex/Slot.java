/*
 * Holds an integer range, whose bounds default to -1, together with a node plan, a cursor and a
 * pending node list.
 */
package PelveBex;

class Slot {

    public int lowerBound = -1;
    public int upperBound = -1;
    public NodeList plan = null;
    public NodeCursor cursor = null;
    public NodeList pending = new NodeList();

    public Slot(int lower, int upper, NodeList nodes) {
        lowerBound = lower;
        upperBound = upper;
        plan = nodes;
    }
}
