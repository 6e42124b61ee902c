/*
 * Listener that receives a TrafficLightData record through onLog.
 */
package com.pelmerio.airgood.Util.Interfaces;

import com.pelmerio.airgood.Manager.AppData.TrafficLightData;

public interface TrafficLightDataInterface {
    void onLog(TrafficLightData data);
}
