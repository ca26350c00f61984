/* Stand-in for the host engine's Numberer_en, with only the members this project calls. */
package net.sf.saxon.expr.number;

public class Numberer_en {

    private static final String[] UNITS = {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight",
            "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen",
            "nineteen"};
    private static final String[] TENS = {"", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty",
            "ninety"};

    /** The number in English words, the first capitalized, as in "Two hundred and five". */
    public String toWords(long number) {
        String words = words(number);
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    private static String words(long n) {
        if (n < 0) {
            return "minus " + words(-n);
        } else if (n < 20) {
            return UNITS[(int) n];
        } else if (n < 100) {
            return TENS[(int) n / 10] + (n % 10 == 0 ? "" : " " + UNITS[(int) n % 10]);
        } else if (n < 1000) {
            return UNITS[(int) n / 100] + " hundred" + (n % 100 == 0 ? "" : " and " + words(n % 100));
        } else if (n < 1_000_000) {
            return words(n / 1000) + " thousand" + (n % 1000 == 0 ? "" : (n % 1000 < 100 ? " and " : " ") + words(n % 1000));
        }
        // Everything at or above a million is counted in millions here, so 2,000,000,000 gives
        // "two thousand million"; Saxon's English numberer also names billions.
        return words(n / 1_000_000) + " million" + (n % 1_000_000 == 0 ? "" : " " + words(n % 1_000_000));
    }
}
