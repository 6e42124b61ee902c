/*
 * Keeps sensor readings grouped by Bluetooth address in one map. Callers append to it, query it
 * per address or empty it, and Gson turns the map into the stored JSON snapshot.
 */
package com.pelmerio.airgood.Manager.AppData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppData implements Serializable {

    private final Map<String, List<TrafficLightData>> valuesMap = new HashMap<>();
    public void addValue(String bluetoothAddress, TrafficLightData trafficLightData) {
        try {
            if (valuesMap.containsKey(bluetoothAddress)) {
                valuesMap.get(bluetoothAddress).add(trafficLightData);
            } else {
                // Arrays.asList alone gives a fixed-size list, so wrapping it in an ArrayList lets
                // later readings be appended to the same list.
                valuesMap.put(bluetoothAddress, new ArrayList<>(Arrays.asList(trafficLightData)));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Returns a fresh list, empty when the address is unknown, so adding to or removing from the
     * result leaves the stored list unchanged.
     */
    public List<TrafficLightData> getTrafficLightData(String address) {
        List<TrafficLightData> filteredData = new ArrayList<>();
        for (Map.Entry<String, List<TrafficLightData>> values : valuesMap.entrySet()) {
            if (values.getKey().equals(address)) {
                filteredData.addAll(values.getValue());
            }
        }
        return filteredData;
    }

    public void clearValues() {
        if (!valuesMap.isEmpty()) {
            valuesMap.clear();
        }
    }
}
