package com.zallania.alv2core.ble;

/**
 * Held in SppBleService.sppStatus. BleGattCallback branches on WAIT_CONNECT, WAIT_UPDATE_CCCD, TX
 * and RX_END.
 */
enum SppStatus {
    /** 未接続 */ DISC,
    /** スキャン */ SCAN,
    /** 接続処理中 */ WAIT_CONNECT,
    /** 初期化 */ INIT_GATT,
    /** CCCD更新中(Indicate有効化)*/ WAIT_UPDATE_CCCD,
    /** アイドル(SPP接続中) */ IDLE,
    /** 送信中 */ TX,
    /** 受信中 */ RX,
    /** 受信完了待ち */ RX_END,
    /** 送信完了待ち */ TX_END,
    /** 送信成功待ち(Ack) */ WAIT_TX,
    /** 停止中 */ WAIT_STOP,
    /** 切断待ち */ WAIT_DISC,
}
