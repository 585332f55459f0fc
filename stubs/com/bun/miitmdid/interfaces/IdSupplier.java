// Stand-in for the device-ID (OAID) service's supplier type (not the real one).
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
}
