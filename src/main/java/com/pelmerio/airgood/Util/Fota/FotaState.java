/*
 * The steps a FotaPeripheral goes through: from Idle, via Connecting and Connected, to Updating
 * and back.
 */
package com.pelmerio.airgood.Util.Fota;

/**
 * Where an update peripheral stands.
 */
public enum FotaState {
    Idle,
    Connecting,
    Connected,
    Updating
}
