/*
 * Drives the SppBleService state machine from Android GATT callbacks. A connect starts service
 * discovery. Discovery picks the ALV2 or ALV3 UUID set and hands the TX and RX characteristics to
 * initSpp. A successful CCCD write moves to IDLE and reports the link up. Write completions either
 * continue a multi-packet send or, after the receive ACK, deliver the received PDU. All state
 * lives in fields of the shared service object, such as sppStatus, sendSequence, sendBuffer, the
 * recv fields, retry and gatt, which these callbacks read and update directly.
 */
package com.zallania.alv2core.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.Date;
import java.util.UUID;

/**
 * GATT状態遷移のコールバック
 */
class BleGattCallback extends BluetoothGattCallback {

    /**
     * Every callback reads and writes this object's fields directly, so a change to a field's
     * meaning in SppBleService must be matched here.
     */
    final SppBleService service;

    BleGattCallback(SppBleService service) {
        this.service = service;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Each notification is logged as hex, then its value is passed unchanged to onRecv.
        service.addLog("notify:" + Utility.byteToHex(characteristic.getValue()));
        service.onRecv(characteristic.getValue());
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Stamped on every write completion, whether the write succeeded or not.
        service.lastDataSend = new Date();
        switch (service.sppStatus) {
        case TX: // データ送信
            // On failure sendSequence steps back by one, so the length check below counts the
            // failed packet as not yet sent.
            if(status != BluetoothGatt.GATT_SUCCESS) {
                service.addLog("データ送信失敗：RETRY");
                service.sendSequence--;
            }
            // Bytes covered so far: the formula counts 14 bytes (ALV3) or 16 bytes for packet 0
            // and 18 or 19 for each later one. For example, ALV3 with sendSequence 3 gives 2*18+14
            // = 50, so a 60-byte sendBuffer still has data left.
            int sentSequence = service.sendSequence - 1;
            int sentLength;
            if(service.advData.alv3Format) {
                sentLength = sentSequence * 18 + 14;
            } else {
                sentLength = sentSequence * 19 + 16;
            }

            // 送信完了チェック
            if(sentLength < service.sendBuffer.length) {
                service.startProc = new Date();
                service.sending = false;
                // The next packet is sent straight from this callback only when there is no
                // minimum interval; otherwise only the sending flag is cleared.
                if (service.txMinInterval == 0) {
                    service._sendData();
                }
            } else {
                service.sending = false;
                service.startProc = new Date();
                service.setSppStatus(SppStatus.TX_END);
            }
            break;

        case RX_END: // 受信完了ACK送信
            if(status == BluetoothGatt.GATT_SUCCESS) {
                service.startProc = new Date();
                service.setSppStatus(SppStatus.IDLE);

                // PDU type 3 is a 16-byte IV followed by ciphertext, and its length must be at
                // least 32 and a multiple of 16. For example, 48 bytes split into a 16-byte IV and
                // 32 bytes of ciphertext, and the plain result is delivered as PDU type 2.
                if(service.recvPduType == 3) {
                    if(service.recvLength - 32 >= 0 && ((service.recvLength % 16) == 0)) {
                        byte[] iv = new byte[16];
                        byte[] encData = new byte[service.recvLength - 16];
                        System.arraycopy(service.recvBuffer, 0, iv, 0, 16);
                        System.arraycopy(service.recvBuffer, 16, encData, 0, encData.length);
                        service.addLog(String.format("暗号文受信:%s", Utility.byteToHex(service.recvBuffer, 0, service.recvLength)));
                        byte[] clearData = service.crypt(false, service.encKey, iv, encData);
                        if(clearData != null) {
                            service.onRecvComplete((byte) 2, clearData, clearData.length);
                        } else {
                            service.addLog("暗号文:復号化失敗");
                        }
                    } else {
                        service.addLog("暗号文:受信データ異常");
                    }
                } else {
                    service.onRecvComplete(service.recvPduType, service.recvBuffer, service.recvLength);
                }
            } else {
                // A failed ACK write is only logged, and the state stays RX_END.
                service.addLog("ACK送信失敗：(NoResponse)");
            }
            break;
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        service.addLog(String.format("getBtGattCallback: status=%02x, newStatus=%02x", status, newState));
        try {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // connect
                // start find service
                service.addLog("BLE接続");
                // The slot counter in tempData goes up on every connect, before the state is
                // checked.
                service.tempData.setSlot(service.tempData.getSlot() + 1);
                // Only a connect awaited in WAIT_CONNECT proceeds; any other connect stops the
                // service.
                if(service.sppStatus == SppStatus.WAIT_CONNECT) {
                    // Zeroed so the CCCD retry limit in onDescriptorWrite starts fresh for this
                    // connection.
                    service.retry = 0;
                    service.startProc = new Date();
                    service.gatt = gatt;
                    service.setSppStatus(SppStatus.INIT_GATT);
                    service.addLog("Discover SV");
                    service.sendMntBroadcast(2, 0);
                    gatt.discoverServices();
                } else {
                    service.stopSelf();
                }
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // disconnect
                service.addLog("BLE切断");
                service.setSppStatus(SppStatus.DISC);
                // Notifications are turned off only if discovery found the TX characteristic.
                if(service.chTx != null) {
                    gatt.setCharacteristicNotification(service.chTx, false);
                }
                gatt.close();
                service.gatt = null;
                service.stopSelf();
            }
        } catch (Exception ex) {
            service.addLog(Log.getStackTraceString(ex));
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if(service.sppStatus == SppStatus.WAIT_UPDATE_CCCD) {
            if(status == BluetoothGatt.GATT_SUCCESS) {
                service.setSppStatus(SppStatus.IDLE);
                service.onSppConnected();
            } else {
                // The post-increment allows ten retries (retry 0 through 9), each refreshing the
                // device cache and rewriting the CCCD; the eleventh failure disconnects and stops.
                if(service.retry++ < 10) {
                    service.refreshDeviceCache(gatt);
                    service.updateCccd();
                } else {
                    service.addLog("update cccd retry over");
                    service.discAndStop();
                }
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // A failed discovery is only logged; nothing here disconnects or retries.
        if(status == BluetoothGatt.GATT_SUCCESS) {
            UUID sv = SppBleService.MIWA_SPP_SV;
            UUID tx = SppBleService.MIWA_SPP_TX;
            UUID rx = SppBleService.MIWA_SPP_RX;
            // alv3Format selects the ALV3 service and characteristic UUIDs instead of the
            // ALV2-compatible ones.
            if(service.advData.alv3Format) {
                sv = SppBleService.MIWA_SPP_ALV3_SV;
                tx = SppBleService.MIWA_SPP_ALV3_TX;
                rx = SppBleService.MIWA_SPP_ALV3_RX;
            }
            BluetoothGattService svc = gatt.getService(sv);
            if(svc != null) {
                service.addLog("サービス検索完了");
                service.chTx = svc.getCharacteristic(tx);
                service.chRx = svc.getCharacteristic(rx);

                // Both characteristics must exist; if either is missing, the device cache is
                // cleared and the link is dropped.
                if(service.chTx != null && service.chRx != null) {
                    service.initSpp();
                } else {
                    service.addLog("TX-RX Characteristics無し");
                    service.refreshDeviceCache(gatt);
                    service.discAndStop();
                }
            } else {
                service.addLog("MIWAサービスなし");
                service.refreshDeviceCache(gatt);
                service.discAndStop();
            }
        } else {
            service.addLog("discover失敗");
        }
    }
}
