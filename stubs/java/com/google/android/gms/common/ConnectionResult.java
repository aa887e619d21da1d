/* Stand-in for Play services' ConnectionResult (com.google.android.gms:play-services-basement): the code checked. */
package com.google.android.gms.common;

public class ConnectionResult {
    /**
     * Only SUCCESS is declared here, while the real class also defines the error codes.
     */
    public static final int SUCCESS = 0;
}
