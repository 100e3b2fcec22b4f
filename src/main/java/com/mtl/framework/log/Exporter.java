package com.mtl.framework.log;

/**
 * Receives every MLog record once registered with MLog.addExporter.
 */
public abstract class Exporter {

    public abstract void log(int level, String tag, String[] keys, String[] values, long time);
}
