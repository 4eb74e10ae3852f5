/*
 * Parses the body of a rejected API call into the optional parameter name and value, an indented
 * copy of the whole body, and the numeric err_cd mapped to an ErrorCode. An err_cd that the enum
 * does not list is rethrown as JSONException, so a caller catching JSONException also covers
 * unknown codes.
 */
package com.velritec.docomo.api;

import org.json.JSONException;
import org.json.JSONObject;

public class DocomoError extends DocomoResponse {
    private static final String ERR_CD = "err_cd";
    private static final String PARAM_NAME = "param_name";
    private static final String PARAM_VALUE = "param_value";

    private final String param_name;
    private final String param_value;
    private final String fullResponse;
    private final ErrorCode err_cd;

    protected DocomoError(JSONObject json) throws JSONException {
        super(json);
        // optString with a null fallback leaves these fields null when the key is absent, rather
        // than throwing.
        param_name = json.optString(PARAM_NAME, null);
        param_value = json.optString(PARAM_VALUE, null);
        // This copy is printed with a 2-space indent, and it is built before err_cd is read so
        // that the exception message below can include it.
        fullResponse = json.toString(2);
        try {
            // A missing err_cd throws JSONException from getInt directly, bypassing the catch.
            err_cd = ErrorCode.fromValue(json.getInt(ERR_CD));
        } catch (IllegalArgumentException e) {
            JSONException ex = new JSONException("Illegal error code in response: " + fullResponse);
            // Keeps the stack of the failed lookup on the new exception.
            ex.setStackTrace(e.getStackTrace());
            throw ex;
        }
    }

    public String getParamName() {
        return param_name;
    }

    public String getParamValue() {
        return param_value;
    }

    public ErrorCode getErrCd() {
        return err_cd;
    }

    public String getFullResponse() {
        return fullResponse;
    }

    public enum ErrorCode {
        TimeOut(110, "Processing timed out.  Safe to retry."),
        ParameterFormat(100, "Invalid parameter format / length"),
        ParameterMissing(1110, "Required parameters are missing"),
        ParameterSize(1111, "Parameter is not within the allowed lengths"),
        ParameterType(1112, "Parameter is not a valid type (maybe swap int / string?)"),
        ParameterValue(1113, "Parameter value is not allowed"),
        ZeroResults(113, "Illegal zero-results returned"),
        NoMatches(101, "No objects match the query's values (files, tags, etc)"),
        Duplicated(1101, "Contents already uploaded"),
        ExceededCapacity(1102, "User has exceeded their upload capacity"),
        Internal(900, "Internal processing error"),
        InternalCapacity(1103, "Internal error, capacity cannot be retrieved");
        private final int value;
        private final String description;

        private ErrorCode(int value, String description) {
            this.value = value;
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Scans every constant linearly, so their listing order does not matter; for example, 1102
         * yields ExceededCapacity and 999 throws IllegalArgumentException.
         */
        public static ErrorCode fromValue(int value) {
            for (ErrorCode code : values()) {
                if (code.value == value) {
                    return code;
                }
            }
            throw new IllegalArgumentException("Unrecognized error code " + value + " has no known value!");
        }
    }
}
