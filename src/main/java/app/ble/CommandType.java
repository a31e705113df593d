/*
 * Lists the command names. The strings Dart sends must match these constants exactly, case
 * included, and events report them back through name(), e.g. "getGear".
 */
package app.ble;

/**
 * The commands the bike understands; Dart sends these names as sendCommand's "cmd" and ota's
 * "cmdDes".
 */
public enum CommandType {
    other,
    inquiryUnit, inquiryUnitReply, modifyUnit,
    displayFirmware, displayHardware, ecuFirmware, ecuHardware, bmsFirmware, bmsHardware,
    ccuFirmware, ccuHardware, elkFirmware, elkHardware, rgbFirmware, rgbHardware, bleFirmware, bleHardware,
    clearing, getScreenIntensity, setScreenIntensity, getRpm, uploadRpm, getMotorPower, uploadMotorPower,
    getShutdownTime, getShutdownTimeReply, setShutdownTime,
    bleOTA, motorDiverOTA, audioOTA, displayOTA, bmsOTA, ccuOTA, elkOTA, rgbOTA,
    motorUnlock, hubUnlock, chainUnlock, chainLock, chainState, chainStateReply,
    motorLock, hubLock, motorLockState, motorLockStateReply, hubLockState, hubLockStateReply, bikeSearch,
    lightState, lightStateReply, realTimeData, lightControl, queryRidingData, uploadRidingData,
    readSpeedLimit, readSpeedLimitReply, writeSpeedLimit,
    getToken,
    /**
     * gettireCircumference and settireCircumference keep a lower-case t, and BlePluginTest sends
     * the name spelled that way.
     */
    getGear, gearReply, setGear, getWheelDiameter, setWheelDiameter, gettireCircumference, settireCircumference,
    setupNavigation, goNavigation,
    bmsBasic, bmsBasicRegularUpload, bmsStatus, bmsStatusRegularUpload, bmsPara, bmsParaRegularUpload,
    bmsMaintain, bmsMaintainRegularUpload, bmsCell, bmsCellRegularUpload
}
