/*
 * Periodic watchdog that reads the service's sppStatus and compares the time elapsed since
 * startProc, or since lastDataSend, with a limit for that state. Depending on the state it gives
 * up through discAndStop, retries with the service's retry counter capped at 10, or resumes
 * sending. Each retry resets startProc so the next attempt gets a full window.
 */
package com.zallania.alv2core.ble;

import java.util.Date;
import java.util.TimerTask;

/*
 * タイムアウトチェック用のタイマータスク
 * 状態ごとのタイムアウトチェックを行なう。
 */

class TimeoutTask extends TimerTask {
    final SppBleService service;

    TimeoutTask(SppBleService service) {
        this.service = service;
    }

    @Override
    public void run() {
        Date date = new Date();     //現在の日付
        switch (service.sppStatus) {
            case SCAN:                //SCAN開始後
                // The scan limit comes from scanTimeout on the service; most other limits here are
                // fixed milliseconds.
                if (service.scanTimeout < date.getTime() - service.startProc.getTime()) {
                    service.addLog("scan timeout");
                    service.stopScan();
                    service.discAndStop();
                }
                break;
            case WAIT_CONNECT:                //接続開始後
                if (7000 < date.getTime() - service.startProc.getTime()) {
                    service.addLog("connect timeout");
                    service.discAndStop();
                }
                break;
            case INIT_GATT:
                if (2500 < date.getTime() - service.startProc.getTime()) {
                    // The post-increment tests the old value, so discovery is retried ten times
                    // (logged 1 to 10) and the eleventh expiry disconnects.
                    if (service.retry++ < 10) {
                        service.addLog("DISCOVER RETRY:" + service.retry);
                        service.startProc = new Date();       //再送タイマー再スタート
                        service.gatt.discoverServices();
                    } else {
                        service.addLog("discover retry over");
                        service.discAndStop();
                    }
                }
                break;

            case WAIT_UPDATE_CCCD:
                if (2000 < date.getTime() - service.startProc.getTime()) {
                    service.addLog("update cccd failed");
                    service.discAndStop();
                }
                break;
            case TX:
                // A txMinInterval of 0 turns this pacing check off.
                if(service.txMinInterval != 0 && service.txMinInterval < date.getTime() - service.startProc.getTime()){
                    if(!service.sending) {
                        int cnt = service.advData.alv3Format ? 18 : 19;              //拡張版以外はデータ長が1バイト多い
                        // The first packet carries 16 bytes (14 for alv3Format) and later ones 19
                        // (18). For example, sendSequence 3 without alv3Format gives (3-1)*19+16 =
                        // 54, so another packet goes only if sendBuffer is longer than 54.
                        int nextLen = (service.sendSequence-1) * cnt + (service.advData.alv3Format ? 14 : 16);
                        if (nextLen < service.sendBuffer.length) {          //未送信データがあれば次シーケンスを送信
                            service._sendData();
                        }
                    }
                }
                break;
            case RX:
                if (300 < date.getTime() - service.startProc.getTime()) {
                    // The timer restarts before the retry check, so each request gets a fresh 300
                    // ms window.
                    service.startProc = new Date();
                    if (service.retry++ < 10) {
                        service.addLog("RX timeout RETRY:" + service.retry);
                        byte[] data = new byte[2];
                        data[0] = 2;
                        // The request names the sequence after the last one received.
                        data[1] = (byte)(service.recvSequence+1);
                        service.sendSppCmd((short)0x15, data);          //応答要求
                    } else {
                        service.addLog("rx retry over");
                        service.discAndStop();
                    }
                }
                break;
            case TX_END:                //ACK待ち
                if (service.sendTimeout < date.getTime() - service.startProc.getTime()) {
                    // Same ten-retry cap as discovery; each retry resets sendSequence to 0 and
                    // returns to TX so sending starts over.
                    if (service.retry++ < 10) {
                        service.addLog("TX RETRY:" + service.retry);
                        service.startProc = new Date();       //再送タイマー再スタート
                        service.sendSequence = 0;         //再送
                        service.setSppStatus(SppStatus.TX);
                        service._sendData();
                    } else {
                        service.addLog("ack timeout");
                        service.discAndStop();
                    }
                }
                break;
            case WAIT_TX:
                // Measured from lastDataSend rather than startProc.
                if (80 < date.getTime() - service.lastDataSend.getTime()) {    //最終送信後一定時間経過
                    service.sendSequence = 0;         //送信再開
                    service.startProc = new Date();       //再送タイマー再スタート
                    service.setSppStatus(SppStatus.TX);
                    service._sendData();
                }
                break;
            // Placed before WAIT_DISC and WAIT_STOP, which still match their own cases; any other
            // state gives up after 4000 ms.
            default:
                if (4000 < date.getTime() - service.startProc.getTime()) {
                    service.addLog("sv timeout");
                    service.discAndStop();
                }
                break;
            case WAIT_DISC:
                // Expiry here calls disconnect rather than discAndStop.
                if (service.waitDiscTimeout < date.getTime() - service.startProc.getTime()) {
                    service.addLog("wait disc timeout");
                    service.disconnect();
                }
                break;
            case WAIT_STOP:
                // If the service has still not stopped after 4000 ms, the timer is cancelled and
                // the service stops itself.
                if (4000 < date.getTime() - service.startProc.getTime()) {
                    service.addLog("disconnect timeout");
                    service.conWaitTimer.cancel();
                    service.stopSelf();
                }
                break;
        }
    }
}
