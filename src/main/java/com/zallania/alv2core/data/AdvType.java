package com.zallania.alv2core.data;

/**
 * Advertisingのルーム種別
 * (0x00=共用, 0x02=客室, 0xfa=API連携客室, 0xff=鍵発行機)
 */
public class AdvType {

    /** 種別コード(無符号) */
    public static int codeOf(int roomType) {
        return roomType & 0xff;
    }

    /** 種別の分類(スキャン時の接続対象判定用) */
    public static int classify(int roomType) {
        return codeOf(roomType);
    }
}
