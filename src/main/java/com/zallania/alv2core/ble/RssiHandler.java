/*
 * Sets the device's RSSI value. After connecting it runs a key exchange and, on success, sends
 * service.setRssiValue. When that send completes it records result 0 and disconnects. The state
 * field ties the send to the tx-completion callback.
 */
package com.zallania.alv2core.ble;

/*
 * サービスのフェーズを処理する
 */

class RssiHandler extends StateHandler {
    private RssiStep state;

    final Alv2Service service;

    RssiHandler(Alv2Service service) {
        this.service = service;
    }

    /*
     * 応答が接続されたことが通知されたときの処理
     */
    @Override
    public void onConnected() {
        String macAddr = service.getDeviceMac();
        service.addLog("CONNECTED-PC:" + macAddr);

        state = RssiStep.KEY_EX_REQ;
        service.sendKeyExReq();
    }

    /*
     * キー交換応答を受信した際の処理
     */
    @Override
    public void onKeyExchange(byte[] data, int offset) {
        if (service.onKeyExAns(data, offset)) {
            state = RssiStep.SET_RSSI;
            service.sendSetRssi(service.setRssiValue);
        } else {
            service.addLog("鍵交換失敗");
            service.discAndStop();
        }
    }

    /*
     *  送信完了を受診した際の処理
     */
    @Override
    public void onTxEnd() {
        // Only SET_RSSI acts; a send completion during KEY_EX_REQ is ignored.
        switch (state) {
            case SET_RSSI:
                service.result = 0;
                service.addLog("RSSI設定完了");
                service.discAndStop();
                break;
        }
    }
}
