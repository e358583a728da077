// Stand-in for the Adjust SDK (an ad service, not rebuilt here; the real one gets its adid from
// Adjust's servers): one adid per process, made at random as the servers would hand one out.
package com.adjust.sdk;

import java.util.UUID;

public class Adjust {
  private static final String ADID = UUID.randomUUID().toString().replace("-", "");

  /**
   * Never null here, unlike Adjust, whose adid is null until its servers answer.
   */
  public static String getAdid() {
    return ADID;
  }
}
