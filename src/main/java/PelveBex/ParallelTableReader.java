package PelveBex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Reads the keys in pages of MaxPageSize, a few workers pulling pages, keeping their order. */
public class ParallelTableReader extends TableReader {
    public ParallelTableReader(RedisSession session, TableContext context, SqlCommand query, ExecutionContext thd, ConnectionProperties properties) {
        super(session, context, query, thd, properties);
    }

    @Override
    List<Object[]> readRows(List<String> keys) throws Exception {
        int size = Math.max(1, session.getSettings().maxPageSize), pages = (keys.size() + size - 1) / size;
        List<List<Object[]>> results = new ArrayList<>(Collections.nCopies(pages, null));
        AtomicInteger next = new AtomicInteger();
        List<Thread> threads = new ArrayList<>();
        List<RedisNode> nodes = new ArrayList<>();
        Exception[] error = new Exception[1];
        RedisNode d = session.getDefaultNode();
        try {
            // 4 connections overlap enough round trips to one server; more would only cost connections
            for (int w = 0; w < Math.min(pages, 4); w++) {
                RedisNode node = session.open(new HostPort(d.getHost(), d.getPort()));
                nodes.add(node);
                Thread t = core.WorkerThreads.shared.newThread(() -> {
                    try {
                        for (int p; error[0] == null && (p = next.getAndIncrement()) < pages;)
                            results.set(p, readRows(keys.subList(p * size, Math.min(keys.size(), p * size + size)), node));
                    } catch (Exception ex) {
                        error[0] = ex;
                    }
                });
                t.start();
                threads.add(t);
            }
        } finally {
            for (Thread t : threads)
                t.join();
            nodes.forEach(RedisNode::close);
        }
        if (error[0] != null)
            throw error[0];
        List<Object[]> all = new ArrayList<>();
        results.forEach(all::addAll);
        return all;
    }
}
