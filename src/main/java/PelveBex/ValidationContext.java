/*
 * Mutable state shared by validators while a file is checked. Position is set per element, enter
 * and leave push and remove validators on path, and reportError records a message.
 */
package PelveBex;

import java.util.ArrayDeque;

/** Where validation stands: line, validators entered, first error. */
public class ValidationContext {
    public int position;
    public final ArrayDeque<ElementValidator> path = new ArrayDeque<>();
    public String error;

    public void setPosition(int position) {
        this.position = position;
    }

    public void enter(ElementValidator v) {
        path.push(v);
    }

    public void leave(ElementValidator v) {
        path.remove(v);
    }

    public void reportError(ElementValidator v, ProcessingException x) {
        // Only the first error is kept; later reports leave it unchanged.
        if (error == null)
            error = "Line " + position + ": " + x.getMessage();
    }
}
