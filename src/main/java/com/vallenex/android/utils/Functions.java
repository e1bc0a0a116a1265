package com.vallenex.android.utils;

import com.vallenex.android.utils.async.Present;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Future;

/**
 * Some useful functions and higher-order functions.
 */
public final class Functions {
    /**
     * Simple (one-argument) function.
     * @param <Result> the result's type.
     * @param <Param> the parameter's type.
     */
    public static interface F1<Result, Param> {
        /**
         * Implementations decide their own null handling; callers in this file pass every element
         * through unchanged.
         */
        Result apply(Param param);
    }

    /**
     * Two-argument function.
     * @param <Result> the result's type.
     * @param <Param1> the first parameter's type.
     * @param <Param2> the second parameter's type.
     */
    public static interface F2<Result, Param1, Param2> {
        Result apply(Param1 param1, Param2 param2);
    }

    /**
     * N-args function.
     * @param <Result> the result's type.
     * @param <Param> the parameters' type.
     */
    public static interface FN<Result, Param> {
        Result apply(Param... params);
    }

    /**
     * The default instance of {@link java.util.Random} used for all the dice-rolling.
     */
    private static Random dice;

    /**
     * A simple cons cell, suitable for storing two values of a potentially distinct type in a single value.
     *
     * @param <CAR> the first element's type.
     * @param <CDR> the second element's type.
     */
    public static final class Cell<CAR, CDR> {
        /**
         * The CAR element.
         */
        private final CAR car;

        /**
         * The CDR element.
         */
        private final CDR cdr;

        /**
         * Simple constructor, creates and populates the cons cell.
         *
         * @param car the CAR element.
         * @param cdr the CDR element.
         */
        public Cell(CAR car, CDR cdr) {
            this.car = car;
            this.cdr = cdr;
        }

        /**
         * Returns the CAR element passed to the constructor.
         *
         * @return the CAR element.
         */
        public CAR car() {
            return car;
        }

        /**
         * Returns the CDR element passed to the constructor.
         *
         * @return the CDR element.
         */
        public CDR cdr() {
            return cdr;
        }
    }

    /**
     * Filters the provided collection with given predicate, returns the matching elements.
     *
     * @param filter the predicate
     * @param from the collection to be filtered
     * @param <E> the collection's type
     * @return the collection of element matching the predicate.
     */
    public static <E> List<E> filter(F1<Boolean, E> filter, Collection<E> from) {
        // The capacity is sized to the source, which bounds the number of matches, and the
        // source's iteration order is kept.
        ArrayList<E> result = new ArrayList<E>(from.size());

        for (E e : from) {
            // The Boolean result is unboxed, so a predicate returning null throws
            // NullPointerException here.
            if (filter.apply(e)) {
                result.add(e);
            }
        }

        return result;
    }

    /**
     * Maps the provided collection, using the provided function.
     *
     * @param mapper the function.
     * @param from the collection to be mapped.
     * @param <O> the result's type.
     * @param <I> the source collection's type.
     * @return the resulting list.
     */
    public static <O, I> List<O> map(F1<O, I> mapper, Collection<? extends I> from) {
        List<O> result = new ArrayList<O>(from.size());

        for (I e : from) {
            result.add(mapper.apply(e));
        }

        return result;
    }

    /**
     * Returns the predicate with a semantics of "is equals to".
     *
     * @param value the element of the provided type.
     * @param <T> the element's type.
     * @return the predicate
     */
    @SuppressWarnings("unchecked")
    public static <T> F1<Boolean, T> predicate(final T value) {
        return new F1<Boolean, T>() {
            @Override
            public Boolean apply(T arg) {
                // A null value matches only null. A non-null value is compared with
                // value.equals(arg), so arg's own equals is never consulted.
                return (value == null && arg == null ? true :
                        (value != null ? value.equals(arg) : false));
            }
        };
    }


