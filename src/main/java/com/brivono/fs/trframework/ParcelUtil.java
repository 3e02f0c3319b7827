package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

abstract class ParcelUtil
{
    public static byte[] serialize(Parcelable p) {
        byte[] bytes;

        Parcel parcel = null;

        try {
            if (p != null) {
                try {
                    parcel = Parcel.obtain();
    
                    p.writeToParcel(parcel, 0);
    
                    bytes = parcel.marshall();
                } catch (Exception e) {
                    Logger2.logException(ParcelUtil.class, "serializeParcel", e);
    
                    bytes = null;
                }
    
            }
            else {
                bytes = null;
            }

            return bytes;
        } finally {
            safeRecycle(parcel);
        }
    }

    public static Parcelable deserialize(Parcelable.Creator creator, byte[] bytes) {
        Parcelable p;

        Parcel parcel = null;

        try {
            if (bytes != null) {
                try {
                    parcel = Parcel.obtain();
    
                    parcel.unmarshall(bytes, 0, bytes.length);
                    parcel.setDataPosition(0);
    
                    p = (Parcelable)creator.createFromParcel(parcel);
                } catch (Exception e) {
                    Logger2.logException(ParcelUtil.class, "deserializeParcelable", e);
    
                    p = null;
                }
            }
            else {
                p = null;
            }
        } finally {
            safeRecycle(parcel);
        }

        return p;
    }

    public static void safeRecycle(Parcel parcel) {
        if (parcel != null) {
            try {
                parcel.recycle();
            } catch (Exception e) {
                Logger2.logException(ParcelUtil.class, "safeRecycle", e);
            }
        }
    }
}
