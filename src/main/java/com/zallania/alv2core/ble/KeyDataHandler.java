/*
 * Receives a key from the device and stores it. After connecting it runs a key exchange, then
 * takes a 220-byte key block and a 120-byte attribute block and has the service check them. It
 * then asks the device to verify and, on a successful auth response, saves the key, broadcasts and
 * disconnects. It keeps no state of its own; message order is enforced by testing the service's
 * received buffers for null.
 */
package com.zallania.alv2core.ble;

/*
 * サービスのフェーズを処理する
 */

class KeyDataHandler extends StateHandler {
    final Alv2Service service;

    KeyDataHandler(Alv2Service service) {
        this.service = service;
    }

    /*
     * 応答が接続されたことが通知されたときの処理
     */
    @Override
    public void onConnected() {
        String macAddr = service.getDeviceMac();
        service.addLog("CONNECTED-PC:" + macAddr);

        service.sendKeyExReq();
    }

    /*
     * キー交換応答を受信した際の処理
     */
    @Override
    public void onKeyExchange(byte[] data, int offset) {
        // On success nothing is sent; the handler waits for the device to push key data.
        if (!service.onKeyExAns(data, offset)) {
            service.addLog("鍵交換失敗");
            service.discAndStop();
        }
    }

    /*
     * キー情報応答を受信した際の処理
     */
    @Override
    public void onKeyData(byte[] data, int offset) {
        // offset is used as the received length and the payload starts after a two-byte header, so
        // at least 222 bytes are needed. With offset 222, bytes 2 to 221 are copied; shorter
        // packets are ignored.
        if (220 <= offset - 2) {
            service.recvKeyData = new byte[220];
            System.arraycopy(data, 2, service.recvKeyData, 0, service.recvKeyData.length);

            // The key is stored in tempData and saved at once, before the attributes arrive.
            service.tempData.setKey(service.recvKeyData);
            service.tempData.save(service);
        }
    }

    /*
     * 属性情報応答を受信した際の処理
     */
    @Override
    public void onAttData(byte[] data, int offset) {
        // Same layout with a 120-byte payload, so at least 122 bytes are needed.
        if (120 <= offset - 2) {
            service.recvAttData = new byte[120];
            System.arraycopy(data, 2, service.recvAttData, 0, service.recvAttData.length);
        }

        // Both blocks must be present; attributes that arrive before key data count as an
        // out-of-order command.
        if (service.recvKeyData != null && service.recvAttData != null) {
            if (service.checkSaveKey(service.recvKeyData, service.recvAttData)) {
                service.sendKeyDataForVerify();
                return;
            } else {
                // A failed check sends command 5 to the device, then falls through to the
                // disconnect below.
                service.sendSppCmd((short) 5, null);          //キャンセル
            }
        } else {
            service.addLog("不正な順序でコマンドを受信");
        }

        service.discAndStop();
    }

    /*
     *  認証処理応答を受信した際の処理
     */
    @Override
    public void onAuthResponse(byte[] data, int len) {
        if (service.recvKeyData != null && service.recvAttData != null) {
            if (len < 3) {
                service.addLog("onAuthRes 不正なコマンドを受診");
                service.discAndStop();
                return;
            }
            byte cmd = data[2];
            // A non-zero result is only logged, and the connection is left open.
            if (cmd != 0x00) {              //"ステップ2:認証処理"異常終了
                service.addLog(String.format("onAuthRes ERROR:res=%02x", cmd));
                return;
            }
            service.addLog("onAuthRes Success:00");

            // The key saved is the copy in tempData that onKeyData set from recvKeyData.
            service.storeKeyId = service.saveKeyData(service.tempData.getKey(), service.recvAttData);
            service.result = 0;
            service.sendMntBroadcast((byte) 0x6f, 0);
            service.disconnect(500);
            return;
        }
        service.addLog("onAuthRes 不正な順序でコマンドを受診");
        service.discAndStop();
    }
}