    /**
     * Returns the predicate with a semantics of "is equals to", using given comparator.
     *
     * @param value the element of the provided type.
     * @param comparator the comparator.
     * @param <T> the element's type.
     * @return the predicate
     */
    @SuppressWarnings("unchecked")
    public static <T> F1<Boolean, T> predicate(final T value, final Comparator<T> comparator) {
        return new F1<Boolean, T>() {
            @Override
            public Boolean apply(T arg) {
                // The fixed value is always the comparator's first argument and the tested element
                // the second. Null handling is left to the comparator.
                return comparator.compare(value, arg) == 0;
            }
        };
    }

    /**
     * Creates a new {@link com.vallenex.android.utils.Functions.Cell}.
     *
     * @param car the CAR element.
     * @param cdr the CDR element.
     * @param <CAR> the CAR's type.
     * @param <CDR> the CDR's type.
     * @return the cell instance.
     */
    public static <CAR, CDR> Cell<CAR, CDR> cons(CAR car, CDR cdr) {
        return new Cell<CAR, CDR>(car, cdr);
    }

    /**
     * A higher-order function delaying the thread execution for given time period.
     *
     * @param time the time period
     * @param <T> the function's parameter and result type.
     * @return the delaying function.
     */
    public static <T> F1<T, T> sleep(final long time) {
        return new F1<T, T>() {
            @Override
            public T apply(T arg) {
                try {
                    // An interruption ends the wait early and is swallowed. The argument is still
                    // returned, and the thread's interrupted status stays cleared.
                    Thread.sleep(time);
                } catch (InterruptedException e) {}

                return arg;
            }
        };
    }

    /**
     * Constructs an instance of Russian-roulette function over provided chambers.
     *
     * @param chambers the chambers.
     * @param <T> the function's parameter and result type.
     * @return the function.
     */
    public static <T> F1<T, T> russianRoulette(final int chambers) {
        // Checked once at construction, so apply never sees a count below 1.
        if (chambers < 1) {
            throw new IllegalArgumentException("Not enough chambers: " + chambers);
        }

        return new F1<T, T>() {
            @Override
            public T apply(T arg) {
                // With one chamber every call throws. With 6 chambers, nextInt(6) yields 0 one
                // time in six, so each call throws with probability 1/6.
                if (chambers == 1 || dice().nextInt(chambers) == 0) {
                    throw new RuntimeException("The Russian roulette backfired!");
                }

                return arg;
            }
        };
    }

    /**
     * Simple getter of {@link Random} instance, used for all the dice throws in utility code.
     *
     * @return the common random generator.
     */
    private static Random dice() {
        // Created on first use and then shared by every caller of dice().
        if (dice == null) {
            dice = new Random();
        }
        return dice;
    }

    /**
     * Collects multiple lists into a single new list.
     *
     * @param lists the lists to be combined
     * @param <T> the lists' type.
     * @return the resulting list
     */
    public static <T> List<T> collect(List<T> ... lists) {
        List<T> result = new ArrayList<T>();
        // Lists are appended in argument order, with duplicates kept. A null list makes addAll
        // throw.
        for (List<T> list : lists) {
            result.addAll(list);
        }
        return result;
    }

    /**
     * Concatenates the lists of the given futures in argument order, blocking on each in turn.
     */
    public static class Collector<T> implements FN<Future<List<T>>, Future<List<T>>> {

        @Override
        public Future<List<T>> apply(Future<List<T>> ... futures) {
            List<T> result = new ArrayList<>();
            for (Future<List<T>> future : futures) {
                try {
                    result.addAll(future.get());
                } catch (Exception e) { //catches e.g. exceptions during the execution
                    // On the first failure the failing future itself is returned, so the caller's
                    // get() reports that error. Results gathered so far are discarded.
                    return future;
                }
            }

            return new Present<>(result);
        }
    }

    public static class Filter<O, I> implements F1<List<O>, List<I>> {

        private Class<O> type;

        public Filter(Class<O> type) {
            this.type = type;
        }

        @Override
        public List<O> apply(List<I> from) {
            List<O> to = new ArrayList<>();

            for (I object : from) {
                // Keeps elements whose runtime class is type or a subtype of it, which makes the
                // unchecked cast below hold. A null element throws here.
                if (type.isAssignableFrom(object.getClass())) {
                    to.add((O) object);
                }
            }

            // The returned list is read-only.
            return Collections.unmodifiableList(to);
        }
    }
}
