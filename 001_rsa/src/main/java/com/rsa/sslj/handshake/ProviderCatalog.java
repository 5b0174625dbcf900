package com.rsa.sslj.handshake;

/**
 * Named groups in effect. They come from security properties when configured, otherwise from the
 * preferred list. Fixed once at class initialization.
 */
public final class ProviderCatalog {
   private static NamedGroup[] providers;

   private ProviderCatalog() {
   }

   public static NamedGroup[] getProviders() {
      return providers;
   }

   public static NamedGroup getDefaultProvider() {
      // The first entry is the default. An empty group array makes this throw
      // ArrayIndexOutOfBoundsException.
      return providers[0];
   }

   public static boolean contains(NamedGroup group) {
      NamedGroup[] groups = providers;
      int count = groups.length;

      for(int i = 0; i < count; ++i) {
         NamedGroup candidate = groups[i];
         if (group == candidate) {
            return true;
         }
      }

      return false;
   }

   static {
      if (SecurityProperties.hasNamedGroupsConfigured()) {
         providers = SecurityProperties.getNamedGroups();
      } else {
         providers = NamedGroup.getPreferred();
      }

   }
}
