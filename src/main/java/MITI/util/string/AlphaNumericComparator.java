/*
 * Orders strings so that two strings with the same prefix and trailing digits compare by the
 * numeric value of those digits. Any other pair falls back to plain string order, with or without
 * case. The two shared instances differ only in ignoreCase.
 */
package MITI.util.string;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlphaNumericComparator implements Comparator<String>{
    /** Comparison is case sensitive */
    public static final AlphaNumericComparator CASE_SENSITIVE = new AlphaNumericComparator(false);

    /** Comparison is case insensitive */
    public static final AlphaNumericComparator CASE_INSENSITIVE = new AlphaNumericComparator(true);

    /**
     * Private constructor
     *
     * @param ignoreCase
     */
    private AlphaNumericComparator(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }


    public int compare(String s1, String s2) {
        if (s1 == null || s1.isEmpty()) {
            // Null and empty count as equal, and they sort before any non-empty string.
            return s2 == null || s2.isEmpty() ? 0 : -1;
        } else if (s2 == null || s2.isEmpty()) {
            return +1;
        }
        int compared = 0;
        if (Character.isDigit(s1.charAt(s1.length() - 1)) &&
            Character.isDigit(s2.charAt(s2.length() - 1))) {
            Matcher m1 = NAME.matcher(s1);
            Matcher m2 = NAME.matcher(s2);
            // The greedy find() takes the whole trailing digit run. For "item9" and "item10" both
            // runs start at 4 and the prefixes match, so 9 < 10 puts "item9" first, where plain
            // order would not. BigInteger keeps very long runs from overflowing.
            if (m1.find() && m2.find() && (m1.start() == m2.start()) &&
                s1.regionMatches(ignoreCase, 0, s2, 0, m1.start())) {
                BigInteger i1 = new BigInteger(m1.group());
                BigInteger i2 = new BigInteger(m2.group());
                compared = i1.compareTo(i2);
                if (compared == 0) {
                   // Values that are equal but written with different digits, such as "a01" and
                   // "a1", are split by their digit text, so "a01" sorts first.
                   compared = ignoreCase ? m1.group().compareToIgnoreCase(m2.group()) : m1.group().compareTo(m2.group());
                }
            } else {
                compared = ignoreCase ? s1.compareToIgnoreCase(s2) : s1.compareTo(s2);
            }
        } else {
            compared = ignoreCase ? s1.compareToIgnoreCase(s2) : s1.compareTo(s2);
        }

       //This is needed to ensure that a.compareTo(b) == 0 iif a.equals(b)
        if (ignoreCase && (compared == 0)) {
            compared = s1.compareTo(s2);
        }

        return compared;
    }


    /**
     * The compare is case sensitive or insensitive
     */
    private boolean ignoreCase;

    private static final Pattern NAME = Pattern.compile("([0-9]+)$");
}
