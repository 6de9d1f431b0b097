/*
 * Matches a source config's runtime class to a reader, testing S3, DynamoDB, file system and
 * stream configs in that order and casting to the matched config class. A config that matches none
 * of them, null included (instanceof is false for null), is logged as an error and yields null, so
 * callers must check the result.
 */
package com.a9.cloudsearch.factory;

import com.a9.cloudsearch.csimport.CSImportDataSourceConfig;
import com.a9.cloudsearch.csimport.SourceReader;
import com.a9.cloudsearch.ddb.DynamoDBSourceConfig;
import com.a9.cloudsearch.ddb.DynamoDBSourceReader;
import com.a9.cloudsearch.fi.FISourceConfig;
import com.a9.cloudsearch.fi.FISourceReader;
import com.a9.cloudsearch.fs.FSSourceConfig;
import com.a9.cloudsearch.fs.FSSourceReader;
import com.a9.cloudsearch.s3.RetryingS3Client;
import com.a9.cloudsearch.s3.S3SourceConfig;
import com.a9.cloudsearch.s3.S3SourceReader;
import com.amazonaws.services.s3.AmazonS3;

import org.apache.log4j.Logger;

public class SourceReaderFactory {
	private static final Logger log = Logger.getLogger(SourceReaderFactory.class);
	
    public static SourceReader getSourceReader(CSImportDataSourceConfig sourceConfig){
    	SourceReader sourceReader = null;
    	if (sourceConfig instanceof S3SourceConfig) {
			log.debug("Creating S3 source reader");
			// Use retrying client by default
			S3SourceConfig sConfig = (S3SourceConfig) sourceConfig;
			AmazonS3 s3Client = sConfig.getS3Client();
			// The reader gets the config's S3 client wrapped in RetryingS3Client. The config is
			// not updated, so it still holds the unwrapped client.
			s3Client = new RetryingS3Client(s3Client);
			sourceReader = new S3SourceReader(sConfig, s3Client);
		} else if (sourceConfig instanceof DynamoDBSourceConfig) {
			log.debug("Creating DynamoDB source reader");
			sourceReader = new DynamoDBSourceReader((DynamoDBSourceConfig) sourceConfig);
		} else if (sourceConfig instanceof FSSourceConfig) {
			log.debug("Creating filesytem source reader");
			sourceReader = new FSSourceReader((FSSourceConfig) sourceConfig);
		} else if (sourceConfig instanceof FISourceConfig) {
			log.debug("Creating stream source reader");
			sourceReader = new FISourceReader((FISourceConfig) sourceConfig);
		} else {
			log.error("No valid source reader found");
		}          
        return sourceReader;
    }    
}
