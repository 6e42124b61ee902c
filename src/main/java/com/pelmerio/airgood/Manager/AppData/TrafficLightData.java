/*
 * Holds one air reading: temperature, air quality, humidity, pressure, CO2 and a millisecond
 * timestamp. It can also fake readings for demos: the first constructor draws a random reading,
 * and the second derives the next one from a previous reading, so chained calls give a plausible
 * history. With dummy false, both constructors leave every field at zero for the caller to fill
 * through the setters.
 */
package com.pelmerio.airgood.Manager.AppData;

import java.io.Serializable;
import java.util.Random;

public class TrafficLightData implements Serializable {


    private int temp = 0;
    private int iaq = 0;
    private int hum = 0;
    private int press = 0;
    private int co2 = 0;
    private long ts = 0;

    public TrafficLightData(boolean dummy) {
        Random random = new Random();
        if (dummy) {
            // Ranges drawn: temp 20–40, iaq 60–120 in steps of 3, hum 10–30, press 1040–1100 in
            // steps of 3, co2 440–639.
            temp = random.nextInt(21) + 20;
            iaq = (random.nextInt(21) + 20) * 3;
            hum = random.nextInt(21) + 10;
            press = (random.nextInt(21) + 20) * 3 + 980;
            co2 = random.nextInt(200) + 440;
            ts = System.currentTimeMillis();
        }
    }

    public TrafficLightData(boolean dummy, TrafficLightData prevTrafficLightData, int aboutDivBy5) {
        Random random = new Random();
        if(dummy) {

            // Only when aboutDivBy5 is a multiple of 5 (0 and negative multiples included) do
            // temp, hum and press move by -1, 0 or +1 and CO2 by -10 to +1. Otherwise they copy
            // the previous value.
            if(aboutDivBy5%5 == 0) {
                temp = prevTrafficLightData.getTemp() + (random.nextInt(3) -1);
            } else {
                temp = prevTrafficLightData.getTemp();
            }
            // Air quality changes on every call, by -10 to +10.
            iaq = prevTrafficLightData.getIaq() + (random.nextInt(21) - 10);
            if(aboutDivBy5%5 == 0) {
                hum = prevTrafficLightData.getHum() + (random.nextInt(3) - 1);
            } else {
                hum = prevTrafficLightData.getHum();
            }
            if(aboutDivBy5%5 == 0) {
                co2 = prevTrafficLightData.getCo2() + (random.nextInt(12) - 10);
            } else {
                co2 = prevTrafficLightData.getCo2();
            }
            if(aboutDivBy5%5 == 0) {
                press = prevTrafficLightData.getPress() + (random.nextInt(3) - 1);
            } else {
                press = prevTrafficLightData.getPress();
            }
            // Each derived reading is one millisecond older than the one it came from, so repeated
            // chaining walks backwards in time.
            ts = prevTrafficLightData.getTimestamp() - 1;
        }
    }

    public int getTemp() {
        return temp;
    }

    public int getIaq() {
        return iaq;
    }

    public int getHum() {
        return hum;
    }

    public int getCo2() {
        return co2;
    }

    public int getPress() {
        return press;
    }

    public long getTimestamp() {
        return ts;
    }

    public void setIaq(int iaq) {
        this.iaq = iaq;
    }

    public void setHum(int hum) {
        this.hum = hum;
    }

    public void setCo2(int co2) {
        this.co2 = co2;
    }

    public void setTemp(int temp) {
        this.temp = temp;
    }

    public void setPress(int press) {
        this.press = press;
    }

    public void setTimestamp(long ts) {
        this.ts = ts;
    }
}
