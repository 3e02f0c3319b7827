/*
 * Drives the authentication exchange on one BLE connection. On connect it reuses a cached AES key
 * through a key-load request, or starts a fresh key exchange. It then sends key data, sending
 * attribute data first when the advertised PDU type code is 0xfa, and handles the auth result,
 * saving a new key before disconnecting in one case. The private state field records the request
 * in flight so onTxEnd knows the next step; all other data lives on the shared Alv2Service.
 */
package com.zallania.alv2core.ble;

import com.zallania.alv2core.data.AdvType;

import java.util.Date;

/*
 * サービスのフェーズを処理する
 */

class AuthHandler extends StateHandler {
    /**
     * Last request sent; onTxEnd acts on it only when it is KEY_ATT_DATA or KEY_SAVE.
     */
    private KeyStep state;

    final Alv2Service service;

    AuthHandler(Alv2Service service) {
        this.service = service;
    }

    /*
     * 応答が接続されたことが通知されたときの処理
     */
    @Override
    public void onConnected() {
        String macAddr = service.getDeviceMac();
        service.addLog("CONNECTED MAC=" + macAddr);

        // Cleared first so a key from an earlier connection is not reused; it stays null when
        // caching is off or the MAC is unknown, which forces a full key exchange.
        service.aesKey = null;
        if (macAddr != null && service.isKeyCache)
            service.aesKey = service.loadAesKey(macAddr);

        if (service.aesKey != null) {
            state = KeyStep.KEY_LOAD_REQ;
            service.sendKeyLoadReq(service.aesKey.getCreated());
        } else {
            state = KeyStep.KEY_EX_REQ;
            // If the exchange request cannot be sent, the connection is dropped at once instead of
            // waiting for a timeout.
            if (!service.sendKeyExReq()) {
                service.discAndStop();
            }
        }
    }

    /*
     * 送信が完了したことが通知された時の処理
     */
    @Override
    public void onTxEnd() {
        service.addLog("onTxEnd");

        // Other states have no case here, so send completions for them are ignored.
        switch (state) {
            case KEY_ATT_DATA:
                state = KeyStep.KEY_DATA;
                service.sendKeyData();
                break;

            case KEY_SAVE:
                // The connection ends whether or not a key is held to save.
                if (service.aesKey != null)
                    service.saveAesKey(service.aesKey);
                service.discAndStop();
                break;
        }
    }

    /*
     * キーロード応答を受信した際の処理
     */
    @Override
    public void onKeyLoad(byte[] data, int offset) {
        if (service.onKeyLoadAns(data, offset)) {
            // PDU type code 0xfa adds an attribute-data step, and the key data follows from
            // onTxEnd once that send completes.
            if (AdvType.codeOf(service.advData.pduType) == 0xfa) {
                state = KeyStep.KEY_ATT_DATA;

                service.sendKeyAttDataForApi();
            } else {
                state = KeyStep.KEY_DATA;

                service.sendKeyData();
            }
        } else {
            // A rejected cached key is discarded and the handler falls back to a full key exchange
            // on the same connection.
            service.aesKey = null;
            state = KeyStep.KEY_EX_REQ;
            service.sendKeyExReq();
        }
    }

    /*
     * キー交換応答を受信した際の処理
     */
    @Override
    public void onKeyExchange(byte[] data, int offset) {
        // Same branching as onKeyLoad, but a failed exchange ends the connection because no
        // fallback is left.
        if (service.onKeyExAns(data, offset)) {
            if (AdvType.codeOf(service.advData.pduType) == 0xfa) {
                state = KeyStep.KEY_ATT_DATA;
                service.sendKeyAttDataForApi();
            } else {
                state = KeyStep.KEY_DATA;

                service.sendKeyData();
            }
        } else {
            service.addLog("鍵交換失敗");
            service.discAndStop();
        }
    }

    /*
     *  認証処理応答を受信した際の処理
     */
    @Override
    public void onAuthResponse(byte[] data, int len) {
        // A response under three bytes, a result byte other than 0x00 or 0x01, or an 0x01 response
        // under 20 bytes all reach the length-error path below and disconnect.
        if (3 <= len) {
            byte cmd = data[2];
            if (cmd == 0x00) {              //"ステップ2:認証処理"応答1（正常終了）
                service.addLog("onAuthRes: Success:00");

                // The success path and the NG-information path both increment the stored count.
                service.tempData.setCount(service.tempData.getCount() + 1);
                SppBleService.lastRoomNo = service.advData.sequenceId;          //ルーム番号，時刻を保管
                SppBleService.lastAuthTime = new Date();

                // A new key is saved only for PDU type code 0x02 with caching on and no cached
                // key. result is set before the save, so it is already recorded when onTxEnd
                // disconnects.
                if (AdvType.codeOf(service.advData.pduType) == 0x02 && service.isKeyCache) {
                    if (service.aesKey == null) {           //キーキャッシュがない場合は新規作成
                        service.result = data[2];
                        state = KeyStep.KEY_SAVE;
                        service.sendKeySave(service.keyData.getCo());
                        return;
                    }
                }

                service.result = data[2];
                service.discAndStop();
                return;
            } else if (cmd == 0x01) {            //"ステップ2:認証処理"応答2（異常終了）
                if (20 <= len) {         // NG情報あり
                    service.addLog(String.format("onAuthRes: res=%02x", data[4]));

                    service.tempData.setCount(service.tempData.getCount() + 1);

                    // On failure the result comes from index 4, not the command byte at index 2.
                    service.result = data[4];

                    service.saveNgInfo(data);

                    service.discAndStop();

                    return;
                }
            }
        }

        service.addLog("onAuthRes:lengthError");
        service.discAndStop();
    }

    /*
     *  監査情報を受信した際の処理
     */
    @Override
    public void onAudit(byte[] data, int offset) {
        // The flag returned by the save goes straight back in the audit response; AUDIT_RES has no
        // onTxEnd action.
        boolean isMis = service.saveAuditInfo(data);        //監査コード

        state = KeyStep.AUDIT_RES;
        service.sendAuditRes(isMis);
    }
}
