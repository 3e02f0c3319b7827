/*
 * Extends MenuItem with a JSON payload kept as a raw string; nothing here parses it.
 */
package com.seltetor.models;

public class LiveTileItem extends MenuItem{
    private String LiveTilePayloadJson;

    public String getLiveTilePayloadJson() {
        return LiveTilePayloadJson;
    }

    public void setLiveTilePayloadJson(String liveTilePayloadJson) {
        this.LiveTilePayloadJson = liveTilePayloadJson;
    }
}
