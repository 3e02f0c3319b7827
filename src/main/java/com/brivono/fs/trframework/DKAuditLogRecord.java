package com.brivono.fs.trframework;

import org.json.JSONObject;

/**
 * One entry of a lock's audit log.
 */
public class DKAuditLogRecord
{
    long timestamp;
    int eventCode;
    long keySerial;

    static final JsonSerializer<DKAuditLogRecord> serializer = new JsonSerializer<DKAuditLogRecord>()
    {
        @Override
        JSONObject toJson(DKAuditLogRecord obj)
        {
            JSONObject json = new JSONObject();
            JsonUtil.put(json, "timestamp", obj.timestamp);
            JsonUtil.put(json, "eventCode", obj.eventCode);
            JsonUtil.put(json, "keySerial", obj.keySerial);
            return json;
        }

        @Override
        DKAuditLogRecord fromJson(JSONObject json)
        {
            DKAuditLogRecord record = new DKAuditLogRecord();
            record.timestamp = JsonUtil.getLong(json, "timestamp", 0L);
            record.eventCode = JsonUtil.getInt(json, "eventCode", 0);
            record.keySerial = JsonUtil.getLong(json, "keySerial", 0L);
            return record;
        }
    };
}
