/*
 * Text checks on caller numbers.
 */
package text;

public final class NumberText {

    private NumberText() {
    }

    /** A number with no digit in it, the empty one included, is a hidden caller. */
    public static boolean isHidden(String number) {
        return number.chars().noneMatch(Character::isDigit);
    }
}
