package com.a9.cloudsearch.fs;

import com.a9.cloudsearch.csimport.CSImportDataSourceConfig;
import com.a9.cloudsearch.csimport.CSImportDataSourceConfigImplBase;

/**
 * Configuration for reading local files. Each location is a file, a folder or a wildcard, as
 * FSListFiles reads it.
 */
public class FSSourceConfig extends CSImportDataSourceConfigImplBase {

    public FSSourceConfig(String[] locations) {
        setLocations(locations);
    }

    @Override
    public CSImportDataSourceConfig.SourceType getSourceType() {
        return CSImportDataSourceConfig.SourceType.FS;
    }
}
