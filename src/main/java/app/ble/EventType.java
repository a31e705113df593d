/*
 * buildEvent puts name() in the map, so Dart must match spellings such as disConnect exactly.
 */
package app.ble;

/**
 * The "event" names sent to Dart on stateListener.
 */
public enum EventType {
    sendCmd, sendCmdFailed, sendCmdSuccess,
    firmwarePrepareUpgrade, firmwareDuringUpgrade, firmwareUpgradeSuccess, firmwareUpgradeFailed,
    connectSuccess, disConnect, discover, discoverService, updateValue, didConnect
}
