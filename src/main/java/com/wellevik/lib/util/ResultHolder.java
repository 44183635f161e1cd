/*
 * Mutable pair of a network status and a success flag.
 */
package com.wellevik.lib.util;

public final class ResultHolder
{
    public Utils.NetworkStatus info;
    public boolean success;
}
