package com.a9.cloudsearch.dynamodb.read;

import com.a9.cloudsearch.dynamodb.DynamoDBItem;
import com.amazonaws.services.dynamodb.model.Key;

/**
 * Reads the items of a table one at a time.
 */
public interface DynamoDBRecordReader {

    /**
     * Moves to the next item; false when there is none left to read.
     */
    public boolean nextKeyValue();

    public Key getCurrentKey();

    public DynamoDBItem getCurrentValue();
}
