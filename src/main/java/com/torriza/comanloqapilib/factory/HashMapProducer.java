/*
 * Records location and relation selections as key-value pairs in one HashMap, so a caller can read
 * the whole selection at once; each callback overwrites its own keys, so the latest choice at each
 * level wins.
 */
package com.torriza.comanloqapilib.factory;

import com.torriza.comanloqapilib.interfaces.LorvitoApiSelectedListener;

import java.util.HashMap;

public class HashMapProducer implements LorvitoApiSelectedListener {

    /**
     * Raw map holding String names and autoboxed Integer ids side by side; the constructor sets it
     * and nothing reassigns it, so the null checks below always pass.
     */
    private HashMap map;

    public HashMap getMap() {
        return map;
    }

    public HashMapProducer() {
        map = new HashMap();
    }

    @Override
    public void onProvinceSelected(int provinceID, String provinceName) {
        if (map != null) {
            map.put("province_name", provinceName);
        }
    }

    @Override
    public void onCitySelected(int cityID, String cityName) {
        if (map != null) {
            map.put("city_name", cityName);
        }
    }

    @Override
    public void onZoneSelected(int zoneID, String zoneName) {
        if (map != null) {
            map.put("zone_id", zoneID);
            map.put("zone_name", zoneName);
        }
    }

    @Override
    public void onBuildingSelected(int buildingID, String buildingName) {
        if (map != null) {
            map.put("building_id", buildingID);
            map.put("building_name", buildingName);
        }
    }

    @Override
    public void onUnitSelected(int unitID, String unitName) {
        if (map != null) {
            map.put("unit_id", unitID);
            map.put("unit_name", unitName);
        }
    }

    @Override
    public void onRoomSelected(int roomID, String roomName) {
        if (map != null) {
            map.put("room_id", roomID);
            map.put("room_name", roomName);
        }
    }

    @Override
    public void onRelationSelected(int relation) {
        if (map != null) {
            map.put("relation", relation);
        }

    }
}
