package PelveBex;

import java.util.ArrayList;

/**
 * The names of the nodes that serve a slot range, in the order they are tried.
 */
class NodeList extends ArrayList<String> {
}
