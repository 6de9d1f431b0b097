/*
 * Source config for uploaded files. The FileItem objects are stored as the locations themselves,
 * not as path strings, and the config reports source type FI. FISourceReader later casts each
 * location back to FileItem.
 */
package com.a9.cloudsearch.fi;

import com.a9.cloudsearch.csimport.CSImportDataSourceConfig;
import com.a9.cloudsearch.csimport.CSImportDataSourceConfigImplBase;

import org.apache.commons.fileupload.FileItem;

/**
 * Configuration for reading uploaded files; the FileItems are the locations.
 */
public class FISourceConfig extends CSImportDataSourceConfigImplBase {

    public FISourceConfig(FileItem[] fileItems) {
        setLocations(fileItems);
    }

    @Override
    public CSImportDataSourceConfig.SourceType getSourceType() {
        return CSImportDataSourceConfig.SourceType.FI;
    }
}
