/*
 * Checked exception with an optional message and no state of its own.
 */
package jp.norsavia.firecat.njp;

public class Njp13ParseException extends Exception {
    public Njp13ParseException() {
    }

    public Njp13ParseException(String msg_str) {
        super(msg_str);
    }

}
