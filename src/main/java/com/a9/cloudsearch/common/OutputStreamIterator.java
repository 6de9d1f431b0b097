package com.a9.cloudsearch.common;

import java.io.OutputStream;
import java.util.Iterator;

/**
 * Hands out the output streams that OutputStreamDataSink writes its batches to, one per batch.
 */
public abstract class OutputStreamIterator implements Iterator<OutputStream> {
}
