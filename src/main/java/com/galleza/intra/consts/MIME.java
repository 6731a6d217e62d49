/*
 * String constants for the MIME types the app uses when picking or opening content, from the
 * wildcard that matches any type down to specific application and text types.
 */
package com.galleza.intra.consts;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MIME {
    /**
     * With SOURCE retention, this annotation lets lint check at compile time that a value is one
     * of the listed constants; it is not kept in the class file.
     */
    @StringDef({ALL, IMAGE, VIDEO, PDF, HWP, ZIP, HTML, TEXT})
    @Retention(RetentionPolicy.SOURCE)
    private @interface MimeType {}

    public static final String ALL = "*/*";
    public static final String IMAGE = "image/*";
    public static final String VIDEO = "video/*";
    public static final String PDF = "application/pdf";
    public static final String HWP = "application/x-hwp";
    public static final String ZIP = "application/zip";
    public static final String HTML = "text/html";
    public static final String TEXT = "text/plain";
}
