package com.a9.cloudsearch.csimport;

import com.a9.cloudsearch.service.util.ApiVersion;
import com.a9.cloudsearch.utils.CSImportConstants;

import java.util.Set;

public interface CSImportDataSourceConfig {
    enum SourceType {

        FS,
        S3,
        FI,
        DDB,
        Mysql,
        Lucene,
        Config,
        Sdf
    }
    enum SourceReadType{
        Serial,
        Parallel
    }
	public ApiVersion getApiVersion();;
    public SourceType getSourceType();
	public Object[] getLocations();
	public boolean isMetadataEnabled();
	public boolean isContentEnabled();
	public boolean isFilteringNeeded();
    /**
     * Used only when isFilteringNeeded is true. Documents modified strictly before it are dropped.
     */
    public long getFilterTimestamp();
    /**
     * Prepended to every docid before normalization, so it is sanitized and counts toward the
     * 128-character limit.
     */
    public String getDocIdPrefix();
    /**
     * Boxed so that null means no override. A non-null value replaces every record's version.
     */
    public Long getVersion();

    /**
	 * @return the CSV Treatment for this data source
	 */
	public CSImportConstants.CSVTreatment getCSVTreatment();

    /**
	 * @return the CSV Multi Values Fields
	 */
	public Set<String> getMultiValuedFields();

    /**
	 * @return the CSV Field Delimiter
	 */
	public char getCSVFieldDelim();

    /**
	 * @return the CSV Field Comment char
	 */
	public char getCSVCommentChar();

    /**
	 * @return the CSV Field encaps
	 */
	public char getCSVEncaps();
}
