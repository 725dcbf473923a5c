/*
 * Splits the keys into pages and lets up to 4 worker threads take page numbers from a shared
 * counter, each reading its pages over its own connection to d's host and port. The pages are
 * joined in page order, so rows keep key order. The caller waits for every worker before it
 * rethrows a failure or returns.
 */
package PelveBex;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Reads the keys in pages of MaxPageSize on 4 threads, keeping their order. */
public class ParallelTableReader extends TableReader {
    public ParallelTableReader(RedisSession session, TableContext context, SqlCommand query, ExecutionContext ctx, ConnectionProperties properties) {
        super(session, context, query, ctx, properties);
    }

    @Override
    List<Object[]> readRows(List<String> keys, RedisNode d) throws Exception {
        // Example: 250 keys with maxPageSize 100 give n = 3 pages of 100, 100 and 50 keys; a page
        // size below 1 is raised to 1, and no keys give n = 0, no threads and an empty result.
        int size = Math.max(1, session.getSettings().maxPageSize), n = (keys.size() + size - 1) / size;
        // getAndIncrement hands each page number to exactly one worker, and join makes every page
        // write visible here.
        List<Object[]>[] pages = new List[n];
        AtomicInteger next = new AtomicInteger();
        List<Thread> threads = new ArrayList<>();
        // If more than one worker fails, only one exception is kept and rethrown.
        Exception[] error = new Exception[1];
        for (int w = 0; w < Math.min(n, 4); w++) { // 4 overlap enough round trips; more only cost connections
            Thread t = core.WorkerThreads.shared.newThread(() -> {
                // Each worker opens its own connection, which try-with-resources closes when it
                // finishes or fails.
                try (RedisNode node = session.open(new HostPort(d.getHost(), d.getPort()))) {
                    for (int p; (p = next.getAndIncrement()) < n;)
                        pages[p] = super.readRows(keys.subList(p * size, Math.min(keys.size(), p * size + size)), node);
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
        List.of(pages).forEach(all::addAll);
        return all;
    }
}
