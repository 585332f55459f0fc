// Stand-in for the device-ID (OAID) service's listener type (not the real one).
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
