/*
 * Marker interface: a resource entry that holds class bytes.
 */
package jp.norsavia.firecat.loader;

public interface IClassEntry extends IResourceEntry{
}
