/*
 * Pairs the source config with the sink config of one import. Both are stored as given, with no
 * null check and no setters, so they are fixed for the life of the object.
 */
package com.a9.cloudsearch.csimport;

/**
 * The source and the sink of one import.
 */
public class PipelineConfig {

    private CSImportDataSourceConfig sourceConfig;
    private CSImportDataSinkConfig sinkConfig;

    public PipelineConfig(CSImportDataSourceConfig sourceConfig, CSImportDataSinkConfig sinkConfig) {
        this.sourceConfig = sourceConfig;
        this.sinkConfig = sinkConfig;
    }

    public CSImportDataSourceConfig getSourceConfig() {
        return sourceConfig;
    }

    public CSImportDataSinkConfig getSinkConfig() {
        return sinkConfig;
    }
}
