package com.a9.cloudsearch.csimport;

import com.a9.cloudsearch.exception.CSSdfParseException;
import com.a9.cloudsearch.factory.DataSinkFactory;
import com.a9.cloudsearch.factory.RecordGeneratorFactory;
import com.a9.cloudsearch.factory.RecordTransformerFactory;
import com.a9.cloudsearch.factory.SdfGeneratorFactory;
import com.a9.cloudsearch.factory.SourcePreprocessorFactory;
import com.a9.cloudsearch.factory.SourceReaderFactory;
import com.a9.cloudsearch.sdf.SdfDocument;
import com.a9.cloudsearch.sdf.handlers.SdfDocumentHandler;
import com.a9.cloudsearch.sdf.parsers.SdfParser;
import com.a9.cloudsearch.sdf.parsers.SdfParserFactory;
import com.a9.cloudsearch.service.util.ApiVersion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * read from various sources assembled in sdf data format according to configuration
 */
public class CSDataImporter {

	private static Logger log = Logger.getLogger(CSDataImporter.class);
	private DataSink dataSink = null;
    /**
     * Set before any exception at the end of importData, so it is valid after a failed import too.
     */
    private int sourceFilesCount = 0;
	/**
	 * @param pipeConfig the pipeline configuration
	 *
	 */
	public void importData(PipelineConfig pipeConfig)
			throws CSImportConnectionException, IOException, CSProcessSourceException, CSSourceNotFoundException {
	    ApiVersion apiVersion = pipeConfig.getSourceConfig().getApiVersion();
		// Kept in a field because SdfWriteHandler writes to it directly.
		dataSink = DataSinkFactory.getDataSink(pipeConfig.getSinkConfig());
		// construct pipeline objects
        SourceReader sourceReader = SourceReaderFactory.getSourceReader(pipeConfig
                .getSourceConfig());
        List<SourcePreprocessor> preProcessors =
                SourcePreprocessorFactory.getPreprocessors(pipeConfig);
        RecordGenerator generator = RecordGeneratorFactory
                .getRecordGenerator(pipeConfig);
		SdfGenerator sdfGen = SdfGeneratorFactory
				.getSdfGenerator(pipeConfig);
        List <RecordTransformer> transformers = RecordTransformerFactory
                .getTransformers(pipeConfig);
		// Process until no more sources
        List<CSImportParseException> parseExceptions = new ArrayList<CSImportParseException>();
        int numberOfSources = 0;
        // Megabytes to bytes, for example 5 becomes 5 * 1024 * 1024 = 5,242,880. A negative value
        // means no limit.
        long maxSdfSize = pipeConfig.getSinkConfig().getMaxSdfSizeMB() * 1024 * 1024;
        long generatedSDFSizeBytes = 0;
        boolean maxSdfSizeReached = false;
        while (sourceReader.hasNext()) {
            // Counted before preprocessing, so dropped documents still count as sources.
            numberOfSources++;
            Boolean isProbableSDF = false;
            Boolean isFirstRecord = true;
            try {
            SourceDocument doc = sourceReader.next();
            log.info("Processing " + doc.getSourceMetadata().getLocation());
            // if preprocessing leads document to be dropped, then move onto next
            for (SourcePreprocessor preProcessor : preProcessors) {
                // A null from any preprocessor stops the chain and skips the document.
                doc = preProcessor.process(doc);
                if (doc == null) {
                    break;
                }
            }
            if( doc == null) {
                // drop unprocessable documents
                continue;
            }
            // if input is SDF, then pass it through unchanged
            Iterator<IndexableRecord> indexableRecords =
                    generator.generate(doc);
            while (indexableRecords.hasNext()) {
                IndexableRecord record = indexableRecords.next();
                // After a GOOD_SDF result the record is not transformed, because the parser's
                // handler already wrote the parsed documents to the sink.
                if (isFirstRecord || isProbableSDF ) {
                    isFirstRecord = false;
                    SdfConvertStatus sdfConvertStatus = sinkIfSdfSource(doc,
                            record,apiVersion);
                    if (sdfConvertStatus == SdfConvertStatus.GOOD_SDF) {
                        log.info("Detected valid batch '"
                                + doc.getSourceMetadata().getName()
                                + "', no need for conversion.");
                        isProbableSDF = true;
                        // Documents written by SdfWriteHandler are not added to
                        // generatedSDFSizeBytes.
                        continue;
                    } else if (sdfConvertStatus == SdfConvertStatus.PARTIAL_SDF) {
                        CSImportParseException e =
                                new CSImportParseException(
                                        "Detected batch input with invalid syntax, "
                                                + "please check your data.");
                        if (doc != null && doc.getSourceMetadata() != null) {
                            e.setSourceName(doc.getSourceMetadata().getName());
                        }
                        // Some documents of this source were already written. The exception ends
                        // this source and is collected below.
                        throw e;
                    } else {// bad sdf
                        isProbableSDF = false;
                        if (!apiVersion.equals(ApiVersion.V2011)) {
                            log.info("Converting '"
                                    + doc.getSourceMetadata().getName()
                                    + "' as it is not in a CloudSearch "
                                    + "compatible format.");
                        }
                    }
                }
                // Apply all the transformers in the list
                for (RecordTransformer transform:transformers) {
                    try {
                        record = transform.transform(record);
                    } catch (CSImportParseException ce) {
                        if (doc != null && doc.getSourceMetadata() != null)
                            ce.setSourceName(doc.getSourceMetadata().getName());
                        // The source name lets the combined message identify the file. Records
                        // already written stay in the sink.
                        throw ce;
                    }
                } // end of transformer chain
                // pass processed file to sdf generator
                SdfDocument sdfDocument =
                        sdfGen.generateSdf(record);
                // The limit is checked after writing, so the document that crosses it is kept and
                // the total may exceed maxSdfSize.
                try {
                    generatedSDFSizeBytes += dataSink.write(sdfDocument);
                } catch (IOException | CSImportConnectionException e) {
                    // A failed write ends the import, so the sink is closed before it leaves.
                    dataSink.close();
                    throw e;
                }
                if(maxSdfSize < 0){
                    // unlimited size
                    continue;
                } else if (generatedSDFSizeBytes > maxSdfSize) {
                    maxSdfSizeReached = true;
                    //Stop generation of SDF.
                    break;
                }
            }
            } catch (CSImportParseException e) {
                parseExceptions.add(e);
            } catch (RuntimeException re) {
                // report runtime failures as parse errors, preferring the cause's message
                String message = re.getMessage();
                Throwable t = null;
                if ((t = re.getCause()) != null){
                    // The cause's message is preferred, and it may be null.
                    message = t.getMessage();
                }
                CSImportParseException e =
                        new CSImportParseException(message);
                parseExceptions.add(e);
            }
            // Checked outside the try, so reaching the limit also skips the remaining sources.
            if (maxSdfSizeReached) {
                log.info("Completing batch generation after generating "+generatedSDFSizeBytes+" bytes (maxBatchSize = " + maxSdfSize + ").");
                break;
            }
        }

		// Closed before any failure is thrown, so data already written is finished even when some
		// sources failed.
		dataSink.close();
        sourceFilesCount = numberOfSources;
		// Only an empty reader throws here. Sources that were all dropped by preprocessing do not.
		if (numberOfSources == 0) {
			throw new CSSourceNotFoundException("No source found.");
		}
		int parseExceptionsCount = parseExceptions.size();
		// All collected messages are joined, one per line, into a single exception.
		if (parseExceptionsCount > 0) {
			StringBuffer messages = new StringBuffer();
			for (CSImportParseException i: parseExceptions) {
				messages.append("\n" + i.getMessage());
			}
			CSProcessSourceException throwMe = new CSProcessSourceException(messages.toString());
			throwMe.setSourceFilesCount(sourceFilesCount);
			throwMe.setProcessFileFailuresCount(parseExceptionsCount);
			throw throwMe;
		}
	}

