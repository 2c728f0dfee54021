package com.syratec.email.util;

import com.independentsoft.exchange.Service;

/**
 * Stand-in for the platform's Exchange helpers: sets the server version the platform speaks.
 */
public final class IDSUtils {

    private IDSUtils() {
    }

    public static void setExchangeVersion(Service service) {
        service.setRequestServerVersion("Exchange2013");
    }
}
