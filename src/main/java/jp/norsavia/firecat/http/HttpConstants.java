package jp.norsavia.firecat.http;

/**
 * Shared marker of the HTTP workers and HttpHelper; no constant of it is used.
 */
public interface HttpConstants {
}
