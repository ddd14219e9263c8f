/*
 * Orders threads so that the thread given at construction sorts after all others, and the rest
 * sort by name in descending order.
 */
package anr;

import java.util.Comparator;

/**
 * anr应用分析： 使用给定的线程进行比较，线程名对比
 * <p>
 */
public final class ThreadOrderComparator implements Comparator {
    public Thread thread;

    public ThreadOrderComparator(Thread thread) {
        this.thread = thread;
    }

    @Override
    public final int compare(Object obj, Object anotherObj) {
        Thread thread1 = (Thread) obj;
        Thread thread2 = (Thread) anotherObj;
        if (thread1 == thread2) {
            return 0;
        }

        if (thread1 == this.thread) {
            return 1;
        }

        if (thread2 == this.thread) {
            return -1;
        }

        // The arguments are swapped for descending order: names "a" and "b" compare as positive,
        // so "b" comes first.
        return thread2.getName().compareTo(thread1.getName());
    }
}
