package PelveBex;

import java.util.ArrayList;
import java.util.List;

/** Reads the keys in pages of MaxPageSize, one thread a page, keeping their order. */
public class ParallelTableReader extends TableReader {
    public ParallelTableReader(RedisSession session, TableContext context, SqlCommand query, ExecutionContext thd, ConnectionProperties properties) {
        super(session, context, query, thd, properties);
    }

    @Override
    List<Object[]> readRows(List<String> keys) throws Exception {
        int size = Math.max(1, session.getSettings().maxPageSize);
        List<List<Object[]>> pages = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        Exception[] error = new Exception[1];
        for (int i = 0; i < keys.size(); i += size) {
            List<String> page = keys.subList(i, Math.min(keys.size(), i + size));
            List<Object[]> rows = new ArrayList<>();
            pages.add(rows);
            Thread t = core.WorkerThreads.shared.newThread(() -> {
                try {
                    rows.addAll(super.readRows(page));
                } catch (Exception ex) {
                    error[0] = ex;
                }
            });
            t.start();
            threads.add(t);
        }
        for (Thread t : threads)
            t.join();
        if (error[0] != null)
            throw error[0];
        List<Object[]> all = new ArrayList<>();
        pages.forEach(all::addAll);
        return all;
    }
}
