/*
 * Pairs a MAC string with a friendly name. toString returns the friendly name, so lists that
 * render items through toString show it.
 */
package com.altetro.mysqlclient;

class ImpresorasDetectadas {

    String MAC;
    String Friendly;

    public ImpresorasDetectadas(String MAC, String Friendly) {
        this.MAC = MAC;
        this.Friendly = Friendly;
    }

    public String getMAC() {
        return MAC;
    }

    public String getFriendly() {
        return Friendly;
    }

    @Override
    public String toString() {
        return getFriendly();
    }
}
