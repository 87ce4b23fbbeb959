/*
 * Checked exception that carries a BillingResult: the int-and-message constructors wrap their
 * values in a new result, and the exception message is copied from that result's message.
 */
package com.selnenix.cartunes.catalog;

public class BillingException extends Exception
{
    BillingResult result;

    public BillingException(BillingResult result)
    {
        this(result, null);
    }

    public BillingException(int response, String message)
    {
        this(new BillingResult(response, message));
    }

    public BillingException(BillingResult result, Exception cause)
    {
        super(result.getMessage(), cause);
        this.result = result;
    }

    public BillingException(int response, String message, Exception cause)
    {
        this(new BillingResult(response, message), cause);
    }

    public BillingResult getResult()
    {
        return result;
    }
}
