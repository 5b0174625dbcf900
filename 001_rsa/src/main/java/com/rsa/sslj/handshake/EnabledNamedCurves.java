/*
 * Derives, once at class load, the elliptic-curve NamedCurve values from the enabled named groups,
 * keeping their order. If the enabled groups contain no elliptic curve, the curves of the
 * preferred groups are used instead.
 */
package com.rsa.sslj.handshake;

import java.util.ArrayList;
import java.util.List;

/**
 * Elliptic-curve subset of the named groups in effect, in their order, fixed once at class
 * initialization.
 */
public final class EnabledNamedCurves {
   private static final NamedCurve[] enabledCurves;

   private EnabledNamedCurves() {
   }

   /**
    * Non-EC groups such as finite-field ones are skipped; each EC group is mapped to its
    * NamedCurve by group id.
    */
   private static List<NamedCurve> collectCurves(NamedGroup[] groups) {
      ArrayList<NamedCurve> curves = new ArrayList<NamedCurve>();
      int count = groups.length;

      for(int i = 0; i < count; ++i) {
         NamedGroup group = groups[i];
         if (group.isEllipticCurve()) {
            curves.add(NamedCurve.byId(group.getGroupId()));
         }
      }

      return curves;
   }

   public static NamedCurve[] getCurves() {
      // Returns the shared array itself, not a copy.
      return enabledCurves;
   }

   public static boolean contains(NamedCurve curve) {
      NamedCurve[] curves = enabledCurves;
      int count = curves.length;

      for(int i = 0; i < count; ++i) {
         NamedCurve candidate = curves[i];
         // Compares by reference, so it matches only the exact instances that byId returned.
         if (curve == candidate) {
            return true;
         }
      }

      return false;
   }

   static {
      // If the configured groups contain no elliptic curve, the curves of the preferred groups are
      // used. The array is empty only if those have none either.
      List<NamedCurve> curves = collectCurves(EnabledNamedGroups.getGroups());
      if (curves.isEmpty()) {
         curves = collectCurves(NamedGroup.getPreferred());
      }

      // Sized to the list, so toArray fills this array and no new one is made.
      enabledCurves = new NamedCurve[curves.size()];
      curves.toArray(enabledCurves);
   }
}
