/*
 * Holds the key set's JSON text and one key ID parsed from the server reply; the kty, e and alg
 * setters accept values but discard them.
 */
package com.valrotia.android.stock.push;

public class PublicKeySet {

    private String kid;
    private String keys;

    public String getKid() { return kid; }
    public String getKeys() { return keys; }

    public void setKid(String kid) { this.kid = kid; }
    public void setKeys(String keys) { this.keys = keys; }

    public void setKty(String kty) {}
    public void setE(String e) {}
    public void setAlg(String alg) {}
}
