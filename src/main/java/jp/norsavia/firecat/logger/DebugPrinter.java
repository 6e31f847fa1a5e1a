/*
 * Declares an empty public class in the logger package with no fields or methods.
 */
package jp.norsavia.firecat.logger;

public class DebugPrinter {

}
