/*
 * Lifecycle contract for a connector: start, stop, kill, shutdown, and a query for whether
 * shutdown has happened.
 */
package jp.norsavia.firecat.connector;

public interface Connector
{
    public void start();
    public void stop();
    public void kill();
    public void shutdown();
    public boolean isShutdown();

}
