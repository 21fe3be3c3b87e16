/*
 * Declares an empty package-private class with no members.
 */
package cyvatix;

class statusLabel
{
}
