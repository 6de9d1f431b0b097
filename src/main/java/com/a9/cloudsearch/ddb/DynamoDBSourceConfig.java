package com.a9.cloudsearch.ddb;

import com.a9.cloudsearch.csimport.CSImportDataSourceConfig;
import com.a9.cloudsearch.csimport.CSImportDataSourceConfigImplBase;
import com.amazonaws.auth.AWSCredentials;

/**
 * The Class DynamoDBSourceConfig.
 */
public class DynamoDBSourceConfig extends CSImportDataSourceConfigImplBase {
    
    /**
     * Fields with no initializer start as null, 0 or 0f. The table-name-only constructor leaves
     * all of them that way.
     */
    private AWSCredentials awsCredentials;
    private String tableName;
    private long numOfRowsToRead;
    /**
     * Starts at 0. Only the eight-argument constructor rejects a negative value; setTimeToRead
     * stores any value it is given.
     */
    private long timeToRead = 0L;
    private String startHashKey;
    private String startRangeKey;
    private float dynamodbReadPercent;
    private String region;
    
    /**
     * Instantiates a new dynamo db source config.
     *
     * @param tableName the table name
     */
    public DynamoDBSourceConfig(String tableName) {
        // Only the table name is set; credentials, keys and region stay null and the counts stay
        // zero.
        super();
        this.tableName = tableName;
    }
    
    /**
     * Instantiates a new dynamo db source config.
     *
     * @param awsCredentials the aws credentials
     * @param tableName the table name
     * @param numOfRowsToRead the num of rows to read
     * @param startHashKey the start hash key
     * @param startRangeKey the start range key
     * @param dynamodbReadPercent the dynamodb read percent
     * @param region the region
     */
    public DynamoDBSourceConfig(AWSCredentials awsCredentials, String tableName, long numOfRowsToRead, String startHashKey,
			String startRangeKey, float dynamodbReadPercent, String region) {
    	// This overload leaves timeToRead at its initial value of 0.
    	this.awsCredentials = awsCredentials;
		this.tableName = tableName;
		this.numOfRowsToRead = numOfRowsToRead;
		this.startHashKey = startHashKey;
		this.startRangeKey = startRangeKey;
		this.dynamodbReadPercent = dynamodbReadPercent;
		this.region = region;
	}

	/**
	 * Instantiates a new dynamo db source config.
	 *
	 * @param awsCredentials the aws credentials
	 * @param tableName the table name
	 * @param numOfRowsToRead the num of rows to read
	 * @param timeToRead the time to read
	 * @param startHashKey the start hash key
	 * @param startRangeKey the start range key
	 * @param dynamodbReadPercent the dynamodb read percent
	 * @param region the region
	 */
	public DynamoDBSourceConfig(AWSCredentials awsCredentials, String tableName, long numOfRowsToRead, long timeToRead, String startHashKey,
			String startRangeKey, float dynamodbReadPercent, String region) {
		this.awsCredentials = awsCredentials;
		this.tableName = tableName;
		this.numOfRowsToRead = numOfRowsToRead;
		// Fields are assigned before this check, but the throw abandons the half-built object, so
		// none of them are ever seen.
		if(timeToRead<0){
			throw new IllegalArgumentException("timeToRead cannot be <0");
		}
		this.timeToRead = timeToRead;
		this.startHashKey = startHashKey;
		this.startRangeKey = startRangeKey;
		this.dynamodbReadPercent = dynamodbReadPercent;
		this.region = region;
	}
	
	/* (non-Javadoc)
	 * @see com.a9.cloudsearch.csimport.CSImportDataSourceConfig#getSourceType()
	 */
	@Override
	public CSImportDataSourceConfig.SourceType getSourceType() {
		// Overrides the base config's null so callers can tell this config reads from DynamoDB.
		return CSImportDataSourceConfig.SourceType.DDB;
	}
    
    /**
     * Gets the credentails.
     *
     * @return the credentails
     */
    public AWSCredentials getCredentails() {
		// DynamoDBSourceReader calls this exact method name, so a rename must update it too.
		return awsCredentials;
	}

	/**
	 * Sets the credentials.
	 *
	 * @param awsCredentials the new credentials
	 */
	public void setCredentials(AWSCredentials awsCredentials) {
		this.awsCredentials = awsCredentials;
	}

	/**
	 * Gets the table name.
	 *
	 * @return the table name
	 */
	public String getTableName() {
        return tableName;
    }
    
    /**
     * Sets the table name.
     *
     * @param tableName the new table name
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

	/**
	 * Gets the num of rows to read.
	 *
	 * @return the num of rows to read
	 */
	public long getNumOfRowsToRead() {
		return numOfRowsToRead;
	}

	/**
	 * Sets the num of rows to read.
	 *
	 * @param numOfRowsToRead the new num of rows to read
	 */
	public void setNumOfRowsToRead(long numOfRowsToRead) {
		this.numOfRowsToRead = numOfRowsToRead;
	}

	/**
	 * Gets the time to read.
	 *
	 * @return the time to read
	 */
	public long getTimeToRead() {
		return timeToRead;
	}

	/**
	 * Sets the time to read.
	 *
	 * @param timeToRead the new time to read
	 */
	public void setTimeToRead(long timeToRead) {
		this.timeToRead = timeToRead;
	}

	/**
	 * Gets the start hash key.
	 *
	 * @return the start hash key
	 */
	public String getStartHashKey() {
		return startHashKey;
	}

	/**
	 * Sets the start hash key.
	 *
	 * @param startHashKey the new start hash key
	 */
	public void setStartHashKey(String startHashKey) {
		this.startHashKey = startHashKey;
	}

	/**
	 * Gets the start range key.
	 *
	 * @return the start range key
	 */
	public String getStartRangeKey() {
		return startRangeKey;
	}

	/**
	 * Sets the start range key.
	 *
	 * @param startRangeKey the new start range key
	 */
	public void setStartRangeKey(String startRangeKey) {
		this.startRangeKey = startRangeKey;
	}

	/**
	 * Gets the dynamo db read percent.
	 *
	 * @return the dynamo db read percent
	 */
	public float getDynamoDBReadPercent() {
		// Passed to DynamoDBSerialReader.getReader as is; no range is enforced here.
		return dynamodbReadPercent;
	}

	/**
	 * Sets the dynamo db read percent.
	 *
	 * @param dynamodbReadPercent the new dynamo db read percent
	 */
	public void setDynamoDBReadPercent(float dynamodbReadPercent) {
		this.dynamodbReadPercent = dynamodbReadPercent;
	}

	/**
	 * Gets the region.
	 *
	 * @return the region
	 */
	public String getRegion() {
		return region;
	}

	/**
	 * Sets the region.
	 *
	 * @param region the new region
	 */
	public void setRegion(String region) {
		this.region = region;
	}    
}
