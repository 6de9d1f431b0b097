/*
 * Sends each output batch to a CloudSearch domain endpoint when that batch's stream is closed. The
 * constructor copies the endpoint, format, user agent, retry settings and uploader from the sink
 * config. next() hands these to a fresh CSDomainOutputStream, which buffers the written bytes in
 * memory and passes them to the uploader's sendWithRetry on close. Nothing is sent until close is
 * called.
 */
package com.a9.cloudsearch.cs;

import com.a9.cloudsearch.fs.FSDataSink;
import com.a9.cloudsearch.service.util.CSDataUploader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.xml.transform.TransformerConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 *
 * A DataSink backed by a CloudSearch domain.
 *
 */
public class CSDomainSink extends FSDataSink {

	private static Logger log = Logger.getLogger(CSDomainSink.class);
	private String endPointUrl;
	private String format;
    private String userAgent;
    private int maxRetries;
    private int baseSleep;
    private long repeatedPublishToCSTimeout;
    private CSDataUploader uploader;

	public CSDomainSink(CSDomainSinkConfig sConfig)
			throws TransformerConfigurationException, SAXException {
		super(sConfig);
		endPointUrl = sConfig.getOutputLocation();
		format = sConfig.getOutputFormat().toString();
        userAgent = sConfig.getUserAgent();
        maxRetries = sConfig.getMaxRetries();
        baseSleep = sConfig.getBaseSleep();
        repeatedPublishToCSTimeout = sConfig.getRepeatedPublishToCSTimeout();
        uploader = sConfig.getCSDataUploader();
        // A config that names no uploader, such as the one-argument one, gets a plain one.
        if (uploader == null) {
            uploader = new CSDataUploader();
        }
	}

	/**
	 * One instance serves one batch, and write only appends to an in-memory buffer, so the whole
	 * batch is held in memory until close.
	 */
	class CSDomainOutputStream extends OutputStream {

        private static final int MAX_RETRIES = 4;
        private static final int BASE_SLEEP = 10;
        /**
         * Negative values given to the constructor leave these defaults in place. The config uses
         * -1 to mean unset, so a config built without retry settings gets 4 retries and a base
         * sleep of 10.
         */
        private int maxRetries = MAX_RETRIES;
        private int baseSleep = BASE_SLEEP;
		private ByteArrayOutputStream out;
		private String format;
		private String endPointUrl;
        private String userAgent;
        private long repeatedPublishToCSTimeout;

		public CSDomainOutputStream(String endPointUrl, String outputFormat, int maxRetries,
                                    int baseSleep, long repeatedPublishToCSTimeout, String userAgent) {
			format = outputFormat;
			out = new ByteArrayOutputStream();
			this.endPointUrl = endPointUrl;
            this.userAgent = userAgent;
            if( maxRetries >= 0) {
                this.maxRetries = maxRetries;
            }
            if( baseSleep >= 0) {
                this.baseSleep = baseSleep;
            }
            this.repeatedPublishToCSTimeout = repeatedPublishToCSTimeout;
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
		}

		/**
		 * Each close performs the upload. An interrupt during a retry sleep is logged, kept on the
		 * thread and thrown as an InterruptedIOException, since the batch was not sent.
		 */
		public void close() throws IOException {
			out.close();
			log.debug("Doc service endpoint: " + endPointUrl);

            try {
                // The buffer is read after it is closed, which works because closing a
                // ByteArrayOutputStream has no effect and toByteArray still returns every byte
                // written.
                uploader.sendWithRetry(
                        endPointUrl, out.toByteArray(),
                        format, maxRetries, baseSleep, userAgent, repeatedPublishToCSTimeout);
            } catch (InterruptedException e) {
                log.warn("Interrupted while sleeping for retry", e);
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while sleeping for retry");
            }
		}
	}

	@Override
	public OutputStream next() {
		return new CSDomainOutputStream(endPointUrl, format, maxRetries, baseSleep,
                repeatedPublishToCSTimeout, userAgent);
	}

}
