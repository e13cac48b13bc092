package com.adobe.creativesdk.aviary;

/*
 * Stand-in for the Adobe image editor's credentials interface, which no registry serves: what the
 * application hands the editor to identify itself.
 */
public interface IAviaryClientCredentials {
    String getClientID();

    String getClientSecret();

    String getBillingKey();
}
