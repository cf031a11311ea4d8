package com.bratavik.exception;

import java.security.GeneralSecurityException;

/**
 * Subclass of GeneralSecurityException, so handlers catching that type also catch it.
 */
public class GeneralException extends GeneralSecurityException
{
    /**
     * Constructor.
     */
    public GeneralException()
    {
        super();
    }

    /**
     * Constructor.
     * @param msg - String containing exception message.
     * */
    public GeneralException(String msg)
    {
        super(msg);
    }
}
