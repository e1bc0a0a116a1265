package com.vallenex.android.utils;

import com.vallenex.android.ItvList;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Simple utility with methods that can be used as utility functions in the library.
 */
public class ListUtils {

    /**
     * Combines list of list with a static amount of elements from each list.
     *
     * @param nelem the number of elements taken from each of the list, strictly positive
     * @param lists the lists to be combined.
     * @return the new list, filled as appropriate.
     */
    public static List<CommonInfo> combineLists(int nelem, List<CommonInfo>... lists) {
        // With no lists, count is 0 and the else branch yields an empty ItvList.
        int count = lists.length;
        List<CommonInfo> res;

        if (count == 1) {
            // A single list is returned itself, not copied, so later changes to either are shared.
            res = lists[0];
        } else {
            res = new ItvList<>();
            ArrayList<Iterator<CommonInfo>> listIterators = new ArrayList<>(count);
            int eltotal = 0;

            for (int i = 0; i < count; i++) {
                Iterator<CommonInfo> n = lists[i].iterator();
                listIterators.add(n);
                eltotal += lists[i].size();
            }

            // Round-robin: each pass takes up to nelem elements from each list until all are used.
            // For nelem 2 with [a1,a2,a3] and [b1], the result is a1,a2,b1,a3. nelem must be
            // positive; with 0 nothing is ever added and this loop never ends.
            while (res.size() < eltotal) {
                for (int i = 0; i < count; i++) {
                    Iterator<CommonInfo> n = listIterators.get(i);
                    for (int j = 0; j < nelem; j++) {
                        if (n.hasNext()) {
                            res.add(n.next());
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Reorders list of objects, grouping the elements by type.
     * @param toSort list to be sorted
     * @param orderBy varargs array of types, defines the order of output in the list.
     * @return the new list.
     */
    public static <E extends CommonInfo > List<E> sortListByType(List<E> toSort, ItvObjectType... orderBy) {
        ItvList<E> res = new ItvList<>(toSort.size());
        // Elements whose type is absent from orderBy are dropped, and a type listed twice is added
        // twice. Relative order within a type is kept.
        for (ItvObjectType type : orderBy) {
            for (E element : toSort) {
                if (element.getType() == type) {
                    res.add(element);
                }
            }
        }
        return res;
    }

    /**
     * Filters list of objects extended from {@link CommonInfo} class with predicate.
     * @param toFilter list to be filtered.
     * @param predicate predicate (F1 class); should return true if element should be in the output, false otherwise.
     * @param <E> objects type. Should extend {@link CommonInfo} class.
     * @return the new filtered list.
     */
    public static <E extends CommonInfo> List<E> filter(List<E> toFilter, Functions.F1<Boolean, E> predicate) {
        ItvList<E> res = new ItvList<>(toFilter.size());
        for (E element : toFilter) {
            if (predicate.apply(element)) {
                res.add(element);
            }
        }
        return res;
    }

    public static String toString(Object[] array){
        // Lists the array's elements, or gives "null" for a null array.
        return Arrays.toString(array);
    }
}
