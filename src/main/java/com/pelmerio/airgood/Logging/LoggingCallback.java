/*
 * Callback that receives a list of logged traffic light readings.
 */
package com.pelmerio.airgood.Logging;

import com.pelmerio.airgood.Manager.AppData.TrafficLightData;

import java.util.List;

public interface LoggingCallback {
    void log(List<TrafficLightData> historyLogs);
}
