package com.rsa.sslj.handshake;

import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.ArrayCopier;
import com.rsa.jsse.engine.util.ByteUtil;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.SuiteBChecks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CipherSuite implements Comparable
{
   /**
    * The flags are separate bits and may be combined; a suite with both bits is listed for both
    * versions.
    */
   private static final int FLAG_TLS12 = 1;
   private static final int FLAG_TLS13 = 1<<1;
   
   private final int rank;
   private final Integer idKey;
   private final byte[] idBytes;
   private final String name;
   private final KeyExchange keyExchange;
   private final String signatureAlg;
   private final boolean isForwardSecret;
   private final boolean isPsk;
   private final CipherSpec cipherSpec;
   private final HashAlgorithm hashAlg;
   private final boolean isAead;
   private final boolean requiresEms;
   private final int versionFlags;

   /**
    * MAX_SUITES is the capacity hint for the collections and the starting rank in the static
    * block, so it must stay above the number of registered suites to keep their ranks positive.
    */
   private static final int MAX_SUITES = 70;
   private static final Map<Integer,CipherSuite> SUITES_BY_ID =
      new HashMap<Integer,CipherSuite>(MAX_SUITES);
   private static final Map<String,CipherSuite> SUITES_BY_NAME =
      new HashMap<String,CipherSuite>(MAX_SUITES);

   private static final List<CipherSuite> ALL_SUITES =
      new ArrayList<CipherSuite>(MAX_SUITES);
   private static final List<CipherSuite> PREFERRED_SUITES =
      new ArrayList<CipherSuite>(MAX_SUITES/2);
   private static final List<CipherSuite> TLS12_FLAG_SUITES =
      new ArrayList<CipherSuite>(MAX_SUITES);
   private static final List<CipherSuite> TLS13_FLAG_SUITES =
	      new ArrayList<CipherSuite>(MAX_SUITES/10);
   
   private static final String RSA_ALG = "RSA";
   private static final String DSA_ALG = "DSA";
   private static final String ECDSA_ALG = "ECDSA";
   private static final String TLS13_VERSION = "TLS13";
   
   private enum KeyAlgFamily{
	   DSA, DH, RSA, EC
   };
   /**
    * STRENGTH_TABLE columns are read by the ordinal of this enum, so the constant order must match
    * the column order: strength, FFC, IFC, ECC.
    */
   private enum KeySizeColumn {
	   STRENGTH, FFC, IFC, ECC
   }
   
   /**
    * Rows must stay sorted by ascending strength for the search in keySizeFor to pick the right
    * row.
    */
   private static final int[][] STRENGTH_TABLE = new int[][]{
      {80, 1024, 1024, 223},
      {112, 2048, 2048, 255},
      {128, 3072, 3072, 383},
      {192, 7680, 7680, 511},
      {256, 15360, 15360, 512}
   };
   private static final DisabledAlgorithms POLICY =
           SecurityProperties.getDisabledAlgorithms();
   private static final DhKeySize DH_KEY_SIZE =
           SecurityProperties.getEphemeralDhKeySize();
   
   /** Define NULL_SUITE as a "suite" used when no cipher suite was agreed upon. */
   public static final CipherSuite NULL_SUITE = new CipherSuite(0,0,
         new byte[]{0,0}, "SSL_NULL_WITH_NULL_NULL",
         KeyExchange.NULL, null, CipherSpec.NULL, HashAlgorithm.NULL,
         false, false, false, false);

   public static final CipherSuite RENEGO_SCSV = new CipherSuite(0,0,
         new byte[]{0,(byte)0xFF}, "TLS_RENEGO_PROTECTION_REQUEST",
         KeyExchange.NULL, null, CipherSpec.NULL, HashAlgorithm.NULL,
         false, false, false, false);

   private static final List<CipherSuite> PSK_SUITES = new ArrayList<CipherSuite>(20);
   private static final List<CipherSuite> AEAD_SUITES = new ArrayList<CipherSuite>(20);
   private static final List<CipherSuite> DEFAULT_SUITES = new ArrayList<CipherSuite>();

   private static final List<CipherSuite> SUITE_B_192_128_STRICT = new ArrayList<CipherSuite>(); 
   private static final List<CipherSuite> SUITE_B_128_192_STRICT = new ArrayList<CipherSuite>();
   private static final List<CipherSuite> SUITE_B_128_192_LOOSE = new ArrayList<CipherSuite>();
   private static final List<CipherSuite> SUITE_B_192_128_LOOSE = new ArrayList<CipherSuite>();
   private static final List<CipherSuite> SUITE_B_128_LOOSE = new ArrayList<CipherSuite>();
   private static final List<CipherSuite> SUITE_B_192_LOOSE = new ArrayList<CipherSuite>();
   private static final List<CipherSuite> SUITE_B_128_STRICT = new ArrayList<CipherSuite>();
   private static final List<CipherSuite> SUITE_B_192_STRICT = new ArrayList<CipherSuite>();
   private static final List<CipherSuite> SUITE_B_192_128_FALLBACK = new ArrayList<CipherSuite>();
   private static final List<CipherSuite> SUITE_B_128_192_FALLBACK = new ArrayList<CipherSuite>();
   private static final List<CipherSuite> SUITE_B_128_FALLBACK = new ArrayList<CipherSuite>();
   private static final List<CipherSuite> SUITE_B_192_FALLBACK = new ArrayList<CipherSuite>();
   private static final List<CipherSuite> ECDSA_AES128_CBC_SHA1_SUITES = new ArrayList<CipherSuite>();
   private static final List<CipherSuite> ECDSA_AES256_CBC_SHA1_SUITES = new ArrayList<CipherSuite>();
   
   /**
    * Building a suite also files it under TLS12_FLAG_SUITES and/or TLS13_FLAG_SUITES by its
    * versionFlags bits, unless policy blocks it. The lookup maps and the other lists are filled
    * separately by registerSuite.
    */
   private CipherSuite(int versionFlags,
         int rank, byte[] idBytes, String name,
         KeyExchange keyExchange, String signatureAlg,
	      CipherSpec cipherSpec, HashAlgorithm hashAlg,
         boolean isForwardSecret, boolean isPsk,
         boolean isAead, boolean requiresEms)
   {
      // Every field is assigned before the policy checks below, because isBlocked and
      // isOutsideDhKeySizeLimits read the suite through its getters.
      this.versionFlags = versionFlags;
      this.rank = rank;
      this.idKey = ByteUtil.toInteger(idBytes);
      this.idBytes = ArrayCopier.copy(idBytes);
      this.name = name;
      this.keyExchange = keyExchange;
      this.signatureAlg = signatureAlg;
      this.hashAlg = hashAlg;
      this.isForwardSecret = isForwardSecret;
      this.isPsk = isPsk;
      this.cipherSpec = cipherSpec;
      this.isAead = isAead;
      this.requiresEms = requiresEms;
      
      if ( isBlocked(this) ) {
          return;
      }
      
      if ( isOutsideDhKeySizeLimits(this) ) {
          return;
      }
      
      // contains() compares by ID, so a suite whose ID is already listed is not added a second
      // time.
      if ( ((versionFlags&FLAG_TLS12)!=0) &&
           (!TLS12_FLAG_SUITES.contains(this)) ) {
         TLS12_FLAG_SUITES.add(this);
      }
      
      if ( ((versionFlags&FLAG_TLS13)!=0) &&
           (!TLS13_FLAG_SUITES.contains(this)) ) {
          TLS13_FLAG_SUITES.add(this);
       }
   }

   /**
    * Check whether the cipher suite uses a key of the given algorithm family
    * for key exchange or signature.
    */
   private static boolean matchesKeyAlg(CipherSuite cs, String keyAlg) {

       // DSA matches on the signature algorithm only and DH on the key exchange type only. RSA and
       // EC match on either. The TLS 1.3 suites have no key exchange and carry TLS13_VERSION as
       // their signature algorithm, so they match no family, and no key size constraint applies to
       // them.
       KeyAlgFamily keyAlgFamily = KeyAlgFamily.valueOf(keyAlg);
       switch (keyAlgFamily) {
       case DSA:
           if (cs.getSignatureAlg() == null
                   || !cs.getSignatureAlg().equalsIgnoreCase(DSA_ALG)) {
               return false;
           }
           break;
       case DH:
           if (cs.getKeyExchange() == null
                   || cs.getKeyExchange().getExchangeType() == null
                   || !cs.getKeyExchange().getExchangeType().toString()
                           .equalsIgnoreCase("DiffieHellman")) {
               return false;
           }
           break;
       case RSA:
           if ((cs.getKeyExchange() == null
                   || cs.getKeyExchange().getExchangeType() == null
                   || !cs.getKeyExchange().getExchangeType().toString()
                           .equalsIgnoreCase("RSA"))
                   && (cs.getSignatureAlg() == null
                           || !cs.getSignatureAlg().equalsIgnoreCase(RSA_ALG))) {
               return false;
           }
           break;
       case EC:
           if ((cs.getKeyExchange() == null
                   || cs.getKeyExchange().getExchangeType() == null
                   || !cs.getKeyExchange().getExchangeType().toString()
                           .equalsIgnoreCase("ECDH"))
                   && (cs.getSignatureAlg() == null
                           || !cs.getSignatureAlg().equalsIgnoreCase(ECDSA_ALG))) {
               return false;
           }
           break;
       default:
           throw new IllegalArgumentException("Argument is not a valid key size algorithm.");
       }
       return true;
   }
   
   /**
    * Maps the suite's cipher strength to a key size for an algorithm family by rounding up to the
    * next row of STRENGTH_TABLE. Strength 128 gives 3072 for RSA, DH and DSA, and 383 for EC.
    * Strength 100 rounds up to the 112 row and gives 2048. A strength below 80 returns 0.
    */
   public static int keySizeFor(CipherSuite cs, String keyAlg) {

       // valueOf is case-sensitive and throws IllegalArgumentException for anything other than
       // DSA, DH, RSA or EC. This happens before the try block.
       KeyAlgFamily keyAlgFamily = KeyAlgFamily.valueOf(keyAlg);
       if (cs.getKeyStrengthBits() < STRENGTH_TABLE[0][KeySizeColumn.STRENGTH.ordinal()]) {
           return 0;
       }
       try {
           int i = 0;
           // The loop stops at the first row whose strength is not below the suite's. A strength
           // above 256 runs past the last row, and the resulting index error becomes an
           // IllegalArgumentException below.
           for (; i < STRENGTH_TABLE.length && cs.getKeyStrengthBits() 
                   > STRENGTH_TABLE[i][KeySizeColumn.STRENGTH.ordinal()]; i++);
           switch (keyAlgFamily) {
           case EC:
               return STRENGTH_TABLE[i][KeySizeColumn.ECC.ordinal()];
           case RSA:
               return STRENGTH_TABLE[i][KeySizeColumn.IFC.ordinal()];
           case DSA:
           case DH:
               return STRENGTH_TABLE[i][KeySizeColumn.FFC.ordinal()];
           }
           return 0;
       } catch (ArrayIndexOutOfBoundsException arie) {
           throw new IllegalArgumentException("Argument is not a valid key size algorithm.");
       }
   }

   /**
    * Returns true when the suite is tied to protocol versions and every one
    * of them is on the disabled algorithms list.
    */
   private static boolean isProtocolDisabled(CipherSuite suite) {
	   return suite.versionFlags != 0
	         && ( ((suite.versionFlags&FLAG_TLS12) == 0) ||
			       POLICY.getDisabledEntries().contains("TLSv1.2".toUpperCase()) )
	         && ( ((suite.versionFlags&FLAG_TLS13) == 0) ||
		           POLICY.getDisabledEntries().contains("TLSv1.3".toUpperCase()) );
   }
   
   /**
    * Returns true when any key size constraint from the security policy names the suite's key
    * family and the derived key size satisfies the constraint's comparison. For example, strength
    * 80 maps to an RSA size of 1024, so "RSA < 2048" restricts it, while strength 128 maps to 3072
    * and passes. An operator other than the six listed never matches. The constraint algorithm
    * must be one of the KeyAlgFamily names, or valueOf throws. Because this runs from the
    * constructor during static initialization, such an exception would stop the class from
    * loading.
    */
   private static boolean isRestricted(CipherSuite suite) {
       for ( DisabledAlgorithms.KeySizeConstraint constraint : POLICY.getKeySizeConstraints() ) {
           
           if (!matchesKeyAlg(suite, constraint.getAlgorithm())) {
               continue;
           }
           
           int keySize = keySizeFor(suite, constraint.getAlgorithm());
           if (constraint.getOperator().equals("<=") && keySize <= constraint.getKeyLength()
                   || constraint.getOperator().equals("<") && keySize < constraint.getKeyLength()
                   || constraint.getOperator().equals("==") && keySize == constraint.getKeyLength()
                   || constraint.getOperator().equals("!=") && keySize != constraint.getKeyLength()
                   || constraint.getOperator().equals(">=") && keySize >= constraint.getKeyLength()
                   || constraint.getOperator().equals(">") && keySize > constraint.getKeyLength()) {
               return true;
           }
       }
       return false;
   }

   /**
    * The checks run in this order: all supported versions disabled, key exchange name, any
    * anonymous key exchange when ANON is disabled, signature algorithm, the cipher segment of the
    * suite name, the cipher algorithm, the hash, the full suite name, and finally key size
    * constraints. The lookups use upper-cased keys, so they match only upper-case disabled
    * entries.
    */
   private static boolean isBlocked(CipherSuite suite) {
           if (isProtocolDisabled(suite)) {
               return true;
           }
           if (suite.getKeyExchange() != null
                   && POLICY.getDisabledEntries().contains(
                           suite.getKeyExchange().toString().toUpperCase())) {
               return true;
           }
           if (suite.getKeyExchange() != null
                   && POLICY.getDisabledEntries().contains("ANON")
                   && suite.getKeyExchange().toString().toUpperCase().contains("ANON")) {
               return true;
           }
           if (suite.getSignatureAlg() != null
                   && POLICY.getDisabledEntries().contains(
                           suite.getSignatureAlg().toUpperCase())) {
               return true;
           }
           // For "TLS_RSA_WITH_AES_128_CBC_SHA", idx1 is 13 and idx2 is 24, so "AES_128_CBC" is
           // checked. The idx1 < idx2 test skips the check when no text lies between the two.
           int idx1 = suite.getName().toUpperCase().indexOf("_WITH_") + "_WITH_".length();
           int idx2 = suite.getName().lastIndexOf('_');
           if (idx1 < idx2 && POLICY.getDisabledEntries().contains(
                   suite.getName().substring(idx1, idx2).toUpperCase())) {
               return true;
           }
           // The split keeps only the text before the first slash and ignores spaces around it.
           // For "AES/GCM/NoPadding", only "AES" is checked.
           if (suite.getCipherName() != null
                   && POLICY.getDisabledEntries().contains(
                           suite.getCipherName().split("\\s*(/\\s*)")[0].toUpperCase())) {
               return true;
           }
           if (suite.getHashName() != null
                   && POLICY.getDisabledEntries().contains(suite.getHashName().toUpperCase())) {
               return true;
           }
           if (suite.getName() != null
                   && POLICY.getDisabledEntries().contains(suite.getName().toUpperCase())) {
               return true;
           }
           return isRestricted(suite);
   }
   
   private static boolean isOutsideDhKeySizeLimits(CipherSuite suite) {
       int dhKeySize = keySizeFor(suite, "DH");
       // Sizes of 0 mean jdk.tls.ephemeralDHKeySize is unset, and no limit applies.
       if (DH_KEY_SIZE == null || DH_KEY_SIZE.getNegotiableSize() == 0) {
           return false;
       }
       if (!matchesKeyAlg(suite, "DH")) {
           return false;
       }
       if (suite.getKeyExchange().toString().toUpperCase().contains("ANON")
               && (dhKeySize < DH_KEY_SIZE.getKeySize() || dhKeySize > DH_KEY_SIZE.getEffectiveSize())) {
           return true;
       }
       return dhKeySize < DH_KEY_SIZE.getFixedKeySize() || dhKeySize > DH_KEY_SIZE.getNegotiableSize();
   }

   /**
    * Get the length of a hash produced by this cipher suite.
    *
    * @return The hash length.
    */
   public int getHashLength()
   {
      return hashAlg.getDigestLength();
   }

   /**
    * Get key size of the bulk cipher used by SSLEngine.
    *
    * @return The key size.
    */
   public int getBulkKeySize()
   {
      return cipherSpec.getKeyLength();
   }

   /**
    * Get the ID bytes for this cipher suite.
    *
    * @return the ID bytes for this cipher suite.
    */
   public byte[] getIdBytes() {
      return ArrayCopier.copy(idBytes);
   }

   /**
    * Get the long name for this cipher suite, e.g.
    * "TLS_RSA_WITH_AES_128_CBC_SHA".
    *
    * @return The name for this cipher suite.
    */
   public String getName()
   {
      return name;
   }

   /**
    * Get the key exchange used by this suite.
    */
   public KeyExchange getKeyExchange()
   {
      return keyExchange;
   }

   /**
    * Get the signature algorithm used for this suite, e.g. "RSA" or "DSA".
    *
    * @return A String indicating the signature algorith or null if no
    * signature is provided.
    */
   public String getSignatureAlg()
   {
      return signatureAlg;
   }

   /**
    * Get the name of the cipher.
    * @return cipher name
    */
   public String getCipherName()
   {
      return cipherSpec.getCipherName();
   }

   /**
    * Get the base name of the cipher.
    * @return name of base cipher
    */
   public String getCipherBaseName()
   {
      // "AES/CBC/NoPadding" gives "AES". A name without a slash is returned whole, and null stays
      // null.
      String cipherName = getCipherName();
      if (cipherName != null && cipherName.indexOf('/') >= 0)
         cipherName = cipherName.substring(0, cipherName.indexOf('/'));
      return cipherName;
   }
   
   /**
    * Get the advertised security strength of the cipher.
    * @return the advertised security strength
    */
   public int getKeyStrengthBits() {
	   return cipherSpec.getKeyBits();
   }
   
   /**
    * Get the IV length of the cipher.
    * @return IV length in bytes
    */
   public int getIvLength() {
	   return cipherSpec.getIvLength();
   }

   /**
    * Get the name of the hash used with this cipher, typically used in
    * calculation of the Finished message hash.
    * @return name of hash used with the cipher.
    */
   public String getHashName()
   {
      return hashAlg.getName();
   }

   /**
    * Get the hash algorithm used with this cipher suite.
    * @return hash algorithm
    */
   public HashAlgorithm getHashAlgorithm()
   {
      return hashAlg;
   }

   /**
    * Get the name of the hash used with this cipher for HMAC-based integrity
    * checks (HmacMD5, HmacSHA1, etc.).
    * 
    * @return HMAC algorithm name
    */
   public String getHmacName()
   {
      return "Hmac" + hashAlg.getName();
   }

   /**
    * Indicates whether this cipher provides for forward secrecy. In other
    * words, even if the server's keys are compromised a man in the middle
    * should not have knowledge of the master secret.
    *
    * @return Returns <code>true</code> if this algorithm provides for 
    * forward secrecy practices, <code>false</code> otherwise.
    */
   public boolean isForwardSecret() {
      return isForwardSecret;
   }

   public boolean isPsk() {
      return isPsk;
   }

   /**
    * Indicates whether this cipher specifies an AEAD (authenticated
    * encryption with associated data) encryption mode such as GCM or CCM.
    *
    * @return Returns <code>true</code> if this is an AEAD cipher suite,
    * <code>false</code> otherwise.
    */
   public boolean isAead() {
      return isAead;
   }

   /**
    * Indicates if this cipher requires use of the extended master secret
    * extension.
    *
    * @return Returns <code>true</code> if this extension is required to use
    * this cipher suite, <code>false</code> otherwise.
    */
   public boolean requiresEms() {
      return requiresEms;
   }

   /**
    * Indicates whether this cipher suite is part of the non-strict Suite B
    * list for the 128-bit and 192-bit security levels, 128-bit suites first.
    *
    * @return Returns <code>true</code> if the cipher suite is part of Suite B
    * subset
    */
   public boolean isInSuiteB128192Loose() {
      return SUITE_B_128_192_LOOSE.contains(this);
   }

   /**
    * Indicates whether this cipher suite is part of Suite B subset that uses
    * elliptic curves, specifically ECDHE for key exchange and AES 256.
    * This cipher suite offers 192-bit security.
    *
    * @return Returns <code>true</code> if the cipher suite is part of Suite B
    * subset
    */
   public boolean isInSuiteB192Strict() {
      return SUITE_B_192_STRICT.contains(this);
   }

   public boolean isInSuiteB128Loose() {
      return SUITE_B_128_LOOSE.contains(this);
   }

   public boolean isInSuiteB192Loose() {
      return SUITE_B_192_LOOSE.contains(this);
   }

   public boolean isEcdsaAes128CbcSha1() {
      return ECDSA_AES128_CBC_SHA1_SUITES.contains(this);
   }

   public boolean isEcdsaAes256CbcSha1() {
      return ECDSA_AES256_CBC_SHA1_SUITES.contains(this);
   }

   /**
    * Indicates whether this cipher suite is part of Suite B subset that uses
    * elliptic curves, specifically ECDHE for key exchange and AES 128.
    * This cipher suite offers 128-bit security level and
    * is intended for using by applications that strictly require this
    * security level.
    *
    * @return Returns <code>true</code> if the cipher suite is part of Suite B
    * subset
    */
   public boolean isInSuiteB128Strict() {
	 return SUITE_B_128_STRICT.contains(this);
   }
   public boolean supportsVersion(ProtocolVersion version) {
	   // Only TLS 1.2 and TLS 1.3 are recognized; every other version returns false.
	   if (version.equals(ProtocolVersion.TLS_1_2)) {
	          return ((versionFlags & FLAG_TLS12) != 0);
	   }
	   else if (version.equals(ProtocolVersion.TLS_1_3)) {
		   return ((versionFlags & FLAG_TLS13) != 0);
	   }   	   
      return false;
   }
   
   /**
    * Compare the rank of this CipherSuite with that of another.<br/><br/>
    * Note: suites with a larger rank value sort first.
    *
    * @param other
    *        The other CipherSuite to compare to.
    *
    * @return &lt; 0 if this CipherSuite has a larger rank value than <code>other</code><br/>
    * 0 if the rank of this CipherSuite is equal to <code>other</code>, or<br/>
    * &gt; 0 if this CipherSuite has a smaller rank value than <code>other</code>
    */
   public int compareRank(CipherSuite other)
   {
      // Ranks are small non-negative numbers, so the subtraction cannot overflow.
      return other.rank - this.rank;
   }

   @Override
   public String toString()
   {
      return name;
   }

   /**
    * Get a <code>List</code> of this implementation's suites for a given
    * array of suite-byte-values. The order of the suites in the list
    * will match the order of the corresponding byte-values in the array.
    * Suite-byte-arrays for unknown suites are left out of the List.
    */
   static List<CipherSuite> fromIdBytes( byte[][] byteArrays )
   {
      // Go through the byte-values and convert them to CipherSuite objects.
      List<CipherSuite> suites = new ArrayList<CipherSuite>(byteArrays.length);
      for ( int i=0; i<byteArrays.length; i++)
      {
         CipherSuite suite = CipherSuite.fromIdBytes(byteArrays[i]);
         if ( suite != null )
         {
            suites.add(suite);
         }
         else
         {
            // Unknown suite id, leave it out
            if ( Debug.isVerbose() )
            {
               Debug.println("Filtering out unknown cipher suite:",
                             byteArrays[i], true);
            }
         }
      }

      return suites;
   }

   /**
	 * Create a list of suites from an array of cipher suite names.
	 * Unknown names are ignored.
    * Possible alias names are not supported.
	 *
	 * @param suiteNames
	 *            Array of suite names.
	 *
	 * @return A List of suite names which are recognized. Non-recognized suite
    * names are filtered out.
	 */
   public static List<CipherSuite> fromNames( String[] suiteNames )
   {
      List<CipherSuite> suites = new ArrayList<CipherSuite>(suiteNames.length);
      for (int i = 0; i < suiteNames.length; i++)
      {
         CipherSuite si = CipherSuite.fromName(suiteNames[i]);
         // Filter out duplicates (like alias suites)
         if (si != null && !suites.contains(si))
         {
            suites.add(si);
         }
      }

      return suites;
   }

   /**
    * Find the best common CipherSuite.
    *
    *
    * @param suitesOfPeer
    *           First priority contains widely compatible suites.
    * @param suitesOfSelf
    *           Second priority contains local preferred suites.
    * @param excludePsk True if PSK suites should be filtered out.
    *
    * @return Null if no common suite could be found, otherwise the agreed suite.
    */
   public static CipherSuite firstMatch( List<CipherSuite> suitesOfPeer,
         List<CipherSuite> suitesOfSelf, boolean excludePsk )
   {
      // The peer's order decides. The first suite in suitesOfPeer that suitesOfSelf also holds is
      // returned, and null entries are skipped. With excludePsk, PSK suites are passed over even
      // when both sides list them.
      for (CipherSuite x : suitesOfPeer)
      {
         if (x == null)
         {
            continue;
         }
         if (!suitesOfSelf.contains(x) || (excludePsk && x.isPsk())) {
            continue;
         }
         return x;
      }
      return null;
   }

   /**
    * Convert a list of CipherSuites to a bytearray blob.
    *
    * @param suites A <code>List</code> of CipherSuites
    *
    * @return The byte-array blob with the IDs of the given CipherSuites.
    */
   public static byte[] toIdBytes( List<CipherSuite> suites )
   {
      // Each suite takes two bytes at offset 2*i, so three suites give six bytes. A null entry
      // keeps its zero-filled slot instead of being dropped, so the positions stay aligned. Only
      // the first two ID bytes are copied.
      byte[] byteArray = new byte[suites.size() * 2];
      for ( int i=0; i<suites.size(); )
      {
         if(suites.get(i) != null)
         {
            byte[] id = suites.get(i).idBytes;
            System.arraycopy(id, 0, byteArray, i * 2, 2);
         }
         i++;
      }
      return byteArray;
   }

   /**
    * Determine whether or not a list contains an EMS cipher suite.
    *
    * @param suites The list of cipher suites.
    *
    * @return True if the list contains at least one cipher suite that
    * requires the EMS extension.
    */
   public static boolean containsEms(List<CipherSuite> suites)
   {
      for (int i = 0; i < suites.size(); i++) {
         if (suites.get(i) != null && suites.get(i).requiresEms()) {
            return true;
         }
      }
      return false;
   }

	private static void registerSuite(CipherSuite suite, boolean isDefault, boolean isPreferred)
	{
	    // Blocked or DH-limited suites are skipped entirely. fromName and fromIdBytes return null
	    // for them, and they appear in no list.
	    if ( isBlocked(suite) ) {
	        return;
	    }
	    
	    if ( isOutsideDhKeySizeLimits(suite) ) {
	        return;
	    }
		// The first registered suite with a given ID wins. A later suite reusing the ID only adds
		// its name as an alias that points at the first instance, and it joins no list.
		// Registration order in the static block therefore decides which instance an ID resolves
		// to.
		CipherSuite firstSuiteWithSuchId = SUITES_BY_ID.get(suite.idKey);
		if (firstSuiteWithSuchId != null)
		{
			// Names are stored upper-cased and fromName upper-cases its argument, so name lookup
			// ignores case.
			SUITES_BY_NAME.put(suite.name.toUpperCase(), firstSuiteWithSuchId);
			return;
		}

		SUITES_BY_NAME.put(suite.name.toUpperCase(), suite);
		SUITES_BY_ID.put(suite.idKey, suite);
		
		if ( isPreferred ) {
			PREFERRED_SUITES.add(suite);
		}
      
      if ( isDefault ) {
         DEFAULT_SUITES.add(suite);
      }
      
      ALL_SUITES.add(suite);
		
		if ( suite.isPsk ) {
		   PSK_SUITES.add(suite);
		}

      if (suite.isAead) {
         AEAD_SUITES.add(suite);
      }
	}
	
	/**
	 * Generate a list of cipher suites appropriate for some TLS1.X versions
	 * 
	 * @param versions Collection of versions for which suites will be chosen
	 * @return A List of cipher suites
	 */
	public static List<CipherSuite> suitesForVersions(List<ProtocolVersion> versions) {
		// The set drops suites listed for both versions. Sorting by rank afterwards restores the
		// preference order that the HashSet loses. Versions are compared by identity, and any
		// version other than TLS 1.2 or 1.3 adds nothing, so an empty or unmatched list yields an
		// empty result.
		Set<CipherSuite> suiteSet = new HashSet<CipherSuite>(MAX_SUITES);
		for (ProtocolVersion version: versions) {
         if (version == ProtocolVersion.TLS_1_2)
			   suiteSet.addAll(TLS12_FLAG_SUITES);
		   else if (version == ProtocolVersion.TLS_1_3)
			   suiteSet.addAll(TLS13_FLAG_SUITES);
		}
      List<CipherSuite> suites = new ArrayList<CipherSuite>(suiteSet);
      Collections.sort(suites);
		return suites;
	}

	/**
    * Generate a list of cipher suites for the Suite B algorithms
    * based on the supplied Suite B mode. If Suite B is enabled with the
    * preferred enforcement level, the non-strict Suite B list for the
    * security level is returned; otherwise the preferred suites of the
    * list returned by suitesForMode.
    * 
    * @param fips140mode
    *           FIPS 140 mode
    * @param suiteBMode
    *           Suite B mode
    * @return list of cipher suites
    */
	public static List<CipherSuite> suitesForSuiteB(FIPS140Mode fips140mode, SuiteBMode suiteBMode) {
	      // Without Suite B, or with an enforcement level other than PREFERRED, the result is a
	      // fresh copy of suitesForMode filtered to PREFERRED_SUITES, in suitesForMode order.
	      // Otherwise a shared static list is returned, and callers must not modify it.
	      boolean policyEnforced = suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.PREFERRED;
	      if (!SuiteBChecks.isSuiteBEnabled(suiteBMode) || !policyEnforced) {
	          List<CipherSuite> suites = new ArrayList<CipherSuite>(suitesForMode(fips140mode, suiteBMode));
	        suites.retainAll(PREFERRED_SUITES);
	        return suites;
	      }
		SuiteBMode.SecurityLevel securityLevel = suiteBMode.getSecurityLevel();
		if (securityLevel == SuiteBMode.SecurityLevel.LEVEL_128) {
			return SUITE_B_128_LOOSE;
		} else if (securityLevel == SuiteBMode.SecurityLevel.LEVEL_192) {
			return SUITE_B_192_LOOSE;
		} else if (securityLevel == SuiteBMode.SecurityLevel.LEVEL_128_AND_192) {
			return SUITE_B_128_192_LOOSE;
		} else
			return SUITE_B_192_128_LOOSE; 	//SuiteB192AndSuiteB128
	}

	 /**
	  * Get the list of cipher suites allowed for a client or server with multiple combinations
	  * of settings for TLS version, FIPS140 mode, and Suite B mode.
	  * @param fipsMode
	  * @param suiteBMode
	  * @param versions
	  * @return the allowed cipher suites
	  */
    public static List<CipherSuite> allowedSuites(FIPS140Mode fipsMode, SuiteBMode suiteBMode,
         List<ProtocolVersion> versions)
   {
       List<CipherSuite> l1 = suitesForSuiteB(fipsMode,suiteBMode);
       List<CipherSuite> l2 = new ArrayList<CipherSuite>(suitesForVersions(versions));
       // The result keeps the rank order from suitesForVersions; the Suite B list only filters it.
       l2.retainAll(l1);
       return l2;
   }
	public static CipherSuite fromIdBytes( byte[] idBytes )
	{
	   // Both a null array and an unknown ID give null.
	   if (idBytes == null) {
	      return null;
	   }
		return SUITES_BY_ID.get(ByteUtil.toInteger(idBytes));
	}

	/**
	 * Get the CipherSuite instance from the ciphersuite's long name, e.g.
	 * TLS_RSA_WITH_AES_128_CBC_SHA.
	 *
	 * @param suiteName Name of the CipherSuite
	 *
	 * @return The corresponding CipherSuite or null if not supported.
	 */
	public static CipherSuite fromName(String suiteName)
	{
		// A null name throws NullPointerException from toUpperCase.
		return SUITES_BY_NAME.get(suiteName.toUpperCase());
	}

   /**
    * Generates a list of CipherSuites based on the appropriate settings for the
    * Suite B mode and the FIPS 140 mode.
    *
    * @param fips140mode
    *           FIPS 140 mode
    * @param suiteBMode
    *           Suite B mode
    * @return list of cipher suites
    */
   public static List<CipherSuite> suitesForMode(FIPS140Mode fips140mode, SuiteBMode suiteBMode) {
      
      // The shared static lists are returned, not copies, so a caller that changes the result must
      // copy it first. Without a Suite B mode, FIPS mode gets DEFAULT_SUITES and any other mode
      // gets ALL_SUITES.
      boolean fips140 = FIPS140Mode.isFIPSMode(fips140mode);
      if (suiteBMode == null) {
          return (fips140 ? DEFAULT_SUITES : ALL_SUITES);
      }
      
      switch( suiteBMode.getSecurityLevel() )
      {
          case LEVEL_128_AND_192:
              return suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? SUITE_B_128_192_STRICT : SUITE_B_128_192_FALLBACK;
          case LEVEL_192_AND_128:
              return suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? SUITE_B_192_128_STRICT : SUITE_B_192_128_FALLBACK;
          case LEVEL_128:
              return suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? SUITE_B_128_STRICT : SUITE_B_128_FALLBACK;
          case LEVEL_192:
              return suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? SUITE_B_192_STRICT : SUITE_B_192_FALLBACK;
          default:
              return (fips140 ? DEFAULT_SUITES : ALL_SUITES);
      }
   }

   /**
    * Compute the intersection of two lists of CipherSuites
    *
    * @param suitesSelf  The suites allowed for a client or server
    * @param suitesOther The suites supported by/received from the other peer
    */
   public static List<CipherSuite> intersect(List<CipherSuite> suitesSelf, List<CipherSuite> suitesOther)
   {
      // The result keeps the order of suitesSelf and matches suites by ID.
      List<CipherSuite> newSuites = new ArrayList<CipherSuite>(suitesSelf);
      newSuites.retainAll(suitesOther);
      return newSuites;
   }

   /**
    * Given a suite agreed upon by the two peers, compute the version
    * to be negotiated: TLS 1.3 if it was offered and the agreed suite
    * supports it, TLS 1.2 otherwise.
    * 
    * @param agreed
    * @param offeredVersion
    * @return ProtocolVersion to use
    */
   public static ProtocolVersion versionFor(CipherSuite agreed, int offeredVersion) {
	   // The offer is compared by its numeric code. Any other offer, including a TLS 1.3 offer
	   // whose agreed suite lacks the TLS 1.3 flag, yields TLS 1.2.
	   if ((offeredVersion == ProtocolVersion.TLS_1_3.getCode()) &&
			  ((agreed.versionFlags & FLAG_TLS13) != 0) ) {
		   return ProtocolVersion.TLS_1_3;
	   }
	   else {
		   return ProtocolVersion.TLS_1_2;
	   }
   }

   /**
    * Hash and equality depend only on the ID. Alias names of one ID compare equal, and contains,
    * retainAll and removeAll on suite lists all match by ID.
    */
   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((idKey == null) ? 0 : idKey.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      final CipherSuite other = (CipherSuite) obj;
      if (idKey == null)
      {
         return other.idKey == null;
      }
      return idKey.equals(other.idKey);
   }

   /**
    * Validate cipher suites against Suite B requirements. This validation ensures that a suite list
    * meets the requirements imposed by Suite B rules on cipher suites.
    * 
    * @param suiteBMode {@linkplain SuiteBMode} specifying whether Suite B is enforced or not
    * @param cipherSuites list of cipher suites
    */
	public static void validateSuiteB(SuiteBMode suiteBMode, List<CipherSuite> cipherSuites) {

      // STRICT requires the list to equal the expected list exactly, element by element and in
      // order. Other levels require only that the first cipherSuiteCount entries equal the
      // expected list, so extra suites may follow. A null or shorter list is compared against null
      // and fails.
      if (suiteBMode == null || suiteBMode.getSecurityLevel() == SuiteBMode.SecurityLevel.NONE) {
         return;
      }
      int cipherSuiteCount = 0;
      List<CipherSuite> expectedSuites = null;
      SuiteBMode.SecurityLevel securityLevel = suiteBMode.getSecurityLevel();

      switch (securityLevel) {

         case LEVEL_128_AND_192:
            expectedSuites = (suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? SUITE_B_128_192_STRICT
                  : SUITE_B_128_192_LOOSE);
            // The counts equal the sizes of the expected lists: 4 or 6 for the combined levels,
            // and 2 or 3 for a single level.
            cipherSuiteCount = (suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? 4 : 6);
            break;

         case LEVEL_192_AND_128:
            expectedSuites = (suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? SUITE_B_192_128_STRICT
                  : SUITE_B_192_128_LOOSE);
            cipherSuiteCount = (suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? 4 : 6);
            break;

         case LEVEL_128:
            expectedSuites = (suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? SUITE_B_128_STRICT
                  : SUITE_B_128_LOOSE);
            cipherSuiteCount = (suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? 2 : 3);
            break;

         case LEVEL_192:
            expectedSuites = (suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? SUITE_B_192_STRICT
                  : SUITE_B_192_LOOSE);
            cipherSuiteCount = (suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT ? 2 : 3);
            break;

         default:
            break;
      }

      if (expectedSuites != null) {

         if ((suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.STRICT)) {
            if (!expectedSuites.equals(cipherSuites)) {
               throw new IllegalArgumentException(
                     "In Suite B mode, cipher suites need to be setup correctly.");
            }
         } else if (!expectedSuites.equals(cipherSuites != null && cipherSuites.size() >= cipherSuiteCount ? cipherSuites.subList(
               0, cipherSuiteCount) : null)) {
            throw new IllegalArgumentException(
                  "In Suite B mode, cipher suites need to be setup correctly.");
         }
      }


	}

   /**
    * The cast is unchecked, so comparing with anything other than a CipherSuite throws
    * ClassCastException. Ordering uses rank while equals uses the ID.
    */
   @Override
   public int compareTo(Object obj) {
      return compareRank((CipherSuite)obj);
   }

	// Suites are presented in order of _preference_, not in alphabetical order.
	// Each suite gets a lower rank value than the one before it.
	// The last parameter indicates whether a ciphersuite should be included in
	// PREFERRED_SUITES (ie. default list of offered suites)
	static {
		// Ranks count down from MAX_SUITES: the first suite gets 69, the next 68, and so on.
		// compareRank sorts higher ranks first, so registration order is preference order.
		// NULL_SUITE and RENEGO_SCSV keep rank 0 and sort last. More than 69 suites here would
		// push ranks down to 0 and tie with them.
		int index = MAX_SUITES;
		//TLS1.3 cipher suites (not part of any TLS 1.2 spec)
        registerSuite(new CipherSuite(FLAG_TLS13, --index, new byte[]{0x13, 0x01},
            "TLS_AES_128_GCM_SHA256", null, TLS13_VERSION,
            CipherSpec.AES_128_GCM_TLS13, HashAlgorithm.SHA256,
            false, false, true, false), true, true);

        registerSuite(new CipherSuite(FLAG_TLS13, --index, new byte[]{0x13, 0x02},
           "TLS_AES_256_GCM_SHA384", null, TLS13_VERSION,
           CipherSpec.AES_256_GCM_TLS13, HashAlgorithm.SHA384,
           false, false, true, false), true, true);

        registerSuite(new CipherSuite(FLAG_TLS13, --index, new byte[]{0x13, 0x04},
            "TLS_AES_128_CCM_SHA256", null, TLS13_VERSION,
            CipherSpec.AES_128_CCM, HashAlgorithm.SHA256,
            false, false, true, false), true, true);

        registerSuite(new CipherSuite(FLAG_TLS12, --index, new byte[]{(byte)0xC0, 0x2F},
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", KeyExchange.ECDHE_RSA,
            RSA_ALG, CipherSpec.AES_128_GCM, HashAlgorithm.SHA256,
            true, false, true, true), true, true);

        registerSuite(new CipherSuite(FLAG_TLS12, --index, 
            new byte[]{(byte)0xC0, 0x30}, "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            KeyExchange.ECDHE_RSA, RSA_ALG, CipherSpec.AES_256_GCM, HashAlgorithm.SHA384,
            true, false, true, true), true, true);

        registerSuite(new CipherSuite(FLAG_TLS12, --index,
            new byte[]{(byte)0xC0, 0x27}, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
            KeyExchange.ECDHE_RSA, RSA_ALG, CipherSpec.AES_128_CBC, HashAlgorithm.SHA256,
            true, false, false, true), true, true);

        registerSuite(new CipherSuite(FLAG_TLS12, --index, 
            new byte[]{(byte)0xC0, 0x13}, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
            KeyExchange.ECDHE_RSA, RSA_ALG, CipherSpec.AES_128_CBC, HashAlgorithm.SHA1,
            true, false, false, true), true, false);

        registerSuite(new CipherSuite(FLAG_TLS12, --index, 
            new byte[]{(byte)0xC0, 0x2B}, "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            KeyExchange.ECDHE_ECDSA, ECDSA_ALG, CipherSpec.AES_128_GCM,
            HashAlgorithm.SHA256, true, false, true, true), true, true);

        registerSuite(new CipherSuite(FLAG_TLS12, --index, 
            new byte[]{(byte)0xC0, 0x28}, "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
            KeyExchange.ECDHE_RSA, RSA_ALG, CipherSpec.AES_256_CBC, HashAlgorithm.SHA384,
            true, false, false, true), true, true);

        registerSuite(new CipherSuite(FLAG_TLS12, --index, 
            new byte[]{(byte)0xC0, 0x14}, "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
            KeyExchange.ECDHE_RSA, RSA_ALG, CipherSpec.AES_256_CBC, HashAlgorithm.SHA1,
            true, false, false, true), true, false);

        registerSuite(new CipherSuite(FLAG_TLS12, --index, 
            new byte[]{(byte)0xC0, 0x2C}, "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            KeyExchange.ECDHE_ECDSA, ECDSA_ALG, CipherSpec.AES_256_GCM,
            HashAlgorithm.SHA384, true, false, true, true), true, true);

        registerSuite(new CipherSuite(FLAG_TLS12, --index, 
            new byte[]{(byte)0xC0, 0x23}, "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
            KeyExchange.ECDHE_ECDSA, ECDSA_ALG, CipherSpec.AES_128_CBC,
            HashAlgorithm.SHA256, true, false, false, true), true, true);

        registerSuite(new CipherSuite(FLAG_TLS12, --index, 
            new byte[]{(byte)0xC0, 0x09}, "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
            KeyExchange.ECDHE_ECDSA, ECDSA_ALG, CipherSpec.AES_128_CBC,
            HashAlgorithm.SHA1, true, false, false, true), true, false);

      registerSuite(new CipherSuite(FLAG_TLS12, --index, 
            new byte[]{0x00, (byte)0x9E}, "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
            KeyExchange.DHE_RSA, RSA_ALG, CipherSpec.AES_128_GCM,
            HashAlgorithm.SHA256, true, false, true, false), true, true);

      registerSuite(new CipherSuite(FLAG_TLS12, --index, 
            new byte[]{(byte)0xC0, 0x24}, "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
            KeyExchange.ECDHE_ECDSA, ECDSA_ALG, CipherSpec.AES_256_CBC,
            HashAlgorithm.SHA384, true, false, false, true), true, true);

      registerSuite(new CipherSuite(FLAG_TLS12, --index, 
            new byte[]{(byte)0xC0, 0x0A}, "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
            KeyExchange.ECDHE_ECDSA, ECDSA_ALG, CipherSpec.AES_256_CBC,
            HashAlgorithm.SHA1, true, false, false, true), true, false);

      registerSuite(new CipherSuite(FLAG_TLS12, --index, 
            new byte[]{0x00, (byte)0x9F}, "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
            KeyExchange.DHE_RSA, RSA_ALG, CipherSpec.AES_256_GCM,
            HashAlgorithm.SHA384, true, false, true, false), true, true);

      registerSuite(new CipherSuite(FLAG_TLS12, --index, 
            new byte[]{0x00, 0x67}, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",
            KeyExchange.DHE_RSA, RSA_ALG, CipherSpec.AES_128_CBC,
            HashAlgorithm.SHA256, true, false, false, false), true, true);
      
      registerSuite(new CipherSuite(FLAG_TLS12, --index, 
            new byte[]{0x00, 0x33}, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
            KeyExchange.DHE_RSA, RSA_ALG, CipherSpec.AES_128_CBC,
            HashAlgorithm.SHA1, true, false, false, false), true, false);
      
      registerSuite(new CipherSuite(FLAG_TLS12, --index, 
            new byte[]{0x00, 0x6B}, "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256",
            KeyExchange.DHE_RSA, RSA_ALG, CipherSpec.AES_256_CBC,
            HashAlgorithm.SHA256, true, false, false, false), true, true);

      registerSuite(new CipherSuite(FLAG_TLS12, --index, 
            new byte[]{0x00, (byte)0xA2}, "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256",
            KeyExchange.DHE_DSS, DSA_ALG, CipherSpec.AES_128_GCM,
            HashAlgorithm.SHA256, true, false, true, false), true, true);
      
      registerSuite(new CipherSuite(FLAG_TLS12, --index, 
            new byte[]{0x00, 0x39}, "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
            KeyExchange.DHE_RSA, RSA_ALG, CipherSpec.AES_256_CBC,
            HashAlgorithm.SHA1, true, false, false, false), true, false);
      
      registerSuite(new CipherSuite(FLAG_TLS12, --index, 
            new byte[]{0x00, (byte)0xA3}, "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384",
            KeyExchange.DHE_DSS, DSA_ALG, CipherSpec.AES_256_GCM,
            HashAlgorithm.SHA384, true, false, true, false), true, true);
      
      registerSuite(new CipherSuite(FLAG_TLS12, --index, 
            new byte[]{0x00, 0x40}, "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256",
            KeyExchange.DHE_DSS, DSA_ALG, CipherSpec.AES_128_CBC,
            HashAlgorithm.SHA256, true, false, false, false), true, true);

      registerSuite(new CipherSuite(FLAG_TLS12, --index, 
            new byte[]{0x00, 0x32}, "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
            KeyExchange.DHE_DSS, DSA_ALG, CipherSpec.AES_128_CBC,
            HashAlgorithm.SHA1, true, false, false, false), true, false);
      
      registerSuite(new CipherSuite(FLAG_TLS12, --index, 
            new byte[]{0x00, 0x6A}, "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256",
            KeyExchange.DHE_DSS, DSA_ALG, CipherSpec.AES_256_CBC,
            HashAlgorithm.SHA256, true, false, false, false), true, true);

		registerSuite(new CipherSuite(FLAG_TLS12, --index, new byte[]{0x00, 0x38},
            "TLS_DHE_DSS_WITH_AES_256_CBC_SHA", KeyExchange.DHE_DSS,
            DSA_ALG, CipherSpec.AES_256_CBC, HashAlgorithm.SHA1,
            true, false, false, false), true, false);

		registerSuite(new CipherSuite(FLAG_TLS12, --index, new byte[]{0x00, 0x0A},
            "TLS_RSA_WITH_3DES_EDE_CBC_SHA", KeyExchange.RSA,
            RSA_ALG, CipherSpec.TRIPLE_DES_EDE_CBC, HashAlgorithm.SHA1,
            false, false, false, false), true, false);

		registerSuite(new CipherSuite(FLAG_TLS12, --index, new byte[]{0x00, 0x13},
				"TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA", KeyExchange.DHE_DSS,
				DSA_ALG, CipherSpec.TRIPLE_DES_EDE_CBC, HashAlgorithm.SHA1,
				true, false, false, false), true, false);

		registerSuite(new CipherSuite(FLAG_TLS12, --index, new byte[]{0x00, 0x16},
				"TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA", KeyExchange.DHE_RSA,
				RSA_ALG, CipherSpec.TRIPLE_DES_EDE_CBC, HashAlgorithm.SHA1,
				true, false, false, false), true, false);

		registerSuite(new CipherSuite(FLAG_TLS12, --index, new byte[]{0x00, 0x2F},
				"TLS_RSA_WITH_AES_128_CBC_SHA", KeyExchange.RSA,
				RSA_ALG, CipherSpec.AES_128_CBC, HashAlgorithm.SHA1,
				false, false, false, false), true, false);

		registerSuite(new CipherSuite(FLAG_TLS12, --index, new byte[]{0x00, 0x35},
				"TLS_RSA_WITH_AES_256_CBC_SHA", KeyExchange.RSA,
				RSA_ALG, CipherSpec.AES_256_CBC, HashAlgorithm.SHA1,
				false, false, false, false), true, false);
		
		registerSuite(new CipherSuite(FLAG_TLS12, --index, new byte[]{0x00, 0x3C},
            "TLS_RSA_WITH_AES_128_CBC_SHA256", KeyExchange.RSA,
            RSA_ALG, CipherSpec.AES_128_CBC, HashAlgorithm.SHA256,
            false, false, false, false), true, false);

      registerSuite(new CipherSuite(FLAG_TLS12, --index, new byte[]{0x00, 0x3D},
            "TLS_RSA_WITH_AES_256_CBC_SHA256", KeyExchange.RSA, 
            RSA_ALG, CipherSpec.AES_256_CBC, HashAlgorithm.SHA256,
            false, false, false, false), true, false);

      registerSuite(new CipherSuite(FLAG_TLS12, --index, new byte[]{0x00, (byte)0x8B},
            "TLS_PSK_WITH_3DES_EDE_CBC_SHA", KeyExchange.PSK,
            null, CipherSpec.TRIPLE_DES_EDE_CBC, HashAlgorithm.SHA1, 
            false, true, false, false), true, false);
      
      registerSuite(new CipherSuite(FLAG_TLS12, --index, new byte[]{0x00, (byte)0x8C},
            "TLS_PSK_WITH_AES_128_CBC_SHA", KeyExchange.PSK,
            null, CipherSpec.AES_128_CBC, HashAlgorithm.SHA1,
            false, true, false, false), true, false);

      registerSuite(new CipherSuite(FLAG_TLS12, --index, new byte[]{0x00, (byte)0x8D},
            "TLS_PSK_WITH_AES_256_CBC_SHA", KeyExchange.PSK,
            null, CipherSpec.AES_256_CBC, HashAlgorithm.SHA1,
            false, true, false, false), true, false);

		registerSuite(new CipherSuite(FLAG_TLS12, --index, new byte[]{0x00, (byte)0x9C},
				"TLS_RSA_WITH_AES_128_GCM_SHA256", KeyExchange.RSA,
				RSA_ALG, CipherSpec.AES_128_GCM, HashAlgorithm.SHA256, 
				false, false, true, false), true, false);

		registerSuite(new CipherSuite(FLAG_TLS12, --index, new byte[]{0x00, (byte)0x9D},
				"TLS_RSA_WITH_AES_256_GCM_SHA384", KeyExchange.RSA, 
				RSA_ALG, CipherSpec.AES_256_GCM, HashAlgorithm.SHA384,
				false, false, true, false), true, false);
		
		registerSuite(new CipherSuite(FLAG_TLS12, --index, new byte[]{0x00, (byte)0xA8},
            "TLS_PSK_WITH_AES_128_GCM_SHA256", KeyExchange.PSK,
            null, CipherSpec.AES_128_GCM, HashAlgorithm.SHA256, 
            false, true, true, false), true, false);

		registerSuite(new CipherSuite(FLAG_TLS12, --index, new byte[]{0x00, (byte)0xA9},
            "TLS_PSK_WITH_AES_256_GCM_SHA384", KeyExchange.PSK, 
            null, CipherSpec.AES_256_GCM, HashAlgorithm.SHA384,
            false, true, true, false), true, false);
   
      registerSuite(new CipherSuite(FLAG_TLS12, --index, new byte[]{0x00, (byte)0xAE},
            "TLS_PSK_WITH_AES_128_CBC_SHA256", KeyExchange.PSK, 
            null, CipherSpec.AES_128_CBC, HashAlgorithm.SHA256,
            false, true, false, false), true, false);
      
      registerSuite(new CipherSuite(FLAG_TLS12, --index, new byte[]{0x00, (byte)0xAF},
            "TLS_PSK_WITH_AES_256_CBC_SHA384", KeyExchange.PSK, 
            null, CipherSpec.AES_256_CBC, HashAlgorithm.SHA384,
            false, true, false, false), true, false);

      registerSuite(new CipherSuite(FLAG_TLS12, --index, new byte[]{(byte)0xC0, 0x08},
            "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", KeyExchange.ECDHE_ECDSA,
            ECDSA_ALG, CipherSpec.TRIPLE_DES_EDE_CBC, HashAlgorithm.SHA1,
            true, false, false, true), true, false);

      registerSuite(new CipherSuite(FLAG_TLS12, --index, new byte[]{(byte)0xC0, 0x12},
            "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", KeyExchange.ECDHE_RSA,
            RSA_ALG, CipherSpec.TRIPLE_DES_EDE_CBC, HashAlgorithm.SHA1,
            true, false, false, true), true, false);

		// NULL_SUITE and RENEGO_SCSV are registered so their IDs resolve through fromIdBytes and
		// fromName instead of being filtered out as unknown. Passing false keeps them out of
		// DEFAULT_SUITES and PREFERRED_SUITES, but they still enter ALL_SUITES. Their zero version
		// flags keep them out of suitesForVersions.
		registerSuite(NULL_SUITE, false, false);

		// Secure renego suite ID
		registerSuite(RENEGO_SCSV, false, false);
		
		// Generate lists of commonly used suites for different Suite B
		// combinations
		CipherSuite sha384Suite_128_256 = CipherSuite.fromName("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384");
		// This and the neighbouring fromName lookups must follow the registerSuite calls, since
		// only registered suites are found. A suite dropped by policy yields null, and that null
		// is then copied into the Suite B lists below.
		CipherSuite cbcSha384Suite_128_256 = CipherSuite.fromName("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384");
		CipherSuite sha256Suite_128_128 = CipherSuite.fromName("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256");
		CipherSuite cbcSha256Suite_128_128 = CipherSuite.fromName("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256");
		CipherSuite cbcSha1Suite_128_256 = CipherSuite.fromName("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA");
		CipherSuite cbcSha1Suite_128_128 = CipherSuite.fromName("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA");
		
		// These single-entry lists back isEcdsaAes128CbcSha1 and isEcdsaAes256CbcSha1.
		ECDSA_AES256_CBC_SHA1_SUITES.add(cbcSha1Suite_128_256); 
		ECDSA_AES128_CBC_SHA1_SUITES.add(cbcSha1Suite_128_128); 		

		// Order within each Suite B list matters. validateSuiteB compares lists element by
		// element, and the list name gives the security level that comes first.
		CipherSuite[] suites_192_128_strict = new CipherSuite[] { sha384Suite_128_256, cbcSha384Suite_128_256, sha256Suite_128_128,
				                                   cbcSha256Suite_128_128 };
		CipherSuite[] suites_128_192_strict = new CipherSuite[] { sha256Suite_128_128, cbcSha256Suite_128_128, sha384Suite_128_256,
		                                               cbcSha384Suite_128_256 };
		CipherSuite[] suite_128_strict = new CipherSuite[] { sha256Suite_128_128, cbcSha256Suite_128_128 };
		CipherSuite[] suite_192_strict = new CipherSuite[] { sha384Suite_128_256, cbcSha384Suite_128_256 };
		CipherSuite[] suites_192_128_loose = new CipherSuite[] { sha384Suite_128_256, cbcSha384Suite_128_256, cbcSha1Suite_128_256,
		                                                          sha256Suite_128_128, cbcSha256Suite_128_128, cbcSha1Suite_128_128 };
		CipherSuite[] suites_128_192_loose = new CipherSuite[] { sha256Suite_128_128, cbcSha256Suite_128_128, cbcSha1Suite_128_128,
		                                                          sha384Suite_128_256, cbcSha384Suite_128_256, cbcSha1Suite_128_256 };
		CipherSuite[] suites_128_loose = new CipherSuite[] { sha256Suite_128_128, cbcSha256Suite_128_128, cbcSha1Suite_128_128};
		CipherSuite[] suites_192_loose = new CipherSuite[] { sha384Suite_128_256, cbcSha384Suite_128_256, cbcSha1Suite_128_256};
		
		 for (CipherSuite suite: suites_192_128_strict) {
         SUITE_B_192_128_STRICT.add(suite);
			}
		
		 for (CipherSuite suite: suites_128_192_strict) {
         SUITE_B_128_192_STRICT.add(suite);
		 }

		 for (CipherSuite suite: suite_128_strict) {
         SUITE_B_128_STRICT.add(suite);
		 }

		 for (CipherSuite suite: suite_192_strict) {
         SUITE_B_192_STRICT.add(suite);
		 }

		 for (CipherSuite suite: suites_128_192_loose) {
         SUITE_B_128_192_LOOSE.add(suite);
		 }

		 for (CipherSuite suite: suites_192_128_loose) {
         SUITE_B_192_128_LOOSE.add(suite);
		 }
		 
		 for (CipherSuite suite: suites_128_loose) {
         SUITE_B_128_LOOSE.add(suite);
			}
		
		 for (CipherSuite suite: suites_192_loose) {
         SUITE_B_192_LOOSE.add(suite);
		}
		 
		 // Each fallback list is the loose Suite B list for its level followed by every other
		 // registered suite in registration order. The Suite B suites come first, but no other
		 // suite is lost.
		 List<CipherSuite> nonSuiteBSuites = new ArrayList<CipherSuite>(ALL_SUITES);
		 SUITE_B_128_FALLBACK.addAll(SUITE_B_128_LOOSE);
		 nonSuiteBSuites.removeAll(SUITE_B_128_LOOSE);
		 SUITE_B_128_FALLBACK.addAll(nonSuiteBSuites);
		 
		 SUITE_B_192_FALLBACK.addAll(SUITE_B_192_LOOSE);
		 nonSuiteBSuites = new ArrayList<CipherSuite>(ALL_SUITES);
		 nonSuiteBSuites.removeAll(SUITE_B_192_LOOSE);
		 SUITE_B_192_FALLBACK.addAll(nonSuiteBSuites);
		 // From here on, nonSuiteBSuites excludes both the 192-bit and the 128-bit loose suites,
		 // and both combined fallback lists below share it. For example, SUITE_B_192_128_FALLBACK
		 // holds the six loose suites, 192-bit first, and then everything else.
		 nonSuiteBSuites.removeAll(SUITE_B_128_LOOSE);
		 
		 SUITE_B_192_128_FALLBACK.addAll(SUITE_B_192_128_LOOSE);
		 SUITE_B_192_128_FALLBACK.addAll(nonSuiteBSuites);
		 
		 SUITE_B_128_192_FALLBACK.addAll(SUITE_B_128_192_LOOSE);
		 SUITE_B_128_192_FALLBACK.addAll(nonSuiteBSuites);
	}
}
