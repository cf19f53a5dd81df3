package com.caldarel.barcodelabel.workflow.data;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.function.Function;

/**
 * A read-only list made of runs, each one value repeated a count of times. A batch of a million
 * labels from a thousand rows holds a thousand values, never a million elements.
 */
public final class RepeatedList<T> extends AbstractList<T> implements RandomAccess {

    private final List<T> values;
    /** Exclusive end index of each run, ascending. */
    private final int[] ends;

    private RepeatedList(List<T> values, int[] ends) {
        this.values = values;
        this.ends = ends;
    }

    /** Run i repeats values[i] counts[i] times; counts must be positive and sum to an int. */
    public static <T> RepeatedList<T> of(List<? extends T> values, List<Integer> counts) {
        if (values.size() != counts.size()) {
            throw new IllegalArgumentException("each value needs one count");
        }
        int[] ends = new int[counts.size()];
        int total = 0;
        for (int run = 0; run < ends.length; run++) {
            int count = counts.get(run);
            if (count <= 0) {
                throw new IllegalArgumentException("run counts must be positive");
            }
            total = Math.addExact(total, count);
            ends[run] = total;
        }
        return new RepeatedList<>(List.copyOf(values), ends);
    }

    /** Keeps the runs of a RepeatedList (it is already immutable) and copies any other list. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> copyOf(List<? extends T> list) {
        return list instanceof RepeatedList<?> repeated ? (List<T>) repeated : List.copyOf(list);
    }

    /** Maps each run's value once for a RepeatedList; maps and copies every element otherwise. */
    public static <T, R> List<R> mapCopy(List<? extends T> list, Function<? super T, ? extends R> mapping) {
        if (list instanceof RepeatedList<? extends T> repeated) {
            return new RepeatedList<>(repeated.values.stream().<R>map(mapping).toList(), repeated.ends);
        }
        return list.stream().<R>map(mapping).toList();
    }

    /** One entry per run. */
    public List<T> values() {
        return values;
    }

    public int runEnd(int run) {
        return ends[run];
    }

    public boolean hasSameRuns(RepeatedList<?> other) {
        return Arrays.equals(ends, other.ends);
    }

    @Override
    public T get(int index) {
        Objects.checkIndex(index, size());
        int found = Arrays.binarySearch(ends, index);
        // An index equal to a run's end is the first element of the next run.
        return values.get(found >= 0 ? found + 1 : -found - 1);
    }

    @Override
    public int size() {
        return ends.length == 0 ? 0 : ends[ends.length - 1];
    }

    /** Walks the runs rather than every element. */
    @Override
    public int indexOf(Object value) {
        for (int run = 0; run < ends.length; run++) {
            if (Objects.equals(values.get(run), value)) {
                return run == 0 ? 0 : ends[run - 1];
            }
        }
        return -1;
    }
}
