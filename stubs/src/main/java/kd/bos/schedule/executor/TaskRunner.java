/*
 * Stand-in for the host platform's scheduler: `TaskRunner <task class> [key=value ...]` creates the
 * task, gathers the key=value arguments as its parameters and calls execute with the thread's context.
 */
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class TaskRunner {
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            throw new IllegalArgumentException("usage: TaskRunner <task class> [key=value ...]");
        }
        AbstractTask task = (AbstractTask) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        Map<String, Object> params = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            params.put(pair[0], pair.length > 1 ? pair[1] : null);
        }
        task.execute(RequestContext.getOrCreate(), params);
    }
}
