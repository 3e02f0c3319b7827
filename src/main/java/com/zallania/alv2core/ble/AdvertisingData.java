package com.zallania.alv2core.ble;

/**
 * Advertisingデータ
 */
public class AdvertisingData {

    /** エラーコード */
    public byte errorCode;

    /** シーケンス */
    public long sequenceId;

    /** PDU種別 */
    public int pduType;

    /** デバイス名 */
    public String deviceName;

    /** フォーマット(false=ALV2互換, true=ALV3) */
    public boolean alv3Format = false;
}