	public int getSourceFilesCount() {
		return sourceFilesCount;
	}
	class SdfWriteHandler implements SdfDocumentHandler {
        boolean detectedOneValidDoc = false;

        public boolean hasValidDoc() {
            return detectedOneValidDoc;
        }

		public void add(SdfDocument docToAdd) {
			try {
                // Set before writing, so a failed write still makes a later parse error count as
                // PARTIAL_SDF. A write error ends the parse and, like any runtime failure, is
                // reported by importData with the cause's message.
                detectedOneValidDoc = true;
				dataSink.write(docToAdd);
			} catch (IOException e) {
				log.error("Error writing to datasink: " + e.getMessage());
				throw new RuntimeException(e);
			} catch (CSImportConnectionException e) {
				log.error("Error writing to datasink: " + e.getMessage());
				throw new RuntimeException(e);
			}
		}
	}

	enum SdfConvertStatus {
	    GOOD_SDF,
	    PARTIAL_SDF,
	    BAD_SDF
    }
	/**
	 * If input is already CS SDF compatible then parsing will
	 * succeed and won't throw SdfParsingException . The parsed documents are then
	 * written to the data sink directly.
	 *
	 * @param doc the source document
	 * @param record the first record generated from the document
	 * @param apiVersion the API version used for parsing
	 * @return whether the input was a good, partial or bad batch
	 * @throws IOException
	 */
	private SdfConvertStatus sinkIfSdfSource(SourceDocument doc, IndexableRecord record, ApiVersion apiVersion)
			throws IOException {
		// if content type is XML or JSON then it is worth while to parse it as SDF and fail fast
		if (probableSdf(record)
				&& doc.getSourceContent() != null) {
			SdfWriteHandler handler = new SdfWriteHandler();
			try {
				SdfParser sdfParser = SdfParserFactory.createSdfReader(doc
						.getSourceContent().getContent(), apiVersion);
				sdfParser = sdfParser.withDocumentHandler(handler);
				sdfParser.parse();
                return SdfConvertStatus.GOOD_SDF;

			} catch (CSSdfParseException e) {
                return handleBadSdf(doc, handler);
            } catch (IOException e) {
                return handleBadSdf(doc, handler);
            }
		}
		// Returned when the content type is not a likely batch or the content is absent.
		return SdfConvertStatus.BAD_SDF;
	}

