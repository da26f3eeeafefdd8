// Stand-in for Minecraft's thread executor (class_1255): only the members this mod calls.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

// Tasks from the owning thread run at once; tasks from other threads wait for runTasks().
public abstract class class_1255<R extends Runnable> implements Executor {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread thread = Thread.currentThread();

    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }

    @Override
    public void execute(Runnable task) {
        if (method_18854()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }
}
