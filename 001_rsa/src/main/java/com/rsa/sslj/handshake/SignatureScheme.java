/*
 * Maps signature schemes between three forms: two-byte wire codes (fromCode, fromCodes), JCA-style
 * algorithm names matched by regular expressions (fromAlgorithmName) and key algorithm names
 * (matchesKeyAlgorithm, isSupportedBy). Each constant bundles its name, code bytes, hash
 * algorithm, key type and key algorithm. getAvailable takes an ordered candidate list from
 * SignatureSchemes, chosen by protocol version, and drops each scheme whose upper-cased key type
 * name or hash name is among the disabled entries from SecurityProperties.
 */
package com.rsa.sslj.handshake;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public enum SignatureScheme {
   DSA_SHA1("dsa_sha1", new byte[]{2, 2}, HashAlgorithm.SHA1, SignatureKeyType.DSA, SignatureAlgorithm.DSA, true),
   DSA_SHA256("dsa_sha256", new byte[]{4, 2}, HashAlgorithm.SHA256, SignatureKeyType.DSA, SignatureAlgorithm.DSA, true),
   RSA_SHA1("rsa_pkcs1_sha1", new byte[]{2, 1}, HashAlgorithm.SHA1, SignatureKeyType.RSA, SignatureAlgorithm.RSA, true),
   RSA_SHA224("rsa_pkcs1_sha224", new byte[]{3, 1}, HashAlgorithm.SHA224, SignatureKeyType.RSA, SignatureAlgorithm.RSA, true),
   RSA_SHA256("rsa_pkcs1_sha256", new byte[]{4, 1}, HashAlgorithm.SHA256, SignatureKeyType.RSA, SignatureAlgorithm.RSA, false),
   RSA_SHA384("rsa_pkcs1_sha384", new byte[]{5, 1}, HashAlgorithm.SHA384, SignatureKeyType.RSA, SignatureAlgorithm.RSA, false),
   RSA_SHA512("rsa_pkcs1_sha512", new byte[]{6, 1}, HashAlgorithm.SHA512, SignatureKeyType.RSA, SignatureAlgorithm.RSA, false),
   ECDSA_SHA1("ecdsa_sha1", new byte[]{2, 3}, HashAlgorithm.SHA1, SignatureKeyType.ECDSA, SignatureAlgorithm.EC, true),
   ECDSA_SHA224("ecdsa_sha224", new byte[]{3, 3}, HashAlgorithm.SHA224, SignatureKeyType.ECDSA, SignatureAlgorithm.EC, true),
   ECDSA_SHA256("ecdsa_secp256r1_sha256", new byte[]{4, 3}, HashAlgorithm.SHA256, SignatureKeyType.ECDSA, SignatureAlgorithm.EC, false),
   ECDSA_SHA384("ecdsa_secp384r1_sha384", new byte[]{5, 3}, HashAlgorithm.SHA384, SignatureKeyType.ECDSA, SignatureAlgorithm.EC, false),
   ECDSA_SHA512("ecdsa_secp521r1_sha512", new byte[]{6, 3}, HashAlgorithm.SHA512, SignatureKeyType.ECDSA, SignatureAlgorithm.EC, false),
   RSA_PSS_RSAE_SHA256("rsa_pss_rsae_sha256", new byte[]{8, 4}, HashAlgorithm.SHA256, SignatureKeyType.RSA_PSS, SignatureAlgorithm.RSA, false),
   RSA_PSS_RSAE_SHA384("rsa_pss_rsae_sha384", new byte[]{8, 5}, HashAlgorithm.SHA384, SignatureKeyType.RSA_PSS, SignatureAlgorithm.RSA, false),
   RSA_PSS_RSAE_SHA512("rsa_pss_rsae_sha512", new byte[]{8, 6}, HashAlgorithm.SHA512, SignatureKeyType.RSA_PSS, SignatureAlgorithm.RSA, false),
   ED25519("ed25519", new byte[]{8, 7}, HashAlgorithm.NULL, SignatureKeyType.ED_DSA, SignatureAlgorithm.EC, false),
   ED448("ed448", new byte[]{8, 8}, HashAlgorithm.NULL, SignatureKeyType.ED_DSA, SignatureAlgorithm.EC, false),
   RSA_PSS_PSS_SHA256("rsa_pss_pss_sha256", new byte[]{8, 9}, HashAlgorithm.SHA256, SignatureKeyType.RSA_PSS, SignatureAlgorithm.RSA_PSS, false),
   RSA_PSS_PSS_SHA384("rsa_pss_pss_sha384", new byte[]{8, 10}, HashAlgorithm.SHA384, SignatureKeyType.RSA_PSS, SignatureAlgorithm.RSA_PSS, false),
   RSA_PSS_PSS_SHA512("rsa_pss_pss_sha512", new byte[]{8, 11}, HashAlgorithm.SHA512, SignatureKeyType.RSA_PSS, SignatureAlgorithm.RSA_PSS, false);

   private final String name;
   private final HashAlgorithm hashAlgorithm;
   private final SignatureKeyType keyType;
   private final SignatureAlgorithm keyAlgorithm;
   private final byte[] code;
   private boolean legacy;
   private static final int INDEX_ZERO = 0;
   private static final int INDEX_ONE = 1;
   /**
    * Patterns are applied with matches(), so they must cover the whole string; "SHA-?1?" also lets
    * "SHAwithRSA" and "SHA/RSA" map to RSA_SHA1, while "SHA256withRSAPSS" fails rsaSha256Pattern
    * because of its trailing "PSS".
    */
   private static final Pattern rsaSha1Pattern = Pattern.compile("SHA-?1?(?:/|with)RSA");
   private static final Pattern rsaSha224Pattern = Pattern.compile("SHA-?224(?:/|with)RSA");
   private static final Pattern rsaSha256Pattern = Pattern.compile("SHA-?256(?:/|with)RSA");
   private static final Pattern rsaSha384Pattern = Pattern.compile("SHA-?384(?:/|with)RSA");
   private static final Pattern rsaSha512Pattern = Pattern.compile("SHA-?512(?:/|with)RSA");
   private static final Pattern rsaPssPssSha256Pattern = Pattern.compile("SHA-?256(?:/|with)RSAPSS");
   private static final Pattern rsaPssPssSha384Pattern = Pattern.compile("SHA-?384(?:/|with)RSAPSS");
   private static final Pattern rsaPssPssSha512Pattern = Pattern.compile("SHA-?512(?:/|with)RSAPSS");
   /**
    * Only the "RSAPSSRSAE" suffix reaches these, so "SHA256withRSAPSSRSAE" maps to
    * RSA_PSS_RSAE_SHA256 and not to the RSAPSS entry above.
    */
   private static final Pattern rsaPssRsaeSha256Pattern = Pattern.compile("SHA-?256(?:/|with)RSAPSSRSAE");
   private static final Pattern rsaPssRsaeSha384Pattern = Pattern.compile("SHA-?384(?:/|with)RSAPSSRSAE");
   private static final Pattern rsaPssRsaeSha512Pattern = Pattern.compile("SHA-?512(?:/|with)RSAPSSRSAE");
   /**
    * Besides the SHA-1 forms, the bare name "ECDSA" and "ecdsa-with-SHA1" also resolve to
    * ECDSA_SHA1.
    */
   private static final Pattern ecdsaSha1Pattern = Pattern.compile("SHA-?1?(?:/|with)ECDSA|ECDSA|ecdsa-with-SHA1");
   private static final Pattern ecdsaSha224Pattern = Pattern.compile("SHA-?224(?:/|with)ECDSA");
   private static final Pattern ecdsaSha256Pattern = Pattern.compile("SHA-?256(?:/|with)ECDSA");
   private static final Pattern ecdsaSha384Pattern = Pattern.compile("SHA-?384(?:/|with)ECDSA");
   private static final Pattern ecdsaSha512Pattern = Pattern.compile("SHA-?512(?:/|with)ECDSA");
   /**
    * The bare name "DSA" resolves to DSA_SHA1.
    */
   private static final Pattern dsaSha1Pattern = Pattern.compile("SHA-?1?(?:/|with)DSA|DSA");
   /**
    * The second alternative accepts a dotted identifier string as another name for DSA_SHA256.
    */
   private static final Pattern dsaSha256Pattern = Pattern.compile("SHA-?256(?:/|with)DSA|2.16.840.1.101.3.4.3.2");
   /**
    * Fetched once when the enum class initialises; isDisabled asks it for its entries on each
    * call.
    */
   private static final DisabledAlgorithms disabledAlgorithms = SecurityProperties.getDisabledAlgorithms();

   private SignatureScheme(String name, byte[] code, HashAlgorithm hashAlgorithm, SignatureKeyType keyType, SignatureAlgorithm keyAlgorithm, boolean legacy) {
      this.name = name;
      this.hashAlgorithm = hashAlgorithm;
      this.keyType = keyType;
      this.code = code;
      this.legacy = legacy;
      this.keyAlgorithm = keyAlgorithm;
   }

   /**
    * A scheme is disabled when its key type name or, failing that, its hash name, upper-cased, is
    * an entry; a null name is skipped. Example: an entry "DSA" drops DSA_SHA1 and DSA_SHA256,
    * whose key type name is "DSA", but not the ECDSA schemes, whose key type name is "ECDSA".
    */
   private static boolean isDisabled(SignatureScheme scheme) {
      return scheme.getKeyTypeName() != null && disabledAlgorithms.getDisabledEntries().contains(scheme.getKeyTypeName().toUpperCase()) ? true : scheme.getHashName() != null && disabledAlgorithms.getDisabledEntries().contains(scheme.getHashName().toUpperCase());
   }

   /**
    * TLS_1_2 takes the fixed primary list; every other version takes getSchemes(), the configured
    * list or the fallback. Candidate order is kept, the result is a fresh array, and it is empty
    * when every candidate is disabled.
    */
   public static SignatureScheme[] getAvailable(ProtocolVersion version) {
      SignatureScheme[] schemes;
      if (version == ProtocolVersion.TLS_1_2) {
         schemes = SignatureSchemes.getPrimarySchemes();
      } else {
         schemes = SignatureSchemes.getSchemes();
      }

      ArrayList<SignatureScheme> available = new ArrayList<SignatureScheme>();

      for(int i = 0; i < schemes.length; ++i) {
         if (!isDisabled(schemes[i])) {
            available.add(schemes[i]);
         }
      }

      return available.toArray(new SignatureScheme[available.size()]);
   }

   /**
    * Returns the first code byte; RSA_PSS_RSAE_SHA256 with code {8, 4} gives 8 here, and getMinor
    * gives 4.
    */
   public byte getMajor() {
      return this.code[0];
   }

   public byte getMinor() {
      return this.code[1];
   }

   public SignatureKeyType getKeyType() {
      return this.keyType;
   }

   public SignatureAlgorithm getKeyAlgorithm() {
      return this.keyAlgorithm;
   }

   public String getName() {
      return this.name;
   }

   /**
    * Maps two aliases before the case-insensitive comparison: "RSA/PKCS1V2PSS" becomes "RSAPSS"
    * and "ECDSA" becomes "EC", so "ecdsa" matches a scheme whose key algorithm name is "EC". A
    * null argument throws NullPointerException at the first equalsIgnoreCase call.
    */
   public boolean matchesKeyAlgorithm(String algorithm) {
      if (algorithm.equalsIgnoreCase("RSA/PKCS1V2PSS")) {
         algorithm = "RSAPSS";
      } else if (algorithm.equalsIgnoreCase("ECDSA")) {
         algorithm = "EC";
      }

      return this.getKeyAlgorithm().getAlgorithmName().equalsIgnoreCase(algorithm);
   }

   public String getHashName() {
      return this.hashAlgorithm.getName();
   }

   public String getKeyTypeName() {
      return this.keyType.getName();
   }

   /**
    * Delegates wholly to SignatureAlgorithm.matchesName, without the alias mapping that
    * matchesKeyAlgorithm applies.
    */
   public boolean isSupportedBy(String algorithm) {
      return this.keyAlgorithm.matchesName(algorithm);
   }

   @Override
   public String toString() {
      return this.hashAlgorithm.getName() + "with" + this.keyType.getName();
   }

   /**
    * Patterns are tried in order and the first whole-string match wins; matching is
    * case-sensitive, so "sha256withrsa" returns null, as does any unmatched name. ED25519 and
    * ED448 have no pattern and never come back from here.
    */
   public static SignatureScheme fromAlgorithmName(String algorithm) {
      if (rsaSha1Pattern.matcher(algorithm).matches()) {
         return RSA_SHA1;
      } else if (rsaSha224Pattern.matcher(algorithm).matches()) {
         return RSA_SHA224;
      } else if (rsaSha256Pattern.matcher(algorithm).matches()) {
         return RSA_SHA256;
      } else if (rsaSha384Pattern.matcher(algorithm).matches()) {
         return RSA_SHA384;
      } else if (rsaSha512Pattern.matcher(algorithm).matches()) {
         return RSA_SHA512;
      } else if (rsaPssPssSha256Pattern.matcher(algorithm).matches()) {
         return RSA_PSS_PSS_SHA256;
      } else if (rsaPssPssSha384Pattern.matcher(algorithm).matches()) {
         return RSA_PSS_PSS_SHA384;
      } else if (rsaPssPssSha512Pattern.matcher(algorithm).matches()) {
         return RSA_PSS_PSS_SHA512;
      } else if (rsaPssRsaeSha256Pattern.matcher(algorithm).matches()) {
         return RSA_PSS_RSAE_SHA256;
      } else if (rsaPssRsaeSha384Pattern.matcher(algorithm).matches()) {
         return RSA_PSS_RSAE_SHA384;
      } else if (rsaPssRsaeSha512Pattern.matcher(algorithm).matches()) {
         return RSA_PSS_RSAE_SHA512;
      } else if (ecdsaSha1Pattern.matcher(algorithm).matches()) {
         return ECDSA_SHA1;
      } else if (ecdsaSha224Pattern.matcher(algorithm).matches()) {
         return ECDSA_SHA224;
      } else if (ecdsaSha256Pattern.matcher(algorithm).matches()) {
         return ECDSA_SHA256;
      } else if (ecdsaSha384Pattern.matcher(algorithm).matches()) {
         return ECDSA_SHA384;
      } else if (ecdsaSha512Pattern.matcher(algorithm).matches()) {
         return ECDSA_SHA512;
      } else if (dsaSha1Pattern.matcher(algorithm).matches()) {
         return DSA_SHA1;
      } else {
         return dsaSha256Pattern.matcher(algorithm).matches() ? DSA_SHA256 : null;
      }
   }

   public static SignatureScheme fromCode(byte major, byte minor) {
      // Each byte is masked with 255 so a negative byte does not sign-extend, then major fills the
      // high byte: {8, 4} gives 8 << 8 | 4 = 2052, RSA_PSS_RSAE_SHA256, and {2, 1} gives 513,
      // RSA_SHA1.
      switch ((major & 255) << 8 | minor & 255) {
         case 513:
            return RSA_SHA1;
         case 514:
            return DSA_SHA1;
         case 515:
            return ECDSA_SHA1;
         case 769:
            return RSA_SHA224;
         case 771:
            return ECDSA_SHA224;
         case 1025:
            return RSA_SHA256;
         case 1026:
            return DSA_SHA256;
         case 1027:
            return ECDSA_SHA256;
         case 1281:
            return RSA_SHA384;
         case 1283:
            return ECDSA_SHA384;
         case 1537:
            return RSA_SHA512;
         case 1539:
            return ECDSA_SHA512;
         case 2052:
            return RSA_PSS_RSAE_SHA256;
         case 2053:
            return RSA_PSS_RSAE_SHA384;
         case 2054:
            return RSA_PSS_RSAE_SHA512;
         case 2055:
            return ED25519;
         case 2056:
            return ED448;
         case 2057:
            return RSA_PSS_PSS_SHA256;
         case 2058:
            return RSA_PSS_PSS_SHA384;
         case 2059:
            return RSA_PSS_PSS_SHA512;
         default:
            return null;
      }
   }

   /**
    * Reads pairs from offset while both bytes lie inside offset + length, so an odd trailing byte
    * is ignored: with length 5, pairs start at offset and offset + 2, and the loop stops at offset
    * + 4 since 4 + 1 < 5 fails. The first occurrence fixes each scheme's place in the list.
    */
   public static List<SignatureScheme> fromCodes(byte[] data, int offset, int length) {
      ArrayList<SignatureScheme> schemes = new ArrayList<SignatureScheme>();
      int index = offset;
      int position = offset;

      // Each scheme is encoded as two bytes; unknown and repeated codes are skipped
      for(; position + 1 < length + offset; position += 2) {
         // Java evaluates arguments left to right, so the byte at index is the major and the next
         // one the minor; index advances by two, keeping pace with position.
         SignatureScheme scheme = fromCode(data[index++], data[index++]);
         if (scheme != null && !schemes.contains(scheme)) {
            schemes.add(scheme);
         }
      }

      return schemes;
   }
}
