/*
 * Callback interface handing one code string to its implementer.
 */
package com.cysavik.wansdk.api;

public interface GetUserCheckCodeListener {
    void code(String code);
}
