/*
 * Receives one callback for each level chosen, from province down to room, plus relation.
 */
package com.torriza.comanloqapilib.interfaces;

public interface LorvitoApiSelectedListener {

    /**
     * HashMapProducer ignores the id here and for cities, keeping only the names.
     */
    void onProvinceSelected(int provinceID, String provinceName);

    void onCitySelected(int cityID, String cityName);

    void onZoneSelected(int zoneID, String zoneName);

    void onBuildingSelected(int buildingID, String buildingName);

    void onUnitSelected(int unitID, String unitName);

    void onRoomSelected(int roomID, String roomName);

    void onRelationSelected(int relation);
}
