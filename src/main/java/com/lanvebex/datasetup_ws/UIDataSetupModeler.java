package com.lanvebex.datasetup_ws;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

/**
 * Application root for REST web service for UI Data setup.
 * Annotation {@code @ApplicationPath} is required.
 */
@ApplicationPath("/resources/datasetup_ws")
public class UIDataSetupModeler extends ModelerBase{
  
  /**
   * Only UIDataSetupService is registered under this application path.
   */
  @Override
  public Class<?>[] getServices() {
    // Every resource served under /resources/datasetup_ws must be listed in this array.
    return new Class<?>[] {UIDataSetupService.class};
  }
  
}
