/*
 * Filled by RequestResultForwarder and passed to the listener's onSuccess.
 */
package com.jalvaren.sdk.logic;

import com.jalvaren.sdk.model.AbsAdModel;

/**
 * The answer to a Request: the parsed ad model, or null for requests that carry no ads.
 */
public class Response {

    public AbsAdModel model;
}
