/*
 * Lets Response.model hold any parsed answer type under one field type.
 */
package com.jalvaren.sdk.model;

import java.io.Serializable;

/**
 * Base of the ad models; Serializable, since an Intent carries them between activities.
 */
public abstract class AbsAdModel implements Serializable {

    private static final long serialVersionUID = 1L;
}
