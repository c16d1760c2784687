/*
 * Exposes Leanplum variable state as plain values: the VarCache variable diffs serialized as JSON,
 * and the secured variables' JSON and signature as a two-entry map keyed json and signature.
 */
package com.leanplum.ue;

import com.leanplum.Leanplum;
import com.leanplum.SecuredVars;
import com.leanplum.internal.JsonConverter;
import com.leanplum.internal.VarCache;

import java.util.HashMap;
import java.util.Map;

/** LeanplumUnrealUtils class. */
public class LeanplumUnrealUtils {
  public static String getVars() {
    Map<String, Object> diffs = VarCache.getDiffs();
    return JsonConverter.toJson(diffs);
  }

  public static Map<String, String> getSecuredVars() {
    SecuredVars securedVars = Leanplum.securedVars();
    if (securedVars != null) {
      Map<String, String> securedVarsMap = new HashMap<>();
      securedVarsMap.put("json", securedVars.getJson());
      securedVarsMap.put("signature", securedVars.getSignature());
      return securedVarsMap;
    } else {
      // Null, rather than an empty map, means Leanplum returned no secured variables.
      return null;
    }
  }
}
