/*
 * Records the request URL, error text, response code and headers of a failed HTTP call as an
 * IOException, all exposed through getters. Two constructors take a message and two take a cause;
 * the cause-only form builds its own message. A non-null header map is copied into a new HashMap,
 * but its lists stay shared with the caller; a null map stays null.
 */
package com.nortetix.io;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * An IOException carrying the details of an HTTP response.
 */
public class HttpIOException extends IOException {
    private static final long serialVersionUID = 5141008280309147154L;
    private final URL requestUrl;
    private final String errorString;
    private final int responseCode;

    /**
     * Null when the constructor was given no headers.
     */
    @Nullable
    private final Map<String, List<String>> headers;

    public URL getRequestUrl() {
        return requestUrl;
    }

    public String getErrorString() {
        return errorString;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Nullable
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public HttpIOException(URL requestUrl, String errorString, int responseCode, Map<String, List<String>> headers) {
        // The cast selects the String-message constructor, since a bare null would match the
        // Throwable one too.
        this((String) null, requestUrl, errorString, responseCode, headers);
    }

    public HttpIOException(String message, URL requestUrl, String errorString, int responseCode, @Nullable Map<String, List<String>> headers) {
        super(message);
        this.requestUrl = requestUrl;
        this.errorString = errorString;
        this.responseCode = responseCode;
        this.headers = headers == null ? null : new HashMap<>(headers);
    }

    public HttpIOException(Throwable cause, URL requestUrl, String errorString, int responseCode, @Nullable Map<String, List<String>> headers) {
        // For example, code 404 with cause message "Not found" gives "HTTP 404: Not found"; a null
        // cause throws NullPointerException here.
        this("HTTP " + responseCode + ": " + cause.getMessage(), cause, requestUrl, errorString, responseCode, headers);
    }

    public HttpIOException(String message, Throwable cause, URL requestUrl, String errorString, int responseCode, @Nullable Map<String, List<String>> headers) {
        super(message, cause);
        this.requestUrl = requestUrl;
        this.errorString = errorString;
        this.responseCode = responseCode;
        this.headers = headers == null ? null : new HashMap<>(headers);
    }
}
