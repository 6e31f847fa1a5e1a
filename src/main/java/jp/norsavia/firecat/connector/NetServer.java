/*
 * A Connector that can also be rebuilt, and that exposes its port, worker count and worker timeout
 * in milliseconds as read/write properties.
 */
package jp.norsavia.firecat.connector;

import jp.norsavia.util.IRebuildableObj;

public interface NetServer extends Connector, IRebuildableObj
{
    int getPort();
    void setPort(int port);
    int getWorker_count();
    void setWorker_count(int worker_count);
    int getWorker_timeout_ms();
    void setWorker_timeout_ms(int worker_timeout_ms);
}
