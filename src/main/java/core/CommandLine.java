package core;

import java.util.Map;
import java.util.Set;

/** The options given on the command line, by lower-case name, with their values (null when none). */
public class CommandLine {
    private final Map<String, String> options;

    CommandLine(Map<String, String> options) {
        this.options = options;
    }

    public boolean hasOption(String name) {
        return options.containsKey(name);
    }

    public String getValue(String name) {
        return options.get(name);
    }

    public Set<String> names() {
        return options.keySet();
    }
}
