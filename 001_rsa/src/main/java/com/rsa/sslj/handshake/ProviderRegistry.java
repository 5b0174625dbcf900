package com.rsa.sslj.handshake;

import java.util.ArrayList;
import java.util.List;

/**
 * Elliptic-curve subset of the named groups in effect, in their order, fixed once at class
 * initialization.
 */
public final class ProviderRegistry {
   private static final NamedCurve[] providers;

   private ProviderRegistry() {
   }

   private static List<NamedCurve> collectProviders(NamedGroup[] groups) {
      ArrayList curves = new ArrayList();
      NamedGroup[] groupArray = groups;
      int count = groups.length;

      for(int i = 0; i < count; ++i) {
         NamedGroup group = groupArray[i];
         if (group.isEllipticCurve()) {
            curves.add(NamedCurve.byId(group.getGroupId()));
         }
      }

      return curves;
   }

   public static NamedCurve[] getProviders() {
      return providers;
   }

   public static boolean contains(NamedCurve curve) {
      NamedCurve[] curves = providers;
      int count = curves.length;

      for(int i = 0; i < count; ++i) {
         NamedCurve candidate = curves[i];
         if (curve == candidate) {
            return true;
         }
      }

      return false;
   }

   static {
      // If the configured groups contain no elliptic curve, the curves of the preferred groups are
      // used. The array is empty only if those have none either.
      List curves = collectProviders(ProviderCatalog.getProviders());
      if (curves.isEmpty()) {
         curves = collectProviders(NamedGroup.getPreferred());
      }

      providers = new NamedCurve[curves.size()];
      curves.toArray(providers);
   }
}
