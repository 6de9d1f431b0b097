package com.a9.cloudsearch.service.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads S3 URIs of the form s3://&lt;bucket&gt;[/key-prefix].
 */
public class S3Helper {

    /**
     * A bucket name is 3 to 63 lowercase letters, digits, dots and hyphens, starting and ending
     * with a letter or digit.
     */
    private static final Pattern S3_URI =
            Pattern.compile("s3://([a-z0-9][a-z0-9.-]{1,61}[a-z0-9])(?:/(.*))?", Pattern.DOTALL);

    private S3Helper() {
    }

    public static boolean isValidS3Uri(String uri) {
        return uri != null && S3_URI.matcher(uri).matches();
    }

    public static String getBucketName(String uri) {
        return match(uri).group(1);
    }

    /**
     * The part after "bucket/", empty when there is none.
     */
    public static String getKeyName(String uri) {
        String key = match(uri).group(2);
        return key == null ? "" : key;
    }

    private static Matcher match(String uri) {
        Matcher m = S3_URI.matcher(uri);
        if (!m.matches()) {
            throw new IllegalArgumentException("Not an S3 URI of the form s3://<bucket>[/key-prefix]: " + uri);
        }
        return m;
    }
}