	private SdfConvertStatus handleBadSdf(SourceDocument doc, SdfWriteHandler handler) {
        // A parse failure before any document was delivered means the input is converted as an
        // ordinary document.
        if(!handler.hasValidDoc()) {
            log.debug("Unable to parse the input as a batch, treating '"
                    + doc.getSourceMetadata().getName() + "' as a single document");
            return SdfConvertStatus.BAD_SDF;
        } else {
            log.info("Found errors in batch'"+doc.getSourceMetadata().getName()+
                    "'. \nBatch was partially processed.");
            return SdfConvertStatus.PARTIAL_SDF;
        }
    }

    private boolean probableSdf(IndexableRecord record) {
		// A missing Content-Type is also tried as a batch. Only the first value's media type is
		// compared, ignoring case and parameters, so "text/plain; charset=ISO-8859-1" matches.
		String[] cType = record.getIndexableFields().get("Content-Type");
		String mediaType = cType == null ? null : cType[0].split(";")[0].trim();
		// Ideally we should have just had JSON and XML. But doc files like text/plain might be mislabeled
		return (cType == null ||
                mediaType.equalsIgnoreCase("application/json") ||
                mediaType.equalsIgnoreCase("application/xml")||
                mediaType.equalsIgnoreCase("text/plain"));
	}


}
