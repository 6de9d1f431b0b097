/*
 * Drops a source document when filtering is on and its modified time is earlier than the
 * configured filter timestamp; every other document passes through unchanged.
 */
package com.a9.cloudsearch.common;

import com.a9.cloudsearch.csimport.CSImportDataSourceConfig;
import com.a9.cloudsearch.csimport.SourceDocument;
import com.a9.cloudsearch.csimport.SourcePreprocessor;

import org.apache.log4j.Logger;

public class TimeFilteringPreprocessor implements SourcePreprocessor {

    private CSImportDataSourceConfig sourceConfig;
    private static final Logger log = Logger.getLogger(TimeFilteringPreprocessor.class);

    public TimeFilteringPreprocessor (CSImportDataSourceConfig sourceConfig) {
        this.sourceConfig = sourceConfig;
    }
    @Override
    /**
     * Drops documents modified before the filter timestamp when filtering is enabled.
     */
    public SourceDocument process(SourceDocument doc) {
        // The comparison is strict, so a document modified exactly at the filter timestamp is
        // kept; returning null tells the importer to skip the document.
        if(sourceConfig.isFilteringNeeded() &&  sourceConfig.getFilterTimestamp() > doc.getSourceMetadata().getModifiedTime()) {
            log.info("Skipping older document:"+doc.getSourceMetadata().getLocation());
            return null;
        }
        return doc;
    }

}
