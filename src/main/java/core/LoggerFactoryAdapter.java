package core;

public class LoggerFactoryAdapter extends ExtensionAdapter {
    public LoggerFactoryAdapter(Object factory) { super(factory); }

    public void log(int level, String category, String message) {
        try {
            call(invoke("getLogger", category), "info", message);
        } catch (Exception e) {
            // a failing user logger does not fail the driver
        }
    }
}
