import com.a9.cloudsearch.csimport.CSDataImporter;
import com.a9.cloudsearch.csimport.PipelineConfig;
import com.a9.cloudsearch.fs.FSSinkConfig;
import com.a9.cloudsearch.fs.FSSourceConfig;

import java.io.File;
import java.util.Arrays;

/**
 * Turns the files at a location (a file, a folder or a wildcard) into SDF batch files in a folder.
 * Usage: java -cp "target/classes:$(cat target/classpath.txt)" examples/ImportFiles.java docs out
 */
public class ImportFiles {

    public static void main(String[] args) throws Exception {
        String source = args[0];
        File outputFolder = new File(args[1]);
        outputFolder.mkdirs();
        CSDataImporter importer = new CSDataImporter();
        importer.importData(new PipelineConfig(new FSSourceConfig(new String[] {source}),
                new FSSinkConfig(outputFolder.getPath())));
        System.out.println("Read " + importer.getSourceFilesCount() + " sources");
        String[] written = outputFolder.list();
        Arrays.sort(written);
        for (String name : written) {
            System.out.println("Wrote " + new File(outputFolder, name));
        }
    }
}
