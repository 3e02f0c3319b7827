package com.seltetor.sdk;

import java.io.Serializable;

/**
 * Base of every model the backend returns. Gson fills the fields by name
 * (JSON names equal the field names); models are passed on in Bundles.
 */
public class BaseVO implements Serializable {
    private static final long serialVersionUID = 1L;
}
