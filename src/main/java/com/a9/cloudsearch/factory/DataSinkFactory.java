/*
 * Builds the sink for an import, chosen by the runtime class of its config. The XML set-up errors
 * a sink constructor can raise are turned into IOException, so callers deal with one checked type.
 */
package com.a9.cloudsearch.factory;

import com.a9.cloudsearch.cs.CSDomainSink;
import com.a9.cloudsearch.cs.CSDomainSinkConfig;
import com.a9.cloudsearch.csimport.CSImportDataSinkConfig;
import com.a9.cloudsearch.csimport.DataSink;
import com.a9.cloudsearch.fs.FSDataSink;
import com.a9.cloudsearch.fs.FSSinkConfig;
import com.a9.cloudsearch.s3.S3DataSink;
import com.a9.cloudsearch.s3.S3SinkConfig;

import java.io.IOException;

import javax.xml.transform.TransformerConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class DataSinkFactory {
    private static final Logger log = Logger.getLogger(DataSinkFactory.class);

    /**
     * The runtime class of the config picks the sink; subclasses are tested before FSSinkConfig,
     * which they extend. A config of any other class is logged as an error and yields null.
     */
    public static DataSink getDataSink(CSImportDataSinkConfig sinkConfig) throws IOException {
        try {
            if (sinkConfig instanceof CSDomainSinkConfig) {
                log.debug("Creating domain data sink");
                return new CSDomainSink((CSDomainSinkConfig) sinkConfig);
            } else if (sinkConfig instanceof S3SinkConfig) {
                log.debug("Creating S3 data sink");
                S3SinkConfig s3Config = (S3SinkConfig) sinkConfig;
                // The S3 sink is handed the client that the config itself holds, so how that
                // client is built is decided on the config, not here.
                return new S3DataSink(s3Config, s3Config.getS3Client());
            } else if (sinkConfig instanceof FSSinkConfig) {
                log.debug("Creating filesystem data sink");
                return new FSDataSink((FSSinkConfig) sinkConfig);
            }
        } catch (TransformerConfigurationException | SAXException e) {
            // The original exception is kept as the cause, so its message and stack survive the
            // wrapping.
            throw new IOException(e);
        }
        // A null config also ends up here, since instanceof is false for null, so it yields null
        // rather than an exception.
        log.error("No valid data sink found");
        return null;
    }
}
