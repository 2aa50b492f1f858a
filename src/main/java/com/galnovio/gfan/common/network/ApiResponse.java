/*
 * Carries the outcome of one API call: its action id, a status, the charset and the parsed result,
 * with the raw stream kept package-private. The status is either an HTTP code such as 200 or one
 * of the two error codes 0xff00 and 0xff01, which lie above the HTTP range.
 */
package com.galnovio.gfan.common.network;

import java.io.InputStream;

public class ApiResponse {
    public static final int STATUS_LOGIC_ERROR = 0xff00;
    public static final int STATUS_TIMEOUT_ERROR = 0xff01;
    public static final int STATUS_OK = 200;
    
    public int action;
    public int status;
    public String charset;
    public Object result; // Raw response Object.
    
    // Raw response content.
    InputStream content;
    
    public ApiResponse(int action, int status) {
        this.action = action;
        this.status = status;
    }
    
    public enum ValueType {
        TYPE_INT,
        TYPE_TEXT,
        TYPE_LIST,
        TYPE_MAP,
        TYPE_OBJ,
    }
    
}
