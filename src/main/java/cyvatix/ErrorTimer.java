/*
 * Declares an empty public class that holds no fields, state or methods.
 */
package cyvatix;

public class ErrorTimer {
}
