/*
 * Empty class with no fields, constructors or methods beyond the defaults.
 */
package jp.norsavia.firecat.nsp;

public class NspTemplate
{
}
