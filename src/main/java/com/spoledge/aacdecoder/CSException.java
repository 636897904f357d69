/*
 * Checked exception that, as constructed here, carries no message or cause.
 */
package com.spoledge.aacdecoder;

public class CSException extends Exception {

    public CSException() {
        super();
    }

}
