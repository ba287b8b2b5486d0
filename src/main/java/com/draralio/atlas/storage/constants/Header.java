/*
 * HTTP header names, used as keys such as URL query-parameter names.
 */
package com.draralio.atlas.storage.constants;

public class Header {
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_DISPOSITION = "Content-Disposition";
    public static final String CONTENT_ENCODING = "Content-Encoding";
}
