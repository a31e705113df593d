package app.ble;

/**
 * Firmware upgrade stages; unknown marks an outcome that was not determined.
 */
public enum UpgradeState {
    start, // 还未开始
    waitEnter, // 设备在升级中
    during, // 正在升级
    end, // 升级ok
    unknown // 升级结果未知
}
