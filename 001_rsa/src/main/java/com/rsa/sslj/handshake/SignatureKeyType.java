/*
 * Lists signature key types; each constant stores the name string that getName() returns, e.g.
 * RSA_PSS gives "RSAPSS".
 */
package com.rsa.sslj.handshake;

public enum SignatureKeyType {
   RSA("RSA"),
   DSA("DSA"),
   ECDSA("ECDSA"),
   RSA_PSS("RSAPSS"),
   ED_DSA("ED_DSA");

   private String name;

   private SignatureKeyType(String name) {
      this.name = name;
   }

   String getName() {
      return this.name;
   }
}
