/*
 * Builds a Swing window that lists each catalog property with its default as an editable value. A
 * read-only JDBC URL field follows the edits, and a button tests a connection with the current
 * values. show runs build on the event thread and waits for it. Table edits rebuild the URL
 * through a model listener. The test button snapshots the values on the event thread, runs the
 * test on a new thread and posts the result back with invokeLater. Only values that are non-empty
 * and differ from their row's default reach the URL or the connection.
 */
package core;

import PelveBex.ConnectionFactory;
import PelveBex.ConnectionKind;
import PelveBex.DataConnection;
import PelveBex.DriverProperties;
import PelveBex.TestableConnection;

import java.awt.BorderLayout;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import javax.swing.*;
import javax.swing.table.DefaultTableModel;

/** A window with the catalog's connection properties (editable values), the JDBC URL they make and a connection test. */
public class Launcher {
    private static final int NAME = 0, DEFAULT = 2, DESCRIPTION = 4; // PropertyInfoReader columns
    /**
     * Holds the defaults in row order, so values can compare row i with defaults.get(i); rows must
     * stay in that order.
     */
    private final List<String> defaults = new ArrayList<>();
    private final DefaultTableModel model = new DefaultTableModel(new String[] {"Property", "Value", "Description"}, 0) {
        @Override
        public boolean isCellEditable(int row, int col) {
            return col == 1;
        }
    };
    private final JTextField url = new JTextField();
    private final JLabel status = new JLabel(" ");

    public Launcher(String language) {
        Localization.setLanguage(language);
    }

    public void show() throws Exception {
        try {
            SwingUtilities.invokeAndWait(this::build);
        } catch (InvocationTargetException ex) {
            // Rethrows the failure from build with the cause's text as the message.
            throw new Exception(ex.getCause().toString(), ex.getCause());
        }
    }

    private void build() {
        PropertyInfoReader reader = PropertyCatalog.open("jdbc:redis:");
        while (reader.next()) {
            // A missing default becomes an empty string, so values can call isEmpty and equals on
            // every cell.
            String def = reader.getColumn(DEFAULT) == null ? "" : reader.getColumn(DEFAULT);
            defaults.add(def);
            model.addRow(new String[] {reader.getColumn(NAME), def, reader.getColumn(DESCRIPTION)});
        }
        // The listener is added after the rows, so filling the table does not rebuild the URL once
        // per row; the next call sets the first URL.
        model.addTableModelListener(e -> values(url));
        values(url);
        url.setEditable(false);
        JButton test = new JButton("Test Connection");
        test.addActionListener(e -> {
            status.setText("Testing...");
            // The values are read here on the event thread, before the worker starts, so the
            // worker never touches the table model.
            Properties props = values(null);
            new Thread(() -> {
                String result = test(props);
                SwingUtilities.invokeLater(() -> status.setText(result));
            }).start();
        });
        JPanel south = new JPanel(new BorderLayout());
        south.add(url, BorderLayout.NORTH);
        south.add(test, BorderLayout.WEST);
        south.add(status);
        JFrame frame = new JFrame(ProductInfo.get("Product"));
        frame.add(new JScrollPane(new JTable(model)));
        frame.add(south, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(900, 600);
        frame.setVisible(true);
    }

    // The values that differ from their defaults; shown as a JDBC URL in the field, when given one.
    private Properties values(JTextField field) {
        Properties props = new Properties();
        StringBuilder sb = new StringBuilder("jdbc:redis:");
        for (int i = 0; i < model.getRowCount(); i++) {
            String name = (String) model.getValueAt(i, 0), value = (String) model.getValueAt(i, 1);
            // Example: rows A (default 1, value 2) and B (default and value empty) give the URL
            // jdbc:redis:A=2; and the properties {A=2}.
            if (value.isEmpty() || value.equals(defaults.get(i))) continue;
            props.setProperty(name, value);
            sb.append(name).append('=').append(value).append(';');
        }
        if (field != null) field.setText(sb.toString());
        return props;
    }

    private static String test(Properties props) {
        try {
            DataConnection dc = (DataConnection) ConnectionFactory.instance.create(ConnectionKind.Redis);
            dc.setProperties(new DriverProperties(props));
            try {
                ((TestableConnection) dc).testConnection();
            } finally {
                // Closes the connection whether or not the test throws.
                dc.close();
            }
            return "Connection tested successfully.";
        } catch (Exception ex) {
            // Any failure, including a failed cast, shows up as its message in the status label.
            return ex.getMessage();
        }
    }
}
