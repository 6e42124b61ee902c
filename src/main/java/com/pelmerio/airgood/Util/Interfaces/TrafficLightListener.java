/*
 * Click listener that hands over the TrafficLight model that was chosen.
 */
package com.pelmerio.airgood.Util.Interfaces;

import com.pelmerio.airgood.Model.TrafficLight;

public interface TrafficLightListener {
    void onClick(TrafficLight trafficLight);
}
