/*
 * Parses and orders dotted version numbers such as "1.10.2" as arrays of non-negative integer
 * components. Both constructors reject negative components. The string constructor keeps its input
 * text for toString, while the int constructor leaves that text to be built on the first toString
 * call. compareTo, equals and hashCode all treat missing trailing components as zero, so "1.2" and
 * "1.2.0" compare equal and hash alike.
 */
package com.vallenex.android.utils;

import android.text.TextUtils;

import java.util.Arrays;

public class VersionNumber implements Comparable<VersionNumber> {

    private String str;

    private int[] parts;

    public VersionNumber(final String str) {
        this.str = str;
        // Splitting "1.10.2" gives {"1","10","2"}; an empty or non-numeric component makes
        // parseInt throw NumberFormatException.
        String[] str_parts = str.split("[.]");
        int[] int_parts = new int[ str_parts.length ];
        for (int i = 0; i < str_parts.length; i++) {
            int_parts[i] = Integer.parseInt(str_parts[i]);
            if (int_parts[i] < 0) {
                throw new NumberFormatException("Negative component in version string: " + str);
            }
        }
        this.parts = int_parts;
    }

    public VersionNumber(int ... parts) {
        if (parts.length == 0) {
            throw new IllegalArgumentException("At least one component must be specified");
        }

        for (int i = 0; i < parts.length; i++) {
            if (parts[i] < 0) {
                throw new IllegalArgumentException("Negative component in version sequence: " + Arrays.toString(parts));
            }
        }
        // The varargs array is stored as given; str stays null until toString joins the parts.
        this.parts = parts;
    }

    @Override
    public int compareTo(final VersionNumber another) {
        int[] my_parts = this.parts;
        int[] another_parts = another.parts;

        // Padding the shorter array to the longer length makes 1.2 versus 1.2.0 compare as {1,2,0}
        // versus {1,2,0}, which gives 0.
        int length = Math.max(my_parts.length, another_parts.length);
        my_parts = padZeroes(my_parts, length);
        another_parts = padZeroes(another_parts, length);

        for (int i = 0; i < length; i++) {
            // Components are never negative, so the difference cannot overflow; 1.10 versus 1.9
            // returns 10 - 9 = 1.
            int r = my_parts[i] - another_parts[i];
            if (r != 0) {
                return r;
            }
        }

        return 0;
    }

    public boolean equalOrGreaterThan(final VersionNumber another) {
        return this.compareTo(another) >= 0;
    }

    @Override
    public boolean equals(final Object o) {
        return o != null && o instanceof VersionNumber ? compareTo((VersionNumber) o) == 0 : super.equals(o);
    }

    @Override
    public String toString() {
        // Caches the joined text, so parts {2,0} become "2.0" once and are reused afterwards.
        if (str == null) {
            Integer[] integer_parts = new Integer[parts.length];
            for (int i = 0; i < parts.length; i++) {
                integer_parts[i] = parts[i];
            }
            str = TextUtils.join(".", integer_parts);
        }
        return str;
    }

    @Override
    public int hashCode() {
        // trailing zero components are ignored, as in compareTo()
        int length = parts.length;
        // Trailing zeros are dropped but at least one component is kept, so 1.2.0 and 1.2 both
        // hash {1,2}, matching equals.
        while (length > 1 && parts[length - 1] == 0) {
            length--;
        }
        return Arrays.hashCode(Arrays.copyOf(parts, length));
    }

    int[] getComponents() {
        return parts;
    }

    /**
     * Pads provided array with zeroes it required line-size exceeds boundaries of the
     * array. Simply returns provided array if the line size matches its length.
     *
     * @param input the input array.
     * @param length the required length.
     * @return the new array.
     */
    private static int[] padZeroes(int[] input, int length) {
        // An array of equal length is returned as is; a shorter one is copied into a new
        // zero-filled array of the required length.
        if (input.length != length) {
            if (input.length > length) {
                throw new IllegalArgumentException("Can't pad input to shorter length");
            }
            int[] result = new int[length];
            System.arraycopy(input, 0, result, 0, input.length);
            Arrays.fill(result, input.length, result.length, 0);
            input = result;
        }
        return input;
    }
}
