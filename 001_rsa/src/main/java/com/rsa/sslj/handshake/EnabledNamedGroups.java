/*
 * Fixes the enabled named groups once, at class load: configured security properties take
 * precedence, and the preferred list is used otherwise. EnabledNamedCurves reads this array in its
 * own initializer.
 */
package com.rsa.sslj.handshake;

/**
 * Named groups in effect. They come from security properties when configured, otherwise from the
 * preferred list. Fixed once at class initialization.
 */
public final class EnabledNamedGroups {
   /**
    * Assigned only in the static initializer below.
    */
   private static NamedGroup[] enabledGroups;

   private EnabledNamedGroups() {
   }

   public static NamedGroup[] getGroups() {
      // Returns the shared array itself, not a copy.
      return enabledGroups;
   }

   public static NamedGroup getDefaultGroup() {
      // The first entry is the default. An empty group array makes this throw
      // ArrayIndexOutOfBoundsException.
      return enabledGroups[0];
   }

   public static boolean contains(NamedGroup group) {
      NamedGroup[] groups = enabledGroups;
      int count = groups.length;

      for(int i = 0; i < count; ++i) {
         NamedGroup candidate = groups[i];
         // Compares by reference, so only the exact configured instances match.
         if (group == candidate) {
            return true;
         }
      }

      return false;
   }

   static {
      // The configured list replaces the preferred list entirely; the two are never merged.
      if (SecurityProperties.hasNamedGroupsConfigured()) {
         enabledGroups = SecurityProperties.getNamedGroups();
      } else {
         enabledGroups = NamedGroup.getPreferred();
      }

   }
}
