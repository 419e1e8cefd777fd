package common.util.text;

/**
 * Splits a text at one separator character and keeps empty tokens: "F5\t\tCONTROL+C" gives "F5", ""
 * and "CONTROL+C", and an empty text gives one empty token.
 */
public class Tokenizer {
    private final String text;
    private final char separator;
    private int position;

    public Tokenizer(String text, char separator) {
        this.text = text;
        this.separator = separator;
    }

    public boolean hasMoreTokens() {
        return position <= text.length();
    }

    public String nextToken() {
        int end = text.indexOf(separator, position);
        if (end < 0) {
            end = text.length();
        }
        String token = text.substring(position, end);
        position = end + 1;
        return token;
    }
}
